/*
 * Chooses between a folder title and a filename title, each given as a catalog id, by comparing
 * their catalog lengths with the file's measured duration. It also reads a trailing year tag off a
 * title. needsLength tells callers when pick will actually compare lengths, and pick keeps the
 * folder in every unclear case.
 */
package app.belnotia.core.metadata

import kotlin.math.abs

/** The folder-versus-filename title decision: which of the two to search, and how to read a trailing year. */
object TitleChoice {

    enum class Pick { FOLDER, FILE }

    /** Whether both titles exist and differ, so that length is needed to choose between them. */
    fun needsLength(folderId: Long?, fileId: Long?): Boolean =
        folderId != null && fileId != null && folderId != fileId

    /**
     * Which title to search: the side whose minutes land closer to the file's real
     * length, provided it wins by more than [CLEAR_MINUTES] or [CLEAR_SHARE]. Otherwise,
     * and whenever a length is missing or non-positive, the folder is kept.
     */
    fun pick(
        folderId: Long?,
        fileId: Long?,
        folderMinutes: Int?,
        fileMinutes: Int?,
        realSeconds: Double?,
    ): Pick {
        if (fileId == null) return Pick.FOLDER
        if (folderId == null) return Pick.FILE
        if (folderId == fileId) return Pick.FOLDER // the same title — no choice to make
        if (realSeconds == null || realSeconds <= 0.0 ||
            folderMinutes == null || fileMinutes == null ||
            folderMinutes <= 0 || fileMinutes <= 0
        ) {
            return Pick.FOLDER
        }
        val realMinutes = realSeconds / 60.0
        // Gaps are measured in minutes, which is why realSeconds is converted first.
        val folderGap = abs(folderMinutes - realMinutes)
        val fileGap = abs(fileMinutes - realMinutes)
        val gap = abs(folderGap - fileGap)
        // A lead counts as decisive once it beats the smaller of CLEAR_MINUTES and CLEAR_SHARE of
        // the real length. E.g. for a 100-minute file, folder 130 and file 98 give gaps of 30 and
        // 2, which differ by 28, so FILE wins; folder 106 and file 100 give gaps of 6 and 0, which
        // is under 8, so FOLDER.
        val decisive = gap > CLEAR_MINUTES || gap > realMinutes * CLEAR_SHARE
        return if (decisive && fileGap < folderGap) Pick.FILE else Pick.FOLDER
    }

    /** A title's year when it trails one in parentheses or brackets, with that tag stripped; null otherwise. */
    fun split(title: String): Pair<String, Int?> {
        val t = title.trim()
        // E.g. "Alien (1979)" and "Alien [1979]" both give "Alien" and 1979; the pattern also
        // accepts mixed brackets. A bare "(1979)" comes back unchanged with null, because at least
        // one non-space character must come before the tag.
        val match = TRAILING_YEAR.find(t) ?: return t to null
        return match.groupValues[1].trim() to match.groupValues[2].toInt()
    }

    /** The margin the winning title must show before it overrides the folder default. */
    private const val CLEAR_MINUTES = 8.0
    private const val CLEAR_SHARE = 0.10

    /** A title ending in a four-digit year inside parentheses or brackets. */
    private val TRAILING_YEAR = Regex("""^(.*\S)\s*[(\[]((?:19|20)\d{2})[)\]]$""")
}

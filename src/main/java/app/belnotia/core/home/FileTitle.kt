/*
 * The row title of a video found as a file (SMB, the PC's folders) or as a DLNA item. File names
 * are tidied: the extension, bracketed tags and release words (1080p, x264, BluRay…) go, dots and
 * underscores become spaces, and a year becomes "(2020)". Episodes always carry an `SxxEyy` mark
 * ("Show S01E02 - Name"), taken from the name, the DLNA metadata or, inside a season folder, from
 * the folder and the file's place in it. A folder's only video may take the folder's name (a movie
 * folder); the other name is then given by otherOf.
 */
package app.belnotia.core.home

import app.belnotia.core.text.TextFold

object FileTitle {
    /** SxxEyy / 1x05, como la marca de Walk. */
    private val MARK = Regex("""(?i)\b(?:s(\d{1,3})\s*e(\d{1,4})|(\d{1,2})x(\d{1,3}))\b""")
    private val BRACKETS = Regex("""\[[^]]*]|\{[^}]*}""")
    private val YEAR = Regex("""[(\s]((?:19|20)\d{2})(?:\)|\s|$)""")
    /** Palabras de versión: desde la primera, el resto del nombre sobra. */
    private val JUNK = Regex(
        """(?i)(?:^|\s)(?:2160p|1080p|1080i|720p|576p|480p|4k|uhd|bluray|blu ray|bdrip|brrip|bdremux|remux|""" +
            """webrip|web dl|webdl|hdtv|hdrip|dvdrip|dvdscr|x264|x265|h264|h265|hevc|xvid|10bit|hdr10|hdr|""" +
            """ddp5|dd5|aac2|dts|ac3|proper|repack)(?:\s|$)""",
    )
    /** Número de episodio al principio del nombre: "02 - Piloto", "E02 Piloto", "Episodio 2". */
    private val LEADING = Regex("""(?i)^(?:e|ep|episode|episodio|capitulo|capítulo)?\s*(\d{1,3})(?:\s*[-.]\s*|\s+|$)""")
    private val SEASON = Regex(
        """^(?:season|temporada|saison|staffel|stagione|seizoen|sezon|series|serie)\s?(\d{1,3})(?: (?:19|20)\d{2})?$""",
    )
    private val SEASON_SHORT = Regex("""^s\s?(\d{1,3})$""")
    private val SEASON_ORDINAL = Regex("""^(\d{1,3})(?: ?[ao])? (?:temporada|season)$""")
    private val SPECIALS = setOf("specials", "especiales", "extras de la serie")

    /** Título de la fila; [position] es el orden del vídeo en su carpeta, desde 0. */
    fun of(video: DidlVideo, folders: List<String>, position: Int, alone: Boolean = false): String {
        val t = tidy(video.title)
        // 1) The name carries its own mark.
        markTitle(t, folders)?.let { return it }
        val inSeason = folders.lastOrNull()?.let(::seasonOf)
        // 2) The server knows the episode.
        if (video.episode != null) {
            val show = video.seriesTitle?.trim()?.ifEmpty { null } ?: showOf(folders)
            val name = t.takeIf { show == null || TextFold.matchKey(it) != TextFold.matchKey(show) }
            return episode(show, video.season ?: inSeason ?: 1, video.episode, name)
        }
        // 3) A season folder: the number in front of the name, or the place in the folder.
        if (inSeason != null) {
            val lead = LEADING.find(t)
            val number = lead?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it > 0 }
            val name = if (number != null) t.substring(lead.range.last + 1).trim(' ', '-', '.') else t
            return episode(showOf(folders), inSeason, number ?: position + 1, name.ifEmpty { null })
        }
        // 4) A movie folder names its only video.
        folderTitle(video.title, folders, alone)?.let { return it }
        val series = video.seriesTitle?.trim()?.ifEmpty { null }
        if (series != null && !TextFold.matchKey(t).startsWith(TextFold.matchKey(series))) return "$series - $t"
        return t
    }

    /** Otro nombre del vídeo: el del fichero si la carpeta dio el título, o al revés; null si no hay. */
    fun otherOf(video: DidlVideo, folders: List<String>, alone: Boolean): String? {
        val t = tidy(video.title)
        if (!alone || MARK.containsMatchIn(t) || video.episode != null) return null
        val last = folders.lastOrNull() ?: return null
        if (seasonOf(last) != null) return null
        val other = if (folderTitle(video.title, folders, true) != null) t else tidy(last)
        val title = of(video, folders, 0, true)
        return other.takeIf { it.isNotEmpty() && TextFold.matchKey(it) != TextFold.matchKey(title) }
    }

    /** Número de temporada de una carpeta ("Season 2", "Temporada 2", "S02"; "Specials" es 0), o null. */
    fun seasonOf(folder: String): Int? {
        val k = TextFold.matchKey(folder)
        if (k in SPECIALS) return 0
        val m = SEASON.find(k) ?: SEASON_SHORT.find(k) ?: SEASON_ORDINAL.find(k) ?: return null
        return m.groupValues[1].toIntOrNull()
    }

    /** Si la carpeta lleva el nombre del fichero: "Movie (2020)\Movie (2020).mkv". */
    fun isOwnFolder(folder: String, fileName: String): Boolean {
        val f = core(tidy(folder))
        return f.isNotEmpty() && f == core(tidy(fileName))
    }

    /** Si el título trae una marca de episodio (SxxEyy o 1x05). */
    fun hasEpisodeMark(title: String): Boolean = MARK.containsMatchIn(title)

    /** "Show S01E02 - Name" desde un nombre con marca; null si no la trae. */
    private fun markTitle(t: String, folders: List<String>): String? {
        val m = MARK.find(t) ?: return null
        val season = (m.groups[1] ?: m.groups[3])!!.value.toInt()
        val number = (m.groups[2] ?: m.groups[4])!!.value.toInt()
        val show = t.substring(0, m.range.first).trim(' ', '-', '.').ifEmpty { null } ?: showOf(folders)
        val name = t.substring(m.range.last + 1).trim(' ', '-', '.').ifEmpty { null }
        return episode(show, season, number, name)
    }

    private fun episode(show: String?, season: Int, number: Int, name: String?): String {
        val mark = "S%02dE%02d".format(season, number)
        return listOfNotNull(show?.let { "$it $mark" } ?: mark, name).joinToString(" - ")
    }

    /** La serie según las carpetas: la de encima de la carpeta de temporada, o la última carpeta. */
    private fun showOf(folders: List<String>): String? {
        val plain = if (folders.lastOrNull()?.let(::seasonOf) != null) folders.dropLast(1) else folders
        return plain.lastOrNull()?.takeIf { seasonOf(it) == null }?.let(::tidy)?.ifEmpty { null }
    }

    /** Nombre de la carpeta como título, si es la de una película: su único vídeo y con año o su nombre. */
    private fun folderTitle(fileName: String, folders: List<String>, alone: Boolean): String? {
        if (!alone) return null
        val last = folders.lastOrNull() ?: return null
        if (seasonOf(last) != null) return null
        val t = tidy(last)
        if (t.isEmpty() || MARK.containsMatchIn(t)) return null
        return t.takeIf { isOwnFolder(last, fileName) || YEAR.containsMatchIn(it) }
    }

    /** El nombre sin el año: lo que compara isOwnFolder. */
    private fun core(t: String): String = TextFold.matchKey(YEAR.replace(t, " "))

    /** Nombre de fichero o carpeta en limpio: sin extensión, etiquetas ni palabras de versión. */
    private fun tidy(name: String): String {
        var s = FolderCrawl.VIDEO.replace(name.trim(), "")
        s = BRACKETS.replace(s, " ").replace('_', ' ')
        // "Show.Name.S01E02" has no spaces: the dots are separators.
        if (' ' !in s) s = s.replace('.', ' ')
        s = TextFold.collapseWhitespace(s)
        // Release words end the name, though never as its first word.
        JUNK.find(s)?.takeIf { it.range.first > 0 }?.let { s = s.substring(0, it.range.first) }
        // A year after the name becomes "(2020)" and ends it; an opening year ("2001 …") stays.
        YEAR.find(s)?.takeIf { it.range.first > 0 && !MARK.containsMatchIn(s.substring(0, it.range.first)) }
            ?.let { m ->
                val rest = s.substring(m.range.last + 1)
                val keep = MARK.find(rest)?.let { " " + rest.substring(it.range.first) }.orEmpty()
                s = s.substring(0, m.range.first).trimEnd(' ', '-', '.', '(') + " (" + m.groupValues[1] + ")" + keep
            }
        s = s.replace("()", "").trim(' ', '-', '.', '_')
        return TextFold.collapseWhitespace(s).ifEmpty { name.trim() }
    }
}

/*
 * Crawls an SMB share breadth-first, one folder listing at a time: the caller takes a Request from
 * next, lists that folder itself, and passes the entries back to take. take records the folder's
 * videos and side files and queues its subfolders. Subtitle folders are queued with subsOf, so
 * their files are added to the parent folder's record and yield no videos. After crawling, videos
 * pairs each found video with its subtitles, audio tracks and artwork from those records and
 * builds HomeVideo values. Depth, folder and video limits bound the crawl, and truncated is set
 * only when the video cap is hit.
 */
package app.belnotia.core.home

import app.belnotia.core.text.TextFold

/**
 * Recorre un recurso SMB carpeta a carpeta y reúne los vídeos que halle junto con
 * sus subtítulos, pistas de audio e imágenes laterales. Una carpeta con un solo
 * vídeo permite tirar de lo genérico de la carpeta para ese vídeo.
 *
 * Las rutas van con barra invertida, relativas al recurso.
 */
class FolderCrawl(
    private val pc: String,
    private val share: String,
    private val root: String = "",
    private val maxVideos: Int = HomeCrawl.MAX_VIDEOS,
    private val maxDepth: Int = HomeCrawl.MAX_DEPTH,
    private val maxFolders: Int = HomeCrawl.MAX_FOLDERS,
) {
    /**
     * One listing item as the caller supplies it; size is never read here.
     */
    class Entry(val name: String, val dir: Boolean, val size: Long)

    /** Una carpeta por listar. Con [subsOf] es una carpeta de subtítulos cuyo contenido
     *  se suma, con [subsPrefix] delante, a la carpeta del vídeo. */
    class Request(
        val path: String,
        internal val folders: List<String>,
        internal val depth: Int,
        internal val subsOf: String? = null,
        internal val subsPrefix: String = "",
    )

    /**
     * A FIFO queue keeps the walk breadth-first, and a parent is always recorded before its
     * children are queued, which is what takeSubs relies on.
     */
    private val queue = ArrayDeque<Request>()
    private val found = ArrayList<Found>()
    /**
     * Keyed by the request path relative to the share; the root's key is its normalised root,
     * often empty.
     */
    private val listedFolders = HashMap<String, Folder>()
    /**
     * Counts successful takes only; listed plus the queue size is the folder budget checked
     * against maxFolders.
     */
    private var listed = 0

    var asked = 0; private set
    var failed = 0; private set
    val count: Int get() = found.size
    var truncated = false; private set

    init {
        // Normalises root, so "/Movies/" becomes "Movies" and forward slashes become backslashes.
        queue.add(Request(root.trim('\\', '/').replace('/', '\\'), emptyList(), 0))
    }

    /**
     * Children are queued only inside take, so a null here means the crawl is done only if every
     * request already handed out has been taken.
     */
    fun next(): Request? {
        val request = queue.removeFirstOrNull() ?: return null
        asked++
        return request
    }

    /** null = el disco no lo dejó leer */
    fun take(request: Request, entries: List<Entry>?) {
        // A failed listing records no folder and queues nothing, so the videos and subfolders
        // under it are never seen.
        if (entries == null) { failed++; return }
        // Sorting by match key fixes video positions and the order of side files, whatever order
        // the server lists them in.
        listed++
        val ordered = entries.sortedBy { TextFold.matchKey(it.name) }

        if (request.subsOf != null) {
            takeSubs(request, ordered)
            return
        }

        // Si esta carpeta tiene UN solo vídeo, lo genérico de la carpeta es suyo.
        val videos = ordered.filter { !it.dir && isVideo(it.name) }.map { it.name }
        // The count comes after sample and partial files are filtered out, so "A.mkv" plus
        // "A.sample.mkv" still leaves A alone.
        val alone = videos.size == 1

        // Se guarda lo que acompaña a los vídeos para emparejarlo después.
        val sides = ordered.filter { !it.dir && SIDE.containsMatchIn(it.name) }.map { it.name }
        // Stored before any child is queued, so later subtitle-folder requests can find it.
        listedFolders[request.path] = Folder(sides, videos)

        // Counts only this folder's accepted videos, from zero, in sorted order.
        var position = 0
        for (e in ordered) {
            val full = if (request.path.isEmpty()) e.name else "${request.path}\\${e.name}"
            if (e.dir) {
                // Example: with maxFolders 20000, listed 19990 and 10 queued, no more folders are
                // added; folders past maxDepth are dropped without setting truncated.
                if (request.depth + 1 <= maxDepth && listed + queue.size < maxFolders) {
                    // Checked before skipped, so "subs", "subtitles" and "subtitulos", which also
                    // appear in SKIPPED, are read as subtitle folders and are not skipped.
                    if (isSubsFolder(e.name)) {
                        // la carpeta de subtítulos conserva las carpetas del vídeo
                        queue.addLast(Request(full, request.folders, request.depth + 1, subsOf = request.path, subsPrefix = e.name))
                        continue
                    }
                    if (skipped(e.name)) continue
                    // folders holds names below the root only, never the root itself.
                    queue.addLast(Request(full, request.folders + e.name, request.depth + 1))
                }
                continue
            }
            if (!isVideo(e.name)) continue
            // Once the cap is reached, the rest of this listing and every queued folder are
            // dropped.
            if (found.size >= maxVideos) { truncated = true; queue.clear(); return }
            found.add(Found(full, e.name, request.path, request.folders, position++, alone))
        }
    }

    /** Suma los subtítulos de una carpeta de subtítulos a la carpeta de su vídeo. */
    private fun takeSubs(request: Request, sorted: List<Entry>) {
        // Returns without effect if the video's folder has no record.
        val parent = listedFolders[request.subsOf] ?: return
        for (item in sorted) {
            if (item.dir) {
                // solo un nivel de subcarpetas bajo la carpeta de subtítulos
                if (request.subsPrefix.contains('\\')) continue
                // Subfolders here are not checked against maxDepth, only against the folder
                // budget.
                if (listed + queue.size >= maxFolders || skipped(item.name)) continue
                queue.addLast(Request(
                    "${request.path}\\${item.name}", request.folders, request.depth + 1,
                    subsOf = request.subsOf, subsPrefix = "${request.subsPrefix}\\${item.name}",
                ))
            } else if (SUBTITLE.containsMatchIn(item.name)) {
                // Stored relative to the video's folder, e.g. "Subs\English\a.srt".
                parent.subs.add("${request.subsPrefix}\\${item.name}")
            }
        }
    }

    /**
     * Each video gets a DidlVideo built from its path and name alone, so FileTitle can derive the
     * title and other title the same way it does for other sources.
     */
    fun videos(): List<HomeVideo> = found.map { f ->
        val item = DidlVideo(f.path, null, f.name, "object.item.videoItem", "", null, null, null, null, null, null, null, null, null)
        val folder = listedFolders[f.folder]
        val title = FileTitle.of(item, f.folders, f.position, f.alone)
        val art = if (folder != null) artFor(f, folder, title) else null
        HomeVideo(
            f.path.replace('\\', '/').lowercase(),
            title,
            homeGroup(f.folders, f.name),
            SmbSource.item(pc, share, f.path),
            null,
            if (folder != null) subtitlesFor(f, folder) else emptyList(),
            null,
            f.folders,
            if (folder != null) audiosFor(f, folder) else emptyList(),
            art?.first,
            art?.second,
            FileTitle.otherOf(item, f.folders, f.alone),
        )
    }

    /** Subtítulos del vídeo: los de su carpeta y los de sus carpetas de subtítulos que
     *  lleven su nombre, o todos si el vídeo está solo. */
    private fun subtitlesFor(f: Found, folder: Folder): List<SideTrack> {
        val base = baseOf(f.name)
        // Only videos with a different base compete for side files; "A.mkv" and "A.mp4" share one
        // base.
        val others = folder.videos.map { baseOf(it) }.filter { it != base }
        val built = ArrayList<SideTrack>()
        for (s in folder.sides) {
            if (!SUBTITLE.containsMatchIn(s)) continue
            val own = ownTag(base, others, s)
            // A file that names the video gets its tag; a lone video also takes unnamed files,
            // using the file stem as the tag.
            if (own != null) addSubtitle(built, f, s, own)
            else if (f.alone) addSubtitle(built, f, s, s.substringBeforeLast('.'))
        }
        for (s in folder.subs) {
            // entra lo que es suyo por nombre, o lo que cuelga de una subcarpeta con su nombre
            val parts = s.split('\\')
            val file = parts.last()
            val dir = if (parts.size > 2) parts[parts.size - 2] else null
            val own = ownTag(base, others, file)
            when {
                own != null -> addSubtitle(built, f, s, own)
                // A subfolder named after the video claims every file in it: "Subs\Movie
                // Name\2_English.srt" goes to "Movie Name.mkv".
                f.alone || (dir != null && TextFold.matchKey(dir) == base) ->
                    addSubtitle(built, f, s, file.substringBeforeLast('.'))
            }
        }
        return built
    }

    private fun join(folder: String, relative: String): String =
        if (folder.isEmpty()) relative else "$folder\\$relative"

    private fun addSubtitle(out: ArrayList<SideTrack>, f: Found, relative: String, tag: String) {
        // The tag is handed to TrackLanguage, which supplies the language, forced, sdh and name
        // fields.
        val read = TrackLanguage.read(tag)
        out.add(SideTrack(
            SmbSource.item(pc, share, join(f.folder, relative)),
            read.language, read.forced, read.sdh, read.name,
        ))
    }

    private fun audiosFor(f: Found, folder: Folder): List<SideTrack> {
        val base = baseOf(f.name)
        val others = folder.videos.map { baseOf(it) }.filter { it != base }
        // Audio is looked for only among the folder's own side files, never in subtitle folders.
        return folder.sides.filter { AUDIO.containsMatchIn(it) }.mapNotNull { s ->
            val own = ownTag(base, others, s) ?: if (f.alone) s.substringBeforeLast('.') else return@mapNotNull null
            val read = TrackLanguage.read(own)
            SideTrack(
                SmbSource.item(pc, share, join(f.folder, s)),
                read.language, read.forced, read.sdh, read.name,
            )
        }
    }

    /** Póster y fondo: los de la serie para un episodio; si no, los que llevan el nombre
     *  del vídeo, o los genéricos de la carpeta si el vídeo está solo. */
    private fun artFor(f: Found, folder: Folder, title: String): Pair<String?, String?> {
        val under = f.folders.lastOrNull()?.let { FileTitle.seasonOf(it) }
        // A video inside a season folder, or a title carrying an episode mark, takes only the
        // show's generic art.
        if (under != null || FileTitle.hasEpisodeMark(title)) {
            // "Show\Season 1" gives "Show"; a top-level "Season 1" gives the empty root path.
            val show = if (under != null) f.folder.substringBeforeLast('\\', "") else f.folder
            // When the show folder has no record, both images are null.
            val showFolder = if (show == f.folder) folder else listedFolders[show] ?: return null to null
            return findArt(show, showFolder.sides, POSTERS) to findArt(show, showFolder.sides, FANARTS)
        }
        val base = baseOf(f.name)
        // Tries "<base> poster" first and then the bare base; generic names only count for a lone
        // video.
        val poster = findArt(f.folder, folder.sides, listOf("$base poster", base))
            ?: if (f.alone) findArt(f.folder, folder.sides, POSTERS) else null
        val backdrop = findArt(f.folder, folder.sides, listOf("$base fanart", "$base backdrop"))
            ?: if (f.alone) findArt(f.folder, folder.sides, FANARTS) else null
        return poster to backdrop
    }

    /** Origen SMB de la primera imagen de [sides] cuyo nombre sin extensión sea una de
     *  [keys], probadas en orden. */
    private fun findArt(folder: String, sides: List<String>, keys: List<String>): String? {
        for (key in keys) {
            // The first image in match-key order wins among same-key files, e.g. a jpg and a png.
            val hit = sides.firstOrNull { IMAGE.containsMatchIn(it) && baseOf(it) == key }
            if (hit != null) return SmbSource.item(pc, share, join(folder, hit))
        }
        return null
    }

    private class Folder(val sides: List<String>, val videos: List<String>) {
        /** subtítulos de sus carpetas de subtítulos, relativos a esta carpeta */
        val subs = ArrayList<String>()
    }

    private class Found(
        val path: String,
        val name: String,
        val folder: String,
        val folders: List<String>,
        val position: Int,
        val alone: Boolean,
    )

    companion object {
        /** trozos de descarga a medias */
        private val PARTIAL = Regex("""\.(leftover|partial|part|tmp|temp)[._]""", RegexOption.IGNORE_CASE)
        internal val VIDEO = Regex(
            """\.(mkv|mp4|m4v|avi|mov|ts|m2ts|mts|webm|wmv|mpg|mpeg|vob|divx|ogv|3gp|flv)$""",
            RegexOption.IGNORE_CASE,
        )
        private val SUBTITLE = Regex("""\.(srt|vtt|ass|ssa)$""", RegexOption.IGNORE_CASE)
        private val AUDIO = Regex("""\.(mka|ac3|eac3|dts|aac|m4a|flac|opus)$""", RegexOption.IGNORE_CASE)
        private val IMAGE = Regex("""\.(jpe?g|png)$""", RegexOption.IGNORE_CASE)

        private val SIDE = Regex("""\.(srt|vtt|ass|ssa|mka|ac3|eac3|dts|aac|m4a|flac|opus|jpe?g|png)$""", RegexOption.IGNORE_CASE)

        /** nombres genéricos de póster y de fondo */
        private val POSTERS = listOf("poster", "folder", "cover")
        private val FANARTS = listOf("fanart", "backdrop")

        /**
         * Drops only the last extension: "A.en.srt" becomes the match key of "A.en".
         */
        internal fun baseOf(file: String): String = TextFold.matchKey(file.substringBeforeLast('.'))

        /** lo que sigue al nombre del vídeo en un fichero de su carpeta */
        private fun tagAfter(base: String, file: String): String? {
            // An empty base claims nothing, so a video named ".mkv" owns no side file.
            if (base.isEmpty()) return null
            val stem = file.substringBeforeLast('.')
            val key = TextFold.matchKey(stem)
            if (key == base) return ""
            // Needs a space after the base, so base "a" does not claim "ab.srt".
            if (!key.startsWith("$base ")) return null
            // ahí acaba el vídeo; lo que sigue es la etiqueta, con su grafía original
            return afterWords(stem, base.count { it == ' ' } + 1).trim(' ', '.', '_', '-')
        }

        /**
         * Skips n runs of letters or digits: afterWords("Movie.Name.en", 2) gives ".en".
         */
        private fun afterWords(s: String, n: Int): String {
            var i = 0
            var words = 0
            while (i < s.length && words < n) {
                while (i < s.length && !s[i].isLetterOrDigit()) i++
                if (i >= s.length) break
                while (i < s.length && s[i].isLetterOrDigit()) i++
                words++
            }
            return s.substring(i)
        }

        /** Etiqueta de [file] tras el nombre del vídeo, o null si no es suyo o si otro
         *  vídeo de la carpeta, de nombre más largo, también lo reclama. */
        internal fun ownTag(base: String, others: List<String>, file: String): String? {
            val ours = tagAfter(base, file) ?: return null
            // With videos "Show" and "Show Extended", the file "Show Extended.en.srt" goes only to
            // the longer name.
            return ours.takeIf { others.none { o -> o.length > base.length && tagAfter(o, file) != null } }
        }

        /**
         * Names starting with a dot, dollar, at, hash or underscore are skipped, as are the names
         * in SKIPPED.
         */
        fun skipped(name: String): Boolean =
            name.startsWith('.') || name.startsWith('$') || name.startsWith('@') ||
                name.startsWith('#') || name.startsWith('_') || TextFold.matchKey(name) in SKIPPED

        /** lo que allí se cuelga es subtítulo, que para eso lo nombran así */
        fun isSubsFolder(name: String): Boolean = TextFold.matchKey(name) in SUBS_FOLDERS

        private val SUBS_FOLDERS = setOf("subs", "subtitles", "subtitulos", "subtitle", "subtitulo")

        /** carpetas que no se recorren */
        private val SKIPPED = setOf(
            "system volume information", "recycler", "recycled", "lost found",
            "thumbs", "extrafanart", "metadata", "sample", "samples",
            "extras", "featurettes", "behind the scenes", "deleted scenes",
            "trailers", "interviews",
            "subs", "subtitles", "subtitulos",
            "windowsapps", "program files", "tmp", "temp",
            "partials", "incomplete", "found 000",
        )

        /**
         * Matches "sample.mkv" and "movie.sample.mkv" but not "samples.mkv".
         */
        private val SAMPLE = Regex("""(^|[ ._-])sample([ ._-]|\.[a-z0-9]+$)""", RegexOption.IGNORE_CASE)

        private fun isVideo(name: String): Boolean =
            VIDEO.containsMatchIn(name) && !SAMPLE.containsMatchIn(name) && !PARTIAL.containsMatchIn(name)
    }
}

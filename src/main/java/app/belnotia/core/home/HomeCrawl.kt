/*
 * A caller drives the walk: it loops on next(), fetches each Request's page, and passes the reply
 * back to take(). take() parses the reply with Upnp.browsed and Didl.read, queues child folders
 * and follow-up pages, and folds every video into found through keep(). Once next() returns null,
 * videos() turns the held entries into HomeVideo rows using FileTitle and homeGroup. The queue,
 * the folder-id set, found and byUrl are mutable state that nothing resets, so one instance serves
 * one walk.
 */
package app.belnotia.core.home

import app.belnotia.core.text.TextFold

/**
 * Walks a server the way a folder browser would, and keeps every video it finds once. The walk
 * starts at the `0` root; folders are queued behind the current work, while the next page of a
 * folder goes to the front. A page that reports no total counts as full when it returned 200 rows.
 *
 * Leading views (see [VIEWS]) are stripped from the path a video is shown under, and folders whose
 * titles are skipped are never descended into. When the same file is reached twice, the copy with
 * the higher [score] is kept. Caps exist for pathological servers; hitting the video cap sets
 * [truncated] instead of failing, because a partial library beats an error.
 */
class HomeCrawl(
    private val maxVideos: Int = MAX_VIDEOS,
    private val maxDepth: Int = MAX_DEPTH,
    private val maxFolders: Int = MAX_FOLDERS,
) {
    /**
     * Besides the paging offset, a Request carries the folder titles and depth that take() needs
     * to score its videos and bound its children.
     */
    class Request(
        val objectId: String,
        val start: Int,
        internal val path: List<String>,
        internal val depth: Int,
    )

    /**
     * The walk starts with the root's first page, and the root id is pre-recorded so a child
     * folder with id "0" is never queued.
     */
    private val queue = ArrayDeque<Request>().apply { add(Request("0", 0, emptyList(), 0)) }
    private val folders = HashSet<String>().apply { add("0") }
    private val found = LinkedHashMap<String, Found>()

    // File url without its query -> dedup key, so the same file reached by two paths is kept once.
    private val byUrl = HashMap<String, String>()

    /**
     * asked counts every page handed out, follow-up pages included, while failed counts replies
     * that take() could not parse.
     */
    var asked = 0
        private set
    var failed = 0
        private set
    var truncated = false
        private set

    val count: Int get() = found.size

    /** The next page to fetch, or null once the walk is done. */
    fun next(): Request? = queue.removeFirstOrNull()?.also { asked++ }

    /** Records one fetched page. A null or unparseable SOAP is counted and skipped, never fatal. */
    fun take(request: Request, soap: String?) {
        val page = soap?.let { Upnp.browsed(it) } ?: run { failed++; return }
        val didl = Didl.read(page.didl)

        for (f in didl.folders) {
            // With the default cap, a child of a depth-11 request (depth 12) is still allowed, but
            // children of a depth-12 request are dropped. The folder cap counts every id recorded
            // so far, skipped folders included.
            if (request.depth + 1 > maxDepth || folders.size >= maxFolders) continue
            // The id is recorded before the skip check, so a folder linked from two parents is
            // walked once and a skipped folder stays ignored.
            if (!folders.add(f.id)) continue
            if (!skipped(f.title)) queue.addLast(Request(f.id, 0, request.path + f.title.trim(), request.depth + 1))
        }
        // The position is the page offset plus the index among this page's videos, so the third
        // video on the page starting at 200 gets 202.
        for ((i, v) in didl.videos.withIndex()) keep(v, request.path, request.start + i)

        // A negative returned count falls back to counting the parsed folders and videos.
        val got = if (page.returned >= 0) page.returned else didl.folders.size + didl.videos.size
        // With start 200, got 150 and total 400, 350 < 400 holds, so another page is fetched from
        // offset 350.
        val more = if (page.total >= 0) request.start + got < page.total else got >= Upnp.PAGE

        // A page that returned nothing ends the folder even when its Total claims otherwise.
        if (got > 0 && more && !truncated) {
            // Putting it at the front means a folder's pages are fetched back to back, ahead of
            // any subfolders already queued.
            queue.addFirst(Request(request.objectId, request.start + got, request.path, request.depth))
        }
        // The cap is checked after the page is absorbed, and clearing the queue makes next()
        // return null on its next call.
        if (found.size >= maxVideos) {
            truncated = true
            queue.clear()
        }
    }

    private fun keep(v: DidlVideo, path: List<String>, position: Int) {
        val key = v.refId ?: v.id
        // byUrl is the second dedup key, so a copy with a different id but the same file url still
        // finds the held entry.
        val sameFile = byUrl[v.url.substringBefore('?')]
        val hit = found[key] ?: sameFile?.let { found[it] }
        val shown = shownPath(path)
        val score = score(path, shown, v)
        if (hit != null) {
            // Same file already held: replace it only for a better home.
            if (score <= hit.score) return
            // The held entry is removed and then stored again below, so it moves to the end of
            // found's insertion order.
            found.remove(sameFile ?: key)
        }
        // A capped walk stops admitting NEW videos, never upgrading a held one in place.
        if (hit == null && found.size >= maxVideos) return
        // Storing under the url's existing key keeps a single entry per file, even when the better
        // copy has a different id.
        val k = sameFile ?: key
        found[k] = Found(v, shown, position, score)
        byUrl[v.url.substringBefore('?')] = k
    }

    /**
     * Rows come out in found's insertion order, with an upgraded entry placed where it was last
     * stored.
     */
    fun videos(): List<HomeVideo> = found.map { (key, f) ->
        val s = FileTitle.of(f.video, f.path, f.position)
        val group = homeGroup(f.path, f.video.title)
        HomeVideo(key, s, group, f.video.url, f.video.seconds, listOfNotNull(f.video.subtitle).map(::SideTrack), f.video.art, f.path)
    }

    /** Drops leading views — the home must not gain a child called "Video". */
    private fun shownPath(path: List<String>): List<String> {
        var from = 0
        // For example, ["video", "folders", "movies"] becomes ["movies"], while a view name that
        // follows a real folder is kept.
        while (from < path.size && TextFold.matchKey(path[from]) in VIEWS) from++
        return path.subList(from, path.size)
    }

    /** Higher wins. A folder view on the path beats a flat view; a longer shown path scores more. */
    private fun score(path: List<String>, shown: List<String>, v: DidlVideo): Int {
        // ["folders", "movies", "action"] shows as ["movies", "action"], giving 4 + 100 = 104; a
        // series item with no refId adds 21 more. A video found only under ["all videos"] scores 0
        // - 50 = -50.
        var s = shown.size * 2
        if (path.any { TextFold.matchKey(it) in FOLDER_VIEWS }) s += 100
        if (path.any { k -> TextFold.matchKey(k).let { it in FLAT_VIEWS || FLAT_START.any(it::startsWith) } }) s -= 50
        if (v.seriesTitle != null) s += 20
        if (v.refId == null) s += 1
        return s
    }

    /**
     * A folder is skipped on an exact match or a prefix match, so a title that folds to "recently
     * watched" is caught by "recently ".
     */
    private fun skipped(title: String): Boolean =
        TextFold.matchKey(title).let { it in SKIPPED || SKIPPED_START.any(it::startsWith) }

    private class Found(val video: DidlVideo, val path: List<String>, val position: Int, val score: Int)

    companion object {
        const val MAX_VIDEOS = 20_000
        const val MAX_DEPTH = 12
        const val MAX_FOLDERS = 20_000

        // Top-level labels that are views over the file set. Matched on the folded key, exact —
        // never contains(), which would eat "November 2024".
        private val VIEWS = setOf(
            "video", "videos", "folders", "carpetas", "browse folders", "explorar carpetas",
            "by folder", "por carpeta", "directorios",
            "all video", "all videos", "todos los videos", "todo el video",
            "all", "todo", "media", "root", "media library", "biblioteca", "library",
            "my videos", "mis videos", "videobibliothek",
            "dossiers", "cartelle", "pastas", "mappen",
        )

        private val FOLDER_VIEWS = setOf(
            "folders", "carpetas", "browse folders", "explorar carpetas",
            "by folder", "por carpeta", "directorios", "dossiers", "cartelle", "pastas", "mappen", "ordner",
        )
        private val FLAT_VIEWS = setOf(
            "all video", "all videos", "todos los videos", "all movies", "todas las peliculas",
            "all shows", "all episodes", "collections", "colecciones", "favorites", "favoritos",
        )
        private val FLAT_START = listOf("all ", "todas las ", "todos los ")

        // Folders never descended into: media other than video, and category views over the
        // same files.
        private val SKIPPED = setOf(
            "music", "musica", "audio", "pictures", "photos", "fotos", "imagenes", "images",
            "photo", "picture", "musik", "bilder", "musique", "images", "musica", "immagini",
            "playlists", "listas de reproduccion", "podcasts", "audiobooks",
            "by date", "por fecha", "date", "fecha", "year", "ano", "years",
            "genre", "genres", "genero", "generos", "actor", "actors", "actores",
            "director", "directors", "directores", "artist", "artists", "album", "albums",
            "rating", "ratings", "studios",
            "recently added", "recently played", "recientes", "anadidos recientemente",
            "last viewed", "continue watching", "on deck", "resume", "latest", "next up",
            "unwatched", "people", "personas", "tags", "etiquetas", "camera", "camara",
            // Category views, each with its own tree over the same files.
            "by collection", "by edition", "by genre", "by year", "by decade",
            "by director", "by starring actor", "by actor", "by country",
            "by content rating", "by rating", "by resolution", "by first letter",
            "by studio", "by network", "by artist", "by album",
            "video channels", "shared video", "remote video", "watch later", "recommended",
            // A settings folder, not video.
            "preferences",
        )
        private val SKIPPED_START = listOf("recently ", "anadido", "added ")
    }
}

package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.FileTitle
import app.belnotia.core.home.FolderCrawl
import app.belnotia.core.home.HomeVideo
import app.belnotia.core.home.SideTrack
import app.belnotia.core.home.SmbSource
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

object Walk {

    class Result(
        val videos: List<HomeVideo>,
        val truncated: Boolean,
        val available: Boolean,
    )

    /**
     * Recorre una carpeta local con la máquina del núcleo (`FolderCrawl`): cada petición se
     * resuelve como ruta bajo `root` y se contesta con `listing`. Por defecto, 20000 vídeos.
     */
    fun folder(
        serverId: String,
        root: Path,
        maxVideos: Int = 20_000,
        listing: (Path) -> List<FolderCrawl.Entry>? = ::list,
    ): Result {
        val rootId = BelnotiaHome.rootId(root.toString())
        /**
         * A missing root gives an empty, unavailable result rather than an error.
         */
        if (!Files.isDirectory(root)) return Result(emptyList(), false, available = false)

        val crawl = FolderCrawl(serverId, rootId, "", maxVideos)
        while (true) {
            val step = crawl.next() ?: break
            // Crawl paths are backslash-separated, and dropping empty segments maps, say, \a\b to
            // root/a/b and an empty path to root itself.
            val dir = step.path.split('\\').filter { it.isNotEmpty() }
                .fold(root) { acc, seg -> acc.resolve(seg) }
            // A null listing from an unreadable folder is handed to the crawl unchanged.
            crawl.take(step, listing(dir))
        }

        /**
         * A root such as C:\ has no file name, so its string without trailing backslashes and
         * colons is used, giving C.
         */
        val rootName = root.fileName?.toString() ?: root.toString().trimEnd('\\', ':')
        return Result(
            crawl.videos().map { map(serverId, rootId, rootName, it) },
            crawl.truncated,
            available = true,
        )
    }

    /**
     * Lista de una carpeta: directorios y archivos regulares, sin enlaces simbólicos ni otros.
     * null = no se pudo leer.
     */
    fun list(dir: Path): List<FolderCrawl.Entry>? = try {
        Files.newDirectoryStream(dir).use { stream ->
            stream.mapNotNull { p ->
                try {
                    // NOFOLLOW_LINKS reports a link as a link, so links are skipped, not followed;
                    // an entry whose attributes fail to read is dropped on its own.
                    val attrs = Files.readAttributes(p, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                    when {
                        attrs.isSymbolicLink || attrs.isOther -> null
                        attrs.isDirectory -> FolderCrawl.Entry(p.fileName.toString(), true, 0L)
                        attrs.isRegularFile -> FolderCrawl.Entry(p.fileName.toString(), false, attrs.size())
                        else -> null
                    }
                } catch (_: Exception) { null }
            }
        }
    } catch (_: Exception) { null }

    /** Clave con prefijo de la raíz y URLs smb:// reescritas a home. */
    fun map(serverId: String, rootId: String, rootName: String, v: HomeVideo): HomeVideo {
        // Prefixing the root id keeps keys from different roots apart.
        val key = "$rootId/${v.key}"
        // Videos without a group fall under the root folder's name.
        val group = v.group.ifEmpty { rootName }
        return v.copy(
            key = key,
            group = group,
            url = toHome(serverId, rootId, v.url),
            subtitles = v.subtitles.map { it.copy(url = toHome(serverId, rootId, it.url)) },
            art = mapHome(serverId, rootId, v.art),
            audios = v.audios.map { it.copy(url = toHome(serverId, rootId, it.url)) },
            poster = mapHome(serverId, rootId, v.poster),
            fanart = mapHome(serverId, rootId, v.fanart),
        )
    }

    /** smb:// → elemento de BelnotiaHome con la ruta del ítem; lo demás queda igual. */
    fun toHome(serverId: String, rootId: String, smbItem: String): String {
        if (!smbItem.startsWith("smb://")) return smbItem
        // An smb URL with no item path maps to an empty relative path.
        val rel = (SmbSource.itemPath(smbItem) ?: "").replace('\\', '/')
        return BelnotiaHome.item(serverId, rootId, rel)
    }

    private fun mapHome(serverId: String, rootId: String, url: String?) =
        url?.let { toHome(serverId, rootId, it) }

    /** SxxExx / 1x05 y el resto del título a partir de la marca. */
    private val MARK = Regex(
        """(?i)\s*\b(s\d{1,3}\s*e\d{1,4}|\d{1,2}x\d{1,3})\b.*$""",
    )

    /**
     * Películas: vídeos sin marca de episodio. Series: títulos distintos con marca, sin la
     * marca. Episodios: vídeos con marca.
     */
    fun stats(path: String, id: String, available: Boolean, videos: List<HomeVideo>, millis: Long): FolderStats {
        val withEp = videos.filter { FileTitle.hasEpisodeMark(it.title) }
        // Stripping the mark and the rest of the title leaves the show name, so "Show S01E02 x"
        // and "Show S01E03" both reduce to "Show" and add one show.
        val shows = withEp.map { Folders.fold(MARK.replace(it.title, "")) }.toSet()
        return FolderStats(path, id, available, videos.size - withEp.size, shows.size, withEp.size, millis)
    }
}

/*
 * Turns a DIDL-Lite browse result into a DidlPage of folders and playable video items. read walks
 * the root's direct children: containers with an id become DidlFolder, and items go through video.
 * video builds a Resource for each non-empty res element, picks the main one with best, and fills
 * title, art, subtitle and episode data from child elements. Resource takes its kind from the MIME
 * field of protocolInfo.
 */
package app.belnotia.core.home

/**
 * DIDL-Lite, read for a phone screen: folders, and video items with the
 * address that plays them plus what to show (title, art, duration).
 */
object Didl {

    class Resource(
        val url: String,
        val protocolInfo: String,
        val size: Long?,
        val seconds: Int?,
        val resolution: String?,
    ) {
        /**
         * protocolInfo is colon-separated with the MIME type third, so "http-get:*:video/mp4:*"
         * yields video/mp4. A shorter string yields an empty mime, and then every flag below is
         * false.
         */
        private val mime = protocolInfo.split(':').getOrNull(2).orEmpty().lowercase()

        val isVideo = mime.startsWith("video/") ||
            mime == "application/x-matroska" ||
            mime == "application/vnd.rn-realmedia" // rmvb

        val isText = mime.startsWith("text/") ||
            mime.contains("subrip") ||
            mime.contains("smi") ||
            mime.contains("x-srt")

        val isImage = mime.startsWith("image/")

        /** The server transcodes this one: a last resort. */
        val converted = protocolInfo.contains("DLNA.ORG_CI=1", ignoreCase = true)
    }

    fun read(didl: String): DidlPage {
        // Input that cannot be parsed gives an empty page rather than an error.
        val root = Xml.parse(didl) ?: return DidlPage(emptyList(), emptyList())
        val folders = ArrayList<DidlFolder>()
        val items = ArrayList<DidlVideo>()
        for (node in root.children) {
            when (node.local.lowercase()) {
                "container" -> {
                    // A container without an id is dropped, and a missing or non-numeric
                    // childCount becomes -1.
                    val id = node.attr("id") ?: continue
                    folders.add(
                        DidlFolder(
                            id = id,
                            title = node.textOf("title").orEmpty(),
                            upnpClass = node.textOf("class").orEmpty(),
                            childCount = node.attr("childCount")?.toIntOrNull() ?: -1,
                        )
                    )
                }
                "item" -> video(node)?.let(items::add)
            }
        }
        return DidlPage(folders, items)
    }

    /**
     * Accepts only H:MM:SS with an optional fraction, which is cut off, so "1:02:03.500" gives
     * 3723. Blank input, other shapes, non-numbers and a zero total give null.
     */
    fun seconds(duration: String?): Int? {
        if (duration.isNullOrBlank()) return null
        val parts = duration.trim().split(':')
        if (parts.size != 3) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        val s = parts[2].substringBefore('.').toIntOrNull() ?: return null
        val total = h * 3_600 + m * 60 + s
        return total.takeIf { it > 0 }
    }

    private fun video(item: XmlNode): DidlVideo? {
        val id = item.attr("id") ?: return null
        val klass = item.textOf("class").orEmpty()
        val resources = item.children("res").mapNotNull { r ->
            val url = r.text.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            Resource(
                url = url,
                protocolInfo = r.attr("protocolInfo").orEmpty(),
                size = r.attr("size")?.toLongOrNull(),
                seconds = seconds(r.attr("duration")),
                resolution = r.attr("resolution"),
            )
        }
        val video = resources.filter { it.isVideo }
        // Keep items that are video by class or by a resource, but never
        // audio or image items.
        if (!klass.startsWith("object.item.videoItem") && video.isEmpty()) return null
        if (klass.startsWith("object.item.audioItem") ||
            klass.startsWith("object.item.imageItem")
        ) return null

        // Without a typed res, keep those which are not obviously another thing:
        // a thumbnail or a subtitle travel in the same item.
        val candidates = video.ifEmpty {
            // This is used only when no resource is typed video. If every resource is text or
            // image, the list is empty and the item is dropped at the next line.
            resources.filterNot { it.isText || it.isImage }
        }
        val main = candidates.best() ?: return null
        // Subtitles: caption elements first, then text resources.
        val subtitles = (item.children("CaptionInfoEx") + item.children("CaptionInfo"))
            .mapNotNull { it.text.takeIf { t -> t.isNotEmpty() } } +
            resources.filter { it.isText }.map { it.url }
        // The subtitle is the first candidate whose path, with the query cut off, ends in .srt, or
        // else the first candidate of all. Art tries albumArtURI, then icon, then the first image
        // resource.
        return DidlVideo(
            id = id,
            refId = item.attr("refID")?.takeIf { it.isNotEmpty() },
            title = item.textOf("title").orEmpty(),
            upnpClass = klass,
            url = main.url,
            seconds = main.seconds,
            size = main.size,
            resolution = main.resolution,
            subtitle = subtitles.find { it.substringBefore('?').endsWith(".srt", true) }
                ?: subtitles.firstOrNull(),
            art = item.textOf("albumArtURI")
                ?: item.textOf("icon")
                ?: resources.firstOrNull { it.isImage }?.url,
            date = item.textOf("date"),
            // A program title only counts as a series when the item has an
            // episode number.
            seriesTitle = item.textOf("seriesTitle")
                ?: item.textOf("programTitle").takeIf {
                    // Only the presence of episodeNumber matters here, not whether it parses.
                    item.textOf("episodeNumber") != null
                },
            season = item.textOf("episodeSeason")?.toIntOrNull(),
            // The track number only stands in for the episode on video items.
            episode = item.textOf("episodeNumber")?.toIntOrNull()
                ?: item.textOf("originalTrackNumber")?.toIntOrNull()
                    ?.takeIf { klass.startsWith("object.item.videoItem") },
        )
    }

    /** Prefers a resource the server serves as-is over a transcoded one. */
    private fun List<Resource>.best(): Resource? {
        // When every resource is transcoded the first one is still used, so the result is null
        // only for an empty list.
        firstOrNull { !it.converted }?.let { return it }
        return firstOrNull()
    }
}

/*
 * Carries a video's side tracks, artwork and other title as one compact JSON string and back.
 * encode writes only the fields that are set. decode reads that map and falls back to defaults for
 * anything missing or mistyped. Text that is null, blank or unparseable yields the empty value,
 * and text that is not JSON is taken as a single subtitle URL.
 */
package app.belnotia.core.home

import app.belnotia.core.sync.MiniJson

/**
 * Extras de un vídeo de Casa (subtítulos, audios, póster, fanart y otro título),
 * codificados como JSON compacto con claves de una letra.
 */
data class HomeExtras(
    val subtitles: List<SideTrack> = emptyList(),
    val audios: List<SideTrack> = emptyList(),
    val poster: String? = null,
    val fanart: String? = null,
    val otherTitle: String? = null,
) {
    /**
     * True exactly when encode would write an empty map, since each condition matches one key it
     * skips.
     */
    val isEmpty get() = subtitles.isEmpty() && audios.isEmpty() && poster == null &&
        fanart == null && otherTitle == null

    fun encode(): String = MiniJson.write(buildMap {
        if (subtitles.isNotEmpty()) put("s", encodeTracks(subtitles))
        if (audios.isNotEmpty()) put("a", encodeTracks(audios))
        poster?.let { put("p", it) }
        fanart?.let { put("f", it) }
        otherTitle?.let { put("t", it) }
    })

    // Cada pista: [url, idioma, flags (1 = forzada, 2 = SDH), nombre].
    private fun encodeTracks(list: List<SideTrack>) = list.map {
        // Flags combine bitwise, so a track that is both forced and SDH is stored as 1 or 2 = 3.
        listOf(it.url, it.language, (if (it.forced) 1 else 0) or (if (it.sdh) 2 else 0), it.name)
    }

    companion object {
        fun of(v: HomeVideo) = HomeExtras(v.subtitles, v.audios, v.poster, v.fanart, v.otherTitle)

        /** Decodifica el texto de [encode]. Acepta también una URL suelta, que se toma
         *  como un único subtítulo. */
        fun decode(text: String?): HomeExtras {
            if (text.isNullOrBlank()) return HomeExtras()
            // Only a leading brace counts as JSON. Anything else, such as a plain subtitle URL,
            // becomes one track with only its trimmed URL set.
            if (!text.startsWith("{")) {
                return HomeExtras(subtitles = listOf(SideTrack(url = text.trim())))
            }
            // A parse failure and a top level that is not an object both end as the empty value
            // instead of throwing.
            val m = runCatching { MiniJson.parse(text) as? Map<*, *> }.getOrNull()
                ?: return HomeExtras()
            return HomeExtras(
                subtitles = decodeTracks(m["s"]),
                audios = decodeTracks(m["a"]),
                poster = m["p"] as? String,
                fanart = m["f"] as? String,
                otherTitle = m["t"] as? String,
            )
        }

        /**
         * Entries that are not lists, or lack a string URL at index 0, are dropped. A missing or
         * non-numeric flags value counts as 0, so the track is neither forced nor SDH.
         */
        private fun decodeTracks(v: Any?): List<SideTrack> = (v as? List<*>).orEmpty().mapNotNull { t ->
            val a = t as? List<*> ?: return@mapNotNull null
            val url = a.getOrNull(0) as? String ?: return@mapNotNull null
            val flags = (a.getOrNull(2) as? Number)?.toInt() ?: 0
            SideTrack(
                url = url,
                language = a.getOrNull(1) as? String,
                forced = flags and 1 != 0,
                sdh = flags and 2 != 0,
                name = a.getOrNull(3) as? String,
            )
        }
    }
}

package app.belnotia.core.playlist

/** Cabecera de la playlist (`#EXTM3U`): atributos y URLs de EPG. */
data class PlaylistHeader(val attributes: Map<String, String>) {
    /**
     * URLs de EPG declaradas en la cabecera, en orden de precedencia:
     * - `url-tvg` / `x-tvg-url`
     * - `tvg-url`
     * Un atributo puede traer varias URLs separadas por coma.
     * Devuelve todas (deduplicadas) en orden de precedencia.
     */
    val epgUrls: List<String>
        get() = listOf("url-tvg", "x-tvg-url", "tvg-url")
            .mapNotNull { attributes[it] }
            .flatMap { it.split(",") }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
}

package app.belnotia.core.catalog

/**
 * Destino de un catálogo que se construye. PASOS de la construcción, no resultados:
 * [CatalogAccumulator] los reúne en memoria.
 */
interface CatalogSink {
    /** Un canal. */
    fun channel(channel: Channel)

    /** Una película. */
    fun movie(movie: Movie)

    /** Una fila de serie nueva, con su índice y sus datos iniciales. */
    fun show(
        index: Int, id: String, title: String, year: Int?, group: String,
        poster: String?, language: String?, matchKey: String? = null,
    )

    /** Nuevos póster e idioma de un show ya enviado. */
    fun showDetails(index: Int, poster: String?, language: String?)

    /** Una fuente de un show ya enviado. */
    fun showSource(index: Int, source: String)

    /** Un episodio nuevo de un show. */
    fun episode(show: Int, episode: Episode)

    /** Una variante de un episodio YA enviado (misma temporada y número). */
    fun variant(show: Int, season: Int, episode: Int)
}

@file:JvmName("CatalogKt")

package app.belnotia.core.catalog

/**
 * Número de series que, al compartir un mismo logo, lo convierten en logo de grupo:
 * deja de valer como póster de cualquiera de ellas.
 */
internal const val PLACEHOLDER_SHOWS = 8

/**
 * Multiplicador de temporada en la clave de deduplicación de episodios:
 * temporada*SPAN+episodio.
 */
internal const val EPISODE_SPAN = 100_003

package app.belnotia.core.playback

/**
 * Por dónde le llega el canal a este playback: lo único que cambia la duración esperada de sus
 * etapas.
 */
enum class LoadRoute(
    /** Cuánto tarda cada etapa normalmente, en milisegundos: Buscar, Conectar, Preparar, Búfer. */
    internal val expectedMs: LongArray,
) {
    /** A través del servidor en internet. */
    INTERNET(longArrayOf(300L, 1_500L, 800L, 1_500L)),

    /** Directo al PC de casa por la red local. */
    HOME(longArrayOf(2_000L, 400L, 600L, 1_000L)),

    /** Al PC de casa estando fuera: la más lenta. */
    AWAY(longArrayOf(3_000L, 4_000L, 4_000L, 4_000L)),
}

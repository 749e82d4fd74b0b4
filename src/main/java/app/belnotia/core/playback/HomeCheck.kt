package app.belnotia.core.playback

/**
 * Qué resultó al intentar llegar a casa.
 */
enum class HomeCheck {
    /** todavía no se preguntó. */
    NOT_ASKED,
    /** la casa contestó. */
    ANSWERED,
    /** no contestó. */
    SILENT,
    /** contestó un equipo de la propia red y rechazó la conexión. */
    CLOSED,
    /** no hay sesión: lo arregla la app. */
    NEEDS_ACCOUNT,
    /** hay sesión, pero no hay ruta hasta la casa. */
    NO_ROUTE,
    /** la casa contestó que está llena. */
    FULL;

    /** el problema no es de la red local: falta cuenta, ruta o lugar. */
    val away: Boolean get() = this == NEEDS_ACCOUNT || this == NO_ROUTE || this == FULL

    /** la casa no está disponible, por cualquiera de las dos razones. */
    val off: Boolean get() = this == SILENT || this == CLOSED
}

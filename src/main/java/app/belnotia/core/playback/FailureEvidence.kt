package app.belnotia.core.playback

/**
 * Todo lo que Belnotia pudo OBSERVAR de un fallo. Entra vacía por defecto: quien llame aporta sólo
 * lo que tenga, y lo que no tiene queda desconocido y sin inventarse.
 */
data class FailureEvidence(
    /** Status real si el servidor llegó a contestar. */
    val httpStatus: Int? = null,
    /** Hubo error de red antes de recibir cualquier respuesta. */
    val networkError: Boolean = false,
    /** El error fue por tiempo agotado. */
    val timedOut: Boolean = false,
    /** Si hay red; null, si no hay testigo. */
    val online: Boolean? = null,
    /** Vino un flujo pero el decodificador no pudo abrirlo. */
    val undecodable: Boolean = false,
    /** Respondió 2xx pero no con un medio. */
    val notVideo: Boolean = false
)

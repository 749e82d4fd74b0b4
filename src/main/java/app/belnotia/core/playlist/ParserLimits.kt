package app.belnotia.core.playlist

/**
 * Configuración del parser: límites que acotan la memoria frente a playlists hostiles/corruptas.
 */
data class ParserLimits(
    /** Longitud máxima de una línea. */
    val maxLineLength: Int = 64 * 1024,
    /** Máximo de entries. */
    val maxEntries: Int = 2_000_000,
    /** Máx. atributos por entry. */
    val maxAttributesPerEntry: Int = 64,
    /** Longitud máxima de un valor de atributo. */
    val maxAttributeValueLength: Int = 8 * 1024,
    /** Directivas extra guardadas por entry. */
    val maxDirectivesPerEntry: Int = 32,
    /** Issues guardados. */
    val maxStoredIssues: Int = 500,
    /** Esquemas de URL de stream aceptados. */
    val allowedSchemes: Set<String> = setOf("http", "https", "rtmp", "rtmps", "rtsp", "rtp", "udp", "mms", "srt"),
)

/*
 * Holds an Xtream account status that of() builds from the panel's text fields. of() treats blank
 * fields as missing, rejects non-positive numbers and converts the expiry to milliseconds. expired
 * and daysLeft depend only on the nowMs the caller passes.
 */
package app.belnotia.core.playlist

/** Estado de la cuenta Xtream: vencimiento, conexiones. */
data class XtreamAccount(
    val active: Boolean,
    val expiresAtMs: Long?,        // null = sin vencimiento
    val maxConnections: Int?,
    val activeConnections: Int?,
    val trial: Boolean,
) {
    /** ¿Quedan conexiones libres? Sin datos de conexiones se asume que sí. */
    val hasFreeConnection: Boolean
        get() = maxConnections == null || activeConnections == null ||
            activeConnections < maxConnections

    /**
     * An inactive account counts as expired whatever its date, and an expiry exactly at nowMs
     * already counts as expired.
     */
    fun expired(nowMs: Long): Boolean =
        !active || (expiresAtMs != null && expiresAtMs <= nowMs)

    /** Días que faltan (null = sin vencimiento). 0 = queda menos de un día. */
    fun daysLeft(nowMs: Long): Int? = expiresAtMs?.let { ((it - nowMs).coerceAtLeast(0L) / DAY).toInt() }

    companion object {
        /**
         * This is 86,400,000 ms; daysLeft floors by it, so 36 hours remaining gives 1.
         */
        private const val DAY = 24L * 60 * 60 * 1000

        /** `exp_date` llega como epoch en segundos textual. null si no hay estado, vencimiento ni máximo de conexiones. */
        fun of(
            status: String?, expDate: String?, maxConnections: String?,
            activeConnections: String?, isTrial: String?,
        ): XtreamAccount? {
            val st = status.tidy()?.lowercase()
            val exp = expDate.tidy()?.toLongOrNull()?.takeIf { it > 0 }
            val max = maxConnections.tidy()?.toIntOrNull()?.takeIf { it > 0 }
            if (st == null && exp == null && max == null) return null
            // An expiry above 100,000,000,000 is kept as milliseconds and anything smaller is
            // multiplied, so 1,700,000,000 seconds becomes 1,700,000,000,000 ms. A missing status
            // counts as active.
            return XtreamAccount(
                active = st == null || st == "active",
                // Defensivo: algunos paneles mandan milisegundos.
                expiresAtMs = exp?.let { if (it > 100_000_000_000) it else it * 1000L },
                maxConnections = max,
                activeConnections = activeConnections.tidy()?.toIntOrNull()?.takeIf { it >= 0 },
                trial = isTrial.tidy().let { it == "1" || it.equals("true", ignoreCase = true) },
            )
        }

        /**
         * Empty text and the literal "null" in any case become null, so both count as missing
         * fields.
         */
        private fun String?.tidy(): String? = this?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", true) }
    }
}

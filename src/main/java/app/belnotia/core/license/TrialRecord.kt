/*
 * Helps sync the local trial anchor with a server record. wanted says when to register, request
 * builds the JSON body, and reconcile merges the server's start and clock into the local pair
 * through healSeen.
 */
package app.belnotia.core.license

/**
 * The trial anchor record kept on the server.
 */
object TrialRecord {
    const val PATH = "/v1/trial/register"

    /** Registration is wanted for every entitlement except a licensed one. */
    fun wanted(e: Entitlement): Boolean =
        e !is Entitlement.Licensed

    /**
     * Request body: the device id, the platform and the local trial start in
     * wall-clock ms.
     */
    fun request(deviceId: String, platform: String, startMs: Long): String =
        """{"device":"$deviceId","platform":"$platform","start":$startMs}"""

    data class Local(val startMs: Long, val lastSeenMs: Long)

    /**
     * Moves `lastSeenMs` up to the server's now; a `lastSeenMs` more than the
     * clock slack ahead of the server is reset to the server's now.
     */
    fun healSeen(lastSeenMs: Long, serverNowMs: Long): Long =
        when {
            /**
             * A non-positive server time means no usable reading, so the local value is kept.
             */
            serverNowMs <= 0 -> lastSeenMs
            /**
             * For example, a lastSeen 3 days past the server's now exceeds the 1-day slack and
             * snaps back, while one half a day ahead is kept.
             */
            lastSeenMs > serverNowMs + LicensePolicy.CLOCK_SLACK_MS -> serverNowMs
            else -> maxOf(lastSeenMs, serverNowMs)
        }

    /**
     * Whether an ANDROID_ID is usable as a stable id: at least 8 characters, not
     * the fixed id below and not all zeros.
     */
    fun stableAndroidId(raw: String?): Boolean {
        val v = raw?.trim()?.lowercase().orEmpty()
        if (v.length < 8 || v == "9774d56d682e549c") return false
        // Returns true only if some character is not '0'.
        return v.any { it != '0' } // the zero family
    }

    fun reconcile(local: Local, serverStartMs: Long, serverNowMs: Long): Local {
        // Missing, non-positive or future-dated server values leave the local record untouched.
        if (serverStartMs <= 0 || serverNowMs <= 0 || serverStartMs > serverNowMs) return local
        // A server start before the app epoch is ignored; otherwise the earlier
        // of the two starts wins.
        val start =
            if (serverStartMs < LicensePolicy.APP_EPOCH_MS) {
                local.startMs
            } else {
                minOf(local.startMs, serverStartMs)
            }
        return Local(startMs = start, lastSeenMs = healSeen(local.lastSeenMs, serverNowMs))
    }
}

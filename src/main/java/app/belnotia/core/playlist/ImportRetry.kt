/*
 * Maps a retry attempt to its wait: attempt 0 waits 1 s and attempt 6 waits 30 s. Attempt 7 or
 * above, or a negative attempt, gives null.
 */
package app.belnotia.core.playlist

/**
 * Retry policy for remote imports. Delays are milliseconds indexed by attempt number.
 */
object ImportRetry {
    private val delays = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000, 30_000, 30_000)

    /** Null when retry has been exhausted. */
    fun delayMs(attempt: Int): Long? = delays.getOrNull(attempt)
}

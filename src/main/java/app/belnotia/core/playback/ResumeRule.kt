/*
 * Decides whether a saved position is worth resuming: at least 10 seconds in and before 95% of a
 * known duration.
 */
package app.belnotia.core.playback

/**
 * 60000 of 100000 resumes; 96000 of 100000 does not.
 */
object ResumeRule {
    // Positions before this are not worth resuming.
    const val MIN_MS: Long = 10_000L

    // Positions past this share of the duration count as finished.
    const val END_FRACTION: Double = 0.95

    // An unknown duration (zero or less) only requires the minimum position.
    fun resumable( positionMs: Long, durationMs: Long): Boolean =
        positionMs >= MIN_MS &&
            (durationMs <= 0L || positionMs.toDouble() / durationMs < END_FRACTION)
}

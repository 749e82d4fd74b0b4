/*
 * Tracks import progress as one fraction that only rises. Reading scales into 0..0.86, organizing
 * into 0.86..0.90 and saving into 0.90..1.0. Every phase goes through reach, which ignores any
 * value at or below the current best. A call made out of phase order therefore leaves the bar at
 * its highest value so far.
 */
package app.belnotia.core.playlist

/**
 * Monotonic progress for an import, expressed as one reported fraction.
 *
 * Reading the stream fills the bar up to 86%, organizing takes it from 86% to 90%, and saving
 * from 90% to 100%. A lower value never moves the bar back.
 */
class ImportMeter(private val expectedEntries: Int = 0) {
    private var best = -1.0 // < 0 = indeterminate (no size and no count known yet)

    /** 0.0..1.0, or −1.0 while unknown. */
    val fraction: Double get() = best

    /** Raise to [value] (capped at 1); a lower value never moves the bar back. */
    private fun reach(value: Double) {
        if (value > best) best = value.coerceAtMost(1.0)
    }

    /**
     * Progress while reading the stream. Uses the server size when known; otherwise the entry
     * count against [expectedEntries] when that is positive (capped at 1); else stays
     * indeterminate. The result is scaled into the reading band, which ends at [READING].
     */
    fun reading(bytes: Double, total: Double, entries: Int) {
        val part = when {
            // A known size wins over the entry count: 43 of 86 bytes gives part 0.5 and a bar of
            // 0.43. A byte count above total falls through to the entry count.
            total > 0.0 && bytes <= total -> bytes / total
            expectedEntries > 0 -> (entries.toDouble() / expectedEntries).coerceAtMost(1.0)
            else -> return // no size, no count: stay indeterminate
        }
        reach(READING * part)
    }

    /** Organizing phase: 86%→90%. */
    fun organizing(part: Double) {
        reach(READING + ORGANIZING * part)
    }

    /** Saving phase: 90%→100%. Lands on 1.0 when [part] reaches 1. */
    fun saving(part: Double) {
        reach(0.90 + 0.10 * part)
    }

    private companion object {
        const val READING = 0.86
        const val ORGANIZING = 0.04
    }
}

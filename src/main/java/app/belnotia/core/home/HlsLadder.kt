/*
 * Holds the video quality ladders and the pure arithmetic that picks among them from a bandwidth
 * reading and a preference. Quality ids index the SDR list from 0 and the HDR list from HDR_Q, so
 * callers pass ints and resolve them through rung. The usual flow is that cap or downCap turns a
 * measurement into a Mbps ceiling, useHdr chooses the ladder, and start picks the first rung under
 * that ceiling.
 */
package app.belnotia.core.home

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * The HLS quality ladder + the ABR selection helpers, PURE (no android).
 */
object HlsLadder {
    /** SDR rungs, tallest first. */
    data class Rung(val height: Int, val mbps: Double, val hdr: Boolean = false)

    /**
     * A rung's list index is its quality id, so reordering this list changes which rung start
     * returns for a given cap.
     */
    val RUNGS: List<Rung> = listOf(
        Rung(1080, 12.5), Rung(1080, 9.0), Rung(720, 6.0), Rung(720, 4.0),
        Rung(540, 2.8), Rung(360, 1.9),
    )

    /** HDR rungs, tallest first. */
    val HDR_RUNGS: List<Rung> = listOf(
        Rung(2160, 20.0, true), Rung(2160, 12.0, true), Rung(1080, 8.0, true),
        Rung(1080, 5.0, true), Rung(720, 3.0, true),
    )

    /** Virtual quality id of the first HDR rung (`q >= HDR_Q` → `rungs[q - HDR_Q]`). */
    const val HDR_Q = 10

    /**
     * Out-of-range ids return null rather than throwing: id 7 misses RUNGS, id 15 misses
     * HDR_RUNGS, and a negative id also gives null.
     */
    fun rung(q: Int): Rung? = if (q >= HDR_Q) HDR_RUNGS.getOrNull(q - HDR_Q) else RUNGS.getOrNull(q)

    /** Quality ids for a film: the HDR rungs (starting at [HDR_Q]) or the SDR rungs (`0..`). */
    fun qs(hdr: Boolean): List<Int> =
        if (hdr) HDR_RUNGS.indices.map { HDR_Q + it } else RUNGS.indices.toList()

    /** Warmup probe budget: [PROBE_TCP_BYTES] (8 MiB) on a TCP session, else [PROBE_BYTES] (2 MiB). */
    fun probeBytes(tcp: Boolean): Int = if (tcp) PROBE_TCP_BYTES else PROBE_BYTES

    /**
     * The ceiling the encode caps at: a fraction ([SHARE]) of the measured bottleneck, floored to
     * 0.1, min 0.5 Mbps. Unmeasured caps at [UNMEASURED_CAP_MBPS]. The `saver` pref caps at
     * [SAVER_MBPS] underneath.
     */
    fun cap(measuredMbps: Double?, pref: String = PREF_AUTO): Double {
        // A null, NaN, zero or negative reading all fall back to the unmeasured cap of 6.0.
        val base = if (measuredMbps != null && !measuredMbps.isNaN() && measuredMbps > 0)
            measuredMbps * SHARE else UNMEASURED_CAP_MBPS
        // saver only lowers the ceiling, for example a 10 Mbps reading gives base 8.0, which saver
        // cuts to 4.0.
        val c = if (pref == PREF_SAVER) minOf(base, SAVER_MBPS) else base
        // The 1e-6 keeps a product that lands a hair under an exact tenth from flooring one step
        // down. For example 0.5 measured gives 0.4, which the 0.5 floor lifts to 0.5.
        return max(0.5, floor(c * 10 + 1e-6) / 10)
    }

    /**
     * The ceiling the downgrade path obeys: [cap], further limited to 90% of the observed peak
     * (floored to 0.1, min 0.5 Mbps). A `null`, non-positive or NaN peak reverts to plain [cap].
     */
    fun downCap(measuredMbps: Double?, peakMbps: Double?, pref: String = PREF_AUTO): Double {
        val base = cap(measuredMbps, pref)
        // The NaN check must be explicit, because a NaN peak fails the <= 0 test.
        if (peakMbps == null || peakMbps <= 0 || peakMbps.isNaN()) return base
        // Example: measured 10 and peak 5 give a base of 8.0 and a peak limit of floor(45)/10 =
        // 4.5, so the result is 4.5.
        return max(0.5, minOf(base, floor(peakMbps * 0.9 * 10 + 1e-6) / 10))
    }

    /** The bitrate ceiling `pref` imposes before the dynamic cap: saver → [SAVER_MBPS], else none. */
    fun max(pref: String): Double? = if (pref == PREF_SAVER) SAVER_MBPS else null

    /** True when there is no reading yet, or the reading is at or above 16 Mbps. */
    fun needsProbe(measuredMbps: Double?): Boolean = measuredMbps == null || measuredMbps >= 16.0

    /**
     * HDR10 end-to-end: the HDR ladder is used only when the display, the film and the PC all
     * support it, no max is imposed, and the cap reaches [HDR_MIN_MBPS].
     */
    fun useHdr(
        capMbps: Double, tvHdr: Boolean, filmHdr10: Boolean, pcCan: Boolean,
        maxMbps: Double? = null,
    ): Boolean = capMbps >= HDR_MIN_MBPS && maxMbps == null && tvHdr && filmHdr10 && pcCan

    /**
     * First (TALLEST) rung whose bitrate fits the cap limited to [START_MAX_MBPS], on the
     * requested ladder; if no rung fits, the lowest one (`qs.last()`).
     */
    fun start(capMbps: Double, hdr: Boolean = false): Int {
        // Even a large cap starts no higher than 9.0, so SDR begins at q 1 and HDR at q 12.
        val cap = min(capMbps, START_MAX_MBPS)
        val qs = qs(hdr)
        // The !! holds because qs only yields ids that rung resolves. Example: cap 8.0 skips 12.5
        // and 9.0 and returns q 2 (720p at 6.0), while cap 1.0 fits nothing and returns q 5.
        return qs.firstOrNull { rung(it)!!.mbps <= cap } ?: qs.last()
    }

    /** VBR peak (Mbps) → the segmenter pace (Mbps): 1.3× a valid peak (else 20), clamped to 20. */
    fun pace(peakMbps: Double?): Int {
        // An invalid peak is treated as 20, and a valid peak of 10 becomes 13.0.
        val peak = if (peakMbps == null || peakMbps.isNaN() || peakMbps <= 0) 20.0 else peakMbps * 1.3
        return ceil(peak).toInt().coerceAtMost(20)
    }

    // Named preference values.

    val PREFS = listOf(PREF_AUTO, PREF_ORIGINAL, PREF_SAVER)

    /**
     * PREFS above reads these before their declaration, which works because const vals are
     * compile-time constants and are inlined.
     */
    const val PREF_AUTO = "auto"
    const val PREF_ORIGINAL = "original"
    const val PREF_SAVER = "saver"

    /** Hard ceiling for `saver`. */
    const val SAVER_MBPS = 4.0
    /** Cap for an UNMEASURED endpoint. */
    const val UNMEASURED_CAP_MBPS = 6.0
    /** Use this fraction of the measured bottleneck for the cap. */
    const val SHARE = 0.8
    /** Upper bound on the starting rung's bitrate. */
    const val START_MAX_MBPS = 9.0
    /** Warmup probe payload budget (2 MiB). */
    const val PROBE_BYTES = 2 * 1024 * 1024

    const val NETWORK_LIMITED = 0.8
    /** Wall-clock probe budget. */
    const val PROBE_MS = 1500L
    /** TCP payload budget (8 MiB). */
    const val PROBE_TCP_BYTES = 8 * 1024 * 1024
    /** HDR leash floor: below this, the SDR ladder is kept. */
    const val HDR_MIN_MBPS = 8.0

}

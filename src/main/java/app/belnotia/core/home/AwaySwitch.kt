/*
 * Turns playback polls of a stream away from home into source-switch requests. It moves down from
 * the original on a missing first picture, on long or repeated stalls, or on a thin buffer at a
 * low rate. It moves back up after a sustained fast read rate. A non-STAY result from sample sets
 * pending, and no further move is requested until the caller reports switched, failed or reopened.
 * Jumps reset the first-picture timer and disarm the thin-buffer cut, while up-down round trips
 * widen the gap between switches and cap climbing.
 */
package app.belnotia.core.home

import kotlin.math.round

/**
 * Decides, while away from home, when to move from the original source down on stalls
 * or a thin buffer, and back up once the read rate beats the peak. Each requested move
 * records its reason in [why].
 */
class AwaySwitch(
    /** The persisted choice. "original" never moves; "saver" does not climb above a 4 Mbit/s peak. */
    private val pref: String,
    /** The peak rate the read rate is compared against. */
    private val peakMbps: Double?,
    /** Whether this session starts on the original. */
    original: Boolean,
    nowMs: Long,
) {
    var original: Boolean = original
        private set

    /** The reason for the last requested move; empty before the first. */
    var why: String = ""
        private set

    /** Up-then-down round trips so far. */
    var roundTrips: Int = 0
        private set

    /**
     * Null until the first confirmed switch, so the gap check passes on the first climb.
     */
    private var lastSwitchAt: Long? = null
    // A requested move waits for [switched] or [failed] before the next one.
    private var pending = false
    private var downBlockedUntil = 0L

    /**
     * Set on open and on every jump until the player stops buffering; only the
     * original is cut for a missing first picture.
     */
    private var loadingSince: Long? = nowMs
    private var stallSince: Long? = null
    private var stallCounted = false
    /**
     * Start times of stalls that lasted STALL_MIN_MS, pruned to the last STALL_WINDOW_MS.
     */
    private val stalls = ArrayDeque<Long>()

    /** Set once the buffer held [ARM_AHEAD_MS]; the thin-buffer cut waits for it. */
    private var armed = false
    private var fastSince: Long? = null

    /** The direction of the last applied switch; pendings are not yet movements. */
    private var lastMoveUp = false

    enum class Move { STAY, DOWN, UP }

    /** The gap between switches, doubling with every round trip. */
    fun gapMs(): Long = GAP_MS shl roundTrips.coerceAtMost(8)

    /**
     * One poll. [rateMbps] is the read rate, null when unmeasured. A returned move is a
     * request: the caller opens that source and reports back via [switched] or [failed].
     */
    fun sample(nowMs: Long, playing: Boolean, buffering: Boolean, aheadMs: Long, rateMbps: Double?): Move {
        if (pref == HlsLadder.PREF_ORIGINAL || pending) return Move.STAY
        if (!playing) {
            // A pause neither stalls nor counts toward the hold.
            stallSince = null
            fastSince = null
            return Move.STAY
        }
        // Zero, negative or NaN rates count as unmeasured.
        val rate = rateMbps?.takeIf { it > 0 && !it.isNaN() }

        // Until the first non-buffering poll after opening or a jump, only the no-picture rule
        // applies, and other sources just wait.
        loadingSince?.let { since ->
            if (buffering) {
                if (original && nowMs - since >= Companion.AFTER_JUMP_STALL_MS)
                    return down(nowMs, "no picture ${(nowMs - since) / 1_000} s after opening or a jump")
                return Move.STAY
            }
            loadingSince = null
        }

        if (buffering) {
            fastSince = null
            val since = stallSince
                // A wait counts as a stall once it lasts STALL_MIN_MS.
                ?: nowMs.also { stallSince = it; stallCounted = false }
            // Each stall is counted once, by its start time, after it has lasted one second.
            if (!stallCounted && nowMs - since >= Companion.STALL_MIN_MS) {
                stallCounted = true
                stalls.addLast(since)
            }
            while (stalls.isNotEmpty() && nowMs - stalls.first() > Companion.STALL_WINDOW_MS) stalls.removeFirst()
            // On the lower source, stalls are still recorded but never move it.
            if (!original) return Move.STAY
            if (nowMs - since >= Companion.LONG_STALL_MS)
                return down(nowMs, "waited ${(nowMs - since) / 1_000} s for data")
            // Two counted stalls within 120 s cut the original.
            if (stalls.size >= Companion.STALLS)
                return down(nowMs, "${stalls.size} waits for data within ${Companion.STALL_WINDOW_MS / 1_000} s")
            return Move.STAY
        }
        stallSince = null
        if (aheadMs >= Companion.ARM_AHEAD_MS) armed = true
        if (original) {
            val peak = peakMbps ?: return Move.STAY
            // DOWN_SHARE 1.0 means any rate under the peak qualifies. At 4 Mbit/s, lowAheadMs
            // gives 20971 + 4000 = 24971 ms, so a buffer under about 25 s cuts.
            if (armed && rate != null && rate < peak * Companion.DOWN_SHARE && aheadMs < Companion.lowAheadMs(rate))
                return down(nowMs, "buffer down to ${aheadMs / 1_000} s, way ${fmt(rate)} Mbit/s under the peak ${fmt(peak)}")
            return Move.STAY
        }
        val peak = peakMbps ?: return Move.STAY
        // "Saver" does not climb to a peak above 4 Mbit/s.
        if (pref == HlsLadder.PREF_SAVER && peak > HlsLadder.SAVER_MBPS) return Move.STAY
        // Climbing needs the rate at 1.5 x the peak, for example 9 Mbit/s for a 6 Mbit/s peak, and
        // any dip resets the hold.
        if (rate == null || rate < peak * Companion.UP_SHARE) {
            fastSince = null
            return Move.STAY
        }
        val since = fastSince ?: nowMs.also { fastSince = it }
        // An up move also needs 60 s of sustained rate, 20 s buffered and fewer than 3 round
        // trips, and the down block does not apply to it.
        return if (
            nowMs - since >= Companion.HOLD_MS &&
            aheadMs >= Companion.HEALTHY_AHEAD_MS &&
            roundTrips < Companion.MAX_ROUND_TRIPS &&
            // Switches stay at least gapMs() apart.
            (lastSwitchAt?.let { nowMs - it >= gapMs() } ?: true)
        ) {
            pending = true
            why = "way ${fmt(rate)} Mbit/s for ${(nowMs - since) / 1_000} s, at least 1.5 x the peak ${fmt(peak)}, ${aheadMs / 1_000} s buffered"
            Move.UP
        } else Move.STAY
    }

    private fun down(nowMs: Long, reason: String): Move {
        // Down moves are blocked for a while after a failed one.
        if (nowMs < downBlockedUntil) return Move.STAY
        pending = true
        why = reason
        return Move.DOWN
    }

    /** The player confirmed the requested source. */
    fun switched(toOriginal: Boolean, nowMs: Long) {
        // A round trip is a confirmed up switch followed by a confirmed down one.
        if (!toOriginal && lastMoveUp) roundTrips++
        lastMoveUp = toOriginal
        original = toOriginal
        pending = false
        lastSwitchAt = nowMs
        // Every confirmed switch restarts the first-picture wait and disarms the thin-buffer cut.
        jumped(nowMs)
    }

    /** The swap did not take: a failed down move blocks further ones, a failed up move restarts the gap. */
    fun failed(nowMs: Long) {
        pending = false
        // Still being on the original means the down move failed, so downs pause for GAP_MS;
        // otherwise the failed climb restarts the gap.
        if (original) downBlockedUntil = nowMs + Companion.GAP_MS
        else lastSwitchAt = nowMs
    }

    /** The stream reopened on the given source. */
    fun reopened(original: Boolean, nowMs: Long) {
        // Unlike switched, this leaves lastSwitchAt, roundTrips and lastMoveUp untouched.
        this.original = original
        pending = false
        jumped(nowMs)
    }

    /** The stream jumped: wait for the first picture again and rearm. */
    fun jumped(nowMs: Long) {
        loadingSince = nowMs
        stallSince = null
        armed = false
    }

    /** One decimal. */
    private fun fmt(x: Double): String {
        // Rounds to tenths: 3.456 gives 34.56, which rounds to 35 and becomes 3.5.
        return (round(x * 10) / 10).toString()
    }

    companion object {
        const val ARM_AHEAD_MS = 20_000L

        /** How long the original may show no picture after opening or a jump. */
        const val AFTER_JUMP_STALL_MS = 12_000L
        const val DOWN_SHARE = 1.0
        const val UP_SHARE = 1.5
        const val HOLD_MS = 60_000L
        const val HEALTHY_AHEAD_MS = 20_000L
        const val GAP_MS = 180_000L
        const val MAX_ROUND_TRIPS = 3
        const val STALL_MIN_MS = 1_000L
        const val LONG_STALL_MS = 6_000L
        const val STALLS = 2
        const val STALL_WINDOW_MS = 120_000L
        const val LOW_AHEAD_MS = 10_000L
        const val LOW_AHEAD_MAX_MS = 30_000L

        /** Added on top of the time to fill the queue. */
        const val FIRST_SEGMENT_MS = 4_000L

        /**
         * The buffer below which a read rate under the peak cuts: the time to read
         * 10 MiB at that rate plus [FIRST_SEGMENT_MS], kept between [LOW_AHEAD_MS]
         * and [LOW_AHEAD_MAX_MS].
         */
        fun lowAheadMs(rateMbps: Double): Long {
            // 8.388608E7 bits are 10 MiB.
            val queued = 8.388608E7 / (rateMbps.coerceAtLeast(0.1) * 1e6) * 1_000
            // A rate of 100 gives 838 + 4000 ms, which is raised to 10000. Rates below 0.1 are
            // floored at 0.1, which lands at the 30000 cap.
            return (queued.toLong() + FIRST_SEGMENT_MS).coerceIn(LOW_AHEAD_MS, LOW_AHEAD_MAX_MS)
        }

        /** Whether the source choice is watched at all; "original" never moves. */
        fun watches(pref: String): Boolean = pref != "original"
    }
}

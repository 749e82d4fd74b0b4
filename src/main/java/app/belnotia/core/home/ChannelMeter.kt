/*
 * Estimates link speed as bytes divided by the milliseconds during which a request was open, with
 * both kept as running totals. Callers call head when a request starts, data for each received
 * chunk and end when it closes. Calls to data before head are ignored. Every method locks the
 * instance.
 */
package app.belnotia.core.home

/**
 * Throughput of the link, measured from the bytes that already cross it.
 * Time is only counted while a request is open ([head] to [end]); both totals
 * are halved together once the byte count passes [DECAY_BYTES], so the ratio
 * stays the same while older traffic weighs less.
 */
class ChannelMeter {

    private var sending = false
    private var tick = 0L // ms mark of the last fold
    private var bytes = 0.0
    private var millis = 0.0

    /** A request opens: time counts from here. Reopening only moves the mark. */
    @Synchronized
    fun head(nowMs: Long) {
        sending = true
        tick = nowMs
    }

    /** Folds [n] bytes and the time since the last mark into the totals while a request is open. */
    @Synchronized
    fun data(n: Int, nowMs: Long) {
        if (!sending) {
            return
        } // no request open
        // A clock that runs backwards adds no time, rather than shrinking the total.
        millis += (nowMs - tick).coerceAtLeast(0L)
        tick = nowMs
        bytes += n
        // For example, 16 MiB over 20,000 ms halves to 8 MiB over 10,000 ms, so the rate stays the
        // same.
        if (bytes > DECAY_BYTES) {
            bytes /= 2.0
            millis /= 2.0
        }
    }

    /** The request is over: the time since the last mark still counts. */
    @Synchronized
    fun end(nowMs: Long) {
        if (sending) {
            millis += (nowMs - tick).coerceAtLeast(0L)
        }
        sending = false
    }

    @Synchronized
    fun reset() {
        sending = false
        bytes = 0.0
        millis = 0.0
    }

    /** Mbps, or null while too few bytes have been seen to speak for the channel. */
    @Synchronized
    fun mbps(): Double? {
        if (bytes < MIN_BYTES) return null
        // Bits per millisecond are kilobits per second, so dividing by 1,000 gives Mbps: 1,000,000
        // bytes in 1,000 ms give 8.0. The 1 ms floor avoids dividing by zero.
        return bytes * 8 / (maxOf(millis, 1.0) * 1_000)
    }

    companion object {
        /** Bytes needed before a figure is given. */
        const val MIN_BYTES = 512 * 1_024

        /** Bytes past which both totals are halved. */
        const val DECAY_BYTES = 16 * 1_024 * 1_024
    }
}

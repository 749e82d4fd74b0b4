/*
 * Holds the decisions made when a stream opens away from home. It sets how long to wait before
 * switching sources and whether the home host is surely unreachable from the device's own
 * networks. It also picks which throughput reading to trust and how high the first window request
 * should be. Address checks go through BelnotiaHome.hostOf and HomeKnock.onOwnNetwork, and window
 * choices go through HlsLadder.
 */
package app.belnotia.core.home

import app.belnotia.core.playback.HomeKnock

/**
 * Decisions for a stream opened away from home: whether and when it counts as away,
 * which measured rate to trust, and a quicker start window.
 */
object AwayStart {
    /** Share of the cap the quick start aims at. */
    const val QUICK_SHARE = 0.5

    /** How long an earlier reading stays usable. */
    const val MEASURE_KEEP_MS = 120_000L

    /** Delay before switching when the stream is not surely away. */
    const val HOME_HEAD_START_MS = 300L

    /** Millis to wait before switching, or null for stay. */
    fun awayAfterMs(homeAddress: String?, own: List<String>, readFromOutside: Boolean, wasAtHome: Boolean): Long? =
        when {
            // A session that was at home never switches, even when the other tests would say away.
            wasAtHome -> null
            surelyAway(homeAddress, own, readFromOutside) -> 0L
            else -> HOME_HEAD_START_MS
        }

    /**
     * True when the stream was read from outside, or when the home host is a private
     * IPv4 address, the device has an IPv4 network of its own, and none of its own
     * networks holds the home host.
     */
    fun surelyAway(homeAddress: String?, own: List<String>, readFromOutside: Boolean): Boolean {
        if (readFromOutside) return true
        // A null, blank or unparsable home address answers false. So does a host that is not
        // dotted IPv4, such as a bracketed IPv6 literal once its brackets are stripped.
        val host = BelnotiaHome.hostOf(homeAddress?.trim()?.takeIf { it.isNotEmpty() } ?: return false) ?: return false
        val bare = host.trim('[', ']')
        val addr = v4(bare) ?: return false
        // The three shifts compare the top 8, 12 and 16 bits against the three private IPv4
        // blocks.
        val home = addr ushr 24 == 10L || addr ushr 20 == 0xAC1L || addr ushr 16 == 0xC0A8L
        return home && own.any { v4(it.substringBefore('/')) != null } &&
            !HomeKnock.onOwnNetwork(bare, own)
    }

    /** An earlier in-session reading is reused only while fresh and on the same transport. */
    fun measured(meterMbps: Double?, tcp: Boolean, lastMbps: Double?, lastAgeMs: Long?, lastTcp: Boolean?): Double? {
        // A fresh meter reading is trusted only below 80 % of the transport's pace. On TCP, an 85
        // Mbit/s reading is above 80, so it falls through to the earlier reading.
        val pace = if (tcp) TcpWire.PACE_MBPS else RtcWire.PACE_MBPS
        if (meterMbps != null && meterMbps > 0 && meterMbps < pace * 0.8)
            return meterMbps
        if (
            lastMbps != null && lastMbps > 0 &&
            lastAgeMs != null && lastAgeMs in 0..MEASURE_KEEP_MS &&
            lastTcp == tcp
        ) {
            return lastMbps
        }
        return null
    }

    /** First window to ask for, at [QUICK_SHARE] of the cap. */
    fun quickStart(capMbps: Double, hdr: Boolean): Int = HlsLadder.start(capMbps * QUICK_SHARE, hdr)

    /**
     * Group 1 keeps the ? or & so that the replacement leaves the rest of the query intact.
     */
    private val START = Regex("([?&])start=(\\d+)")

    /**
     * Raises the path's start window to the quick start when that is higher; otherwise
     * the path is returned unchanged.
     */
    fun quickPath(path: String, capMbps: Double): String {
        val m = START.find(path) ?: return path
        val asked = m.groupValues[2].toIntOrNull() ?: return path
        val rung = HlsLadder.rung(asked) ?: return path
        val quick = quickStart(capMbps, rung.hdr)
        // Only raises: if the path already asks for a rung at or above the quick start, it is
        // returned as is.
        if (quick <= asked) return path
        return path.replaceRange(m.range, m.groupValues[1] + "start=" + quick)
    }

    /**
     * Packs four decimal parts big-endian into a Long, so parts 1, 2, 3, 4 give 0x01020304. A
     * wrong part count, a non-number, an octet over 255 or a part longer than three characters
     * gives null.
     */
    private fun v4(ip: String): Long? {
        val p = ip.split('.')
        if (p.size != 4) return null
        var n = 0L
        for (s in p) {
            val o = s.toIntOrNull() ?: return null
            if (o !in 0..255 || s.length !in 1..3) return null
            n = (n shl 8) or o.toLong()
        }
        return n
    }
}

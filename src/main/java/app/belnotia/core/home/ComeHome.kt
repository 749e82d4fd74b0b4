/*
 * Holds stateless decisions for returning to the home address: which address to probe while the
 * list is read away, whether an answer allows the switch, and how a play position is printed as a
 * clock.
 */
package app.belnotia.core.home

/**
 * Coming home: the rules for asking the home address while the list is read
 * away, and for switching to it once it answers.
 */
object ComeHome {

    /** How long the player must have been still before that counts as still. */
    const val SETTLE_MS = 1_000L

    /** How long to wait for the home address to answer. */
    const val ASK_MS = 1_500

    /**
     * The address to ask, or null when there is nothing to ask: only while the
     * list is read away, and then whatever [PcState.homeAddress] picks.
     */
    fun askAt(
        readAway: Boolean,
        listAddress: String?,
        lan: PcState.Lan?,
        own: List<String>,
    ): String? {
        if (!readAway) return null
        return PcState.homeAddress(listAddress, lan, own)
    }

    /**
     * Switch home only when it answered for the same film, the list is still
     * away, and no recovery is under way.
     */
    fun switches(
        answered: Boolean,
        sameFilm: Boolean,
        stillAway: Boolean,
        recovering: Boolean,
    ): Boolean = answered && sameFilm && stillAway && !recovering

    /** `0:42` or `1:07:03`. */
    fun clock(ms: Long): String {
        fun two(n: Int): String = if (n < 10) "0$n" else n.toString()

        // Negative times show as 0:00. 4,023,000 ms gives s = 4023, so h = 1, m = 7 and sec = 3,
        // printed as 1:07:03. Under an hour the minutes stay unpadded, as in 0:42.
        val s = (ms.coerceAtLeast(0) / 1_000).toInt()
        val h = s / 3600
        val m = s / 60 % 60
        val sec = s % 60
        return if (h > 0) "$h:${two(m)}:${two(sec)}" else "$m:${two(sec)}"
    }
}

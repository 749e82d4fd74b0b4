package app.belnotia.home

/**
 * Decides when the casting-stopped notice falls due. Kept pure so the rule can be tested
 * on its own.
 */
object StoppedNotice {

    /** How long after the last answer before the notice may be told, in ms. */
    const val SILENCE = 10_000L

    /** How long after `since` before the notice is due without a sender seen, in ms. */
    const val AFTER_START = 300_000L

    /**
     * `seen` is whether a sender was reported since sync began. `since` is the moment sync
     * began, `lastAnswer` the moment an answer last arrived, `now` the current time, all in ms.
     * `told` is whether the notice was already shown, `busy` whether another notice is standing.
     */
    fun due(seen: Boolean, since: Long, lastAnswer: Long, now: Long, told: Boolean, busy: Boolean): Boolean {
        // Already told, or another notice is standing.
        if (told || busy) return false
        // An answer arrived recently; wait.
        if (now - lastAnswer < SILENCE) return false
        // Due once a sender was seen, or once enough time has passed since sync began.
        return seen || now - since >= AFTER_START
    }
}

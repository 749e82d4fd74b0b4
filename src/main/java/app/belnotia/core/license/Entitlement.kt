package app.belnotia.core.license

/** What the app believes is true right now. */
sealed interface Entitlement {
    /** Inside the trial. */
    data class Trial(val daysLeft: Int, val endsAtMs: Long) : Entitlement

    /** A valid licence receipt is in hand.
     *  [stale] marks a licence whose last observed state may be out of date. */
    data class Licensed(
        val claims: LicenseClaims,
        val renewSoon: Boolean,
        val stale: Boolean = false,
    ) : Entitlement

    /** Trial is over.
     *  [licenceEnded]: what ended was a licence rather than the trial itself. */
    data class TrialEnded(val endedAtMs: Long, val licenceEnded: Boolean = false) : Entitlement
}

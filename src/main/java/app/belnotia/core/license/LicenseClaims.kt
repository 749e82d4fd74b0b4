/*
 * Holds the fields decoded from a verified licence token, times in milliseconds, with a flag
 * derived from the plan.
 */
package app.belnotia.core.license

/**
 * The signed licence facts.
 */
data class LicenseClaims(
    val account: String,
    val accountLabel: String,
    val device: String,       // this pairing
    val seats: Int,           // devices licensed
    val plan: String,         // "annual" | "lifetime"
    val paidUntilMs: Long,    // paid until this instant
    val issuedAtMs: Long,
    val expiresAtMs: Long,
) {
    companion object {
        const val PLAN_LIFETIME = "lifetime"
        const val PLAN_ANNUAL = "annual"
    }
    /**
     * True only for the exact string "annual"; any other plan reads false.
     */
    val annual: Boolean get() = plan == PLAN_ANNUAL
}

/*
 * Turns the clock, the stored trial start, the last clock reading seen and an optional signed
 * token into an Entitlement. evaluate pins time to at least lastSeenMs, prefers a verified licence
 * for this device, and otherwise falls back to the 14-day trial window.
 */
package app.belnotia.core.license

/**
 * The entitlement state machine, as a PURE FUNCTION of clock + stored facts +
 * public key. No Android, no network.
 */
object LicensePolicy {
    const val TRIAL_DAYS = 14
    const val SEATS = 3

    const val DAY_MS = 86_400_000L
    const val RENEW_BEFORE_MS = 21L * DAY_MS
    const val CLOCK_SLACK_MS = DAY_MS
    const val STALE_GRACE_MS = 30L * DAY_MS

    /**
     * A trial anchor stored before this date (e.g. epoch 0) is healed to the
     * current time, once a real clock is observable. The app cannot run before
     * this date.
     */
    const val APP_EPOCH_MS = 1_767_225_600_000L // 2026-01-01T00:00:00Z
    /**
     * Only starts from 1 up to just before APP_EPOCH_MS are replaced, and only once nowMs has
     * reached it; zero and negative starts pass through unchanged.
     */
    fun healedStart(startMs: Long, nowMs: Long): Long =
        if (startMs in 1 until APP_EPOCH_MS && nowMs >= APP_EPOCH_MS) nowMs else startMs

    /**
     * @param token the stored signed licence, if any
     * @param deviceId THIS pairing — a licence only ever counts for the machine it
     *        was issued to
     * @param verify the licence-key verifier `(payload, signature) -> ok`
     */
    fun evaluate(
        nowMs: Long,
        trialStartMs: Long,
        lastSeenMs: Long,
        token: String?,
        deviceId: String,
        verify: (ByteArray, ByteArray) -> Boolean,
        licenceEnded: Boolean = false,
    ): Entitlement {
        // A clock standing more than the slack BEHIND the last one we saw is
        // judged against that later reading.
        val now = when {
            nowMs + CLOCK_SLACK_MS < lastSeenMs -> lastSeenMs
            else -> maxOf(nowMs, lastSeenMs)
        }

        // A token that fails to parse, fails verification or names another device gives null, so
        // evaluate drops to the trial branch.
        val claims = token?.let { LicenseToken.verified(it, verify) }
            ?.takeIf { it.device == deviceId }

        // A licence stays usable for 30 days past expiry: 5 days after expiresAtMs it is Licensed
        // but stale, while after 31 days it falls through to the trial logic.
        if (claims != null && now < claims.expiresAtMs + STALE_GRACE_MS) {
            return if (now < claims.expiresAtMs) {
                Entitlement.Licensed(
                    claims = claims,
                    renewSoon = claims.expiresAtMs - now < RENEW_BEFORE_MS,
                )
            } else {
                Entitlement.Licensed(claims = claims, renewSoon = true, stale = true)
            }
        }

        val trialEnd = trialStartMs + TRIAL_DAYS * DAY_MS
        return if (now < trialEnd) {
            // Days left round up, so 1 ms left gives 1 and a fresh trial gives 14.
            Entitlement.Trial(
                daysLeft = ((trialEnd - now + DAY_MS - 1) / DAY_MS).toInt(),
                endsAtMs = trialEnd,
            )
        } else {
            // An ended or no-longer-valid licence counts as having had one.
            Entitlement.TrialEnded(endedAtMs = trialEnd, licenceEnded = licenceEnded || claims != null)
        }
    }
}

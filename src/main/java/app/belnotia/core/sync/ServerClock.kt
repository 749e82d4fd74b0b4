/*
 * Decides between two conflicting progress entries by their `at` stamps, which are device
 * wall-clock ms. A stamp more than the clock slack ahead of the server's now is not trusted and
 * counts as the server's now, as TrialRecord.healSeen heals a clock; a server time of 0 means no
 * reading, so the stamps compare as they are.
 */
package app.belnotia.core.sync

import app.belnotia.core.license.LicensePolicy

/** The server clock as the judge of two progress stamps. */
object ServerClock {
    /**
     * True when the local entry stays: the remote one wins only when its stamp is newer, so an
     * equal stamp keeps the local one. For example, with the server at 10 days, a remote stamp
     * at 13 days snaps back to 10 days and loses to a local one at 10 days.
     */
    fun keepsLocal(localAt: Double, remoteAt: Double, serverNow: Long): Boolean =
        healed(remoteAt, serverNow) <= healed(localAt, serverNow)

    /** A stamp beyond the server's now plus the slack becomes the server's now. */
    private fun healed(at: Double, serverNow: Long): Double =
        if (serverNow > 0 && at > serverNow.toDouble() + LicensePolicy.CLOCK_SLACK_MS) serverNow.toDouble() else at
}

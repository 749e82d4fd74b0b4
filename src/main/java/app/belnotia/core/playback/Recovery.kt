/*
 * Turns a playback failure into the next step. It weighs the failure kind, the current attempt,
 * version and round, and the time since the last picture. next holds no state: the caller keeps
 * attempt, version index and round, and passes back the values from the returned Step. order gives
 * the trying order, delayMs and patienceMs set the timing, and hopeless and checksHome mark
 * failures that end retrying early.
 */
package app.belnotia.core.playback

/**
 * Decides how playback recovers from a failure: retry the same version,
 * switch to another version, or give up.
 */
object Recovery {
    /** How long after the last picture a live stream keeps being recovered. */
    const val LIVE_PATIENCE_MS = 25_000L
    const val VOD_PATIENCE_MS = 15_000L

    /** Attempts the first version gets in round 0. */
    const val FIRST_VERSION_ATTEMPTS = 3

    const val HEALTHY_RESET_MS = 30_000L
    const val SWITCH_DELAY_MS = 500L

    // Retry delay grows with the time since the last picture, within these bounds.
    private const val MIN_DELAY_MS = 500L
    private const val MAX_DELAY_MS = 4_000L

    // Lower bound of the delay after a refused connection.
    private const val REFUSED_DELAY_MS = 2_000L

    const val HOME_CHECK_MS = 2_000L
    const val HOME_STALL_LOOK_MS = 4_000L

    /** Whether a stall is over: the home is closed, or silent while surely at home. */
    fun stallEnds(look: HomeCheck, surelyHome: Boolean): Boolean =
        look == HomeCheck.CLOSED || look == HomeCheck.SILENT && surelyHome

    /**
     * Version indices in trying order: usable versions first, then the
     * [homeOnly] ones while [away], and versions that are [off] last.
     * Within a group the original order is kept.
     */
    fun order(
        versions: Int,
        homeOnly: (Int) -> Boolean,
        off: (Int) -> Boolean,
        away: Boolean,
    ): List<Int> = (0 until versions).sortedBy {
        // sortedBy is stable, so equal ranks keep ascending order: with three versions and index 0
        // off, the result is 1, 2, 0.
        when {
            off(it) -> 2
            away && homeOnly(it) -> 1
            else -> 0
        }
    }

    /** Failures that are given up on at once when the home is known to be off. */
    fun checksHome(kind: FailureKind): Boolean = when (kind) {
        FailureKind.UNREACHABLE,
        FailureKind.TIMEOUT,
        FailureKind.UNKNOWN,
        FailureKind.UNSTABLE,
        FailureKind.DAMAGED,
        -> true
        else -> false
    }

    fun patienceMs(live: Boolean): Long = if (live) LIVE_PATIENCE_MS else VOD_PATIENCE_MS

    fun delayMs(kind: FailureKind, sincePictureMs: Long): Long {
        // A third of the time since the last picture, clamped: 900 ms gives 500, 6000 gives 2000,
        // 20000 gives 4000.
        val delay = (sincePictureMs / 3).coerceIn(MIN_DELAY_MS, MAX_DELAY_MS)
        // A refused connection after 900 ms gets 2000 instead of 500.
        return if (kind == FailureKind.REFUSED) maxOf(delay, REFUSED_DELAY_MS) else delay
    }

    /**
     * NOT_FOUND is hopeless only when not live; a live NOT_FOUND falls through to the timed
     * retries.
     */
    fun hopeless(kind: FailureKind, live: Boolean): Boolean = kind == FailureKind.UNSUPPORTED ||
        kind == FailureKind.DRM ||
        kind == FailureKind.NOT_FOUND && !live

    /**
     * The next recovery step. In [round] 0 the first version gets
     * [FIRST_VERSION_ATTEMPTS] retries and the others none; later rounds
     * retry each version once. A single version is retried for as long
     * as there is patience. Versions for which [skip] holds are passed over.
     */
    fun next(
        kind: FailureKind,
        attempt: Int,
        versionIndex: Int,
        versions: Int,
        round: Int,
        sincePictureMs: Long,
        live: Boolean,
        home: HomeCheck = HomeCheck.NOT_ASKED,
        skip: (Int) -> Boolean = { false },
    ): Step {
        val delay = delayMs(kind, sincePictureMs)
        // The retry must start before patience runs out: live, 22000 ms since the picture plus a
        // 4000 ms delay is 26000, which is not under 25000.
        val inTime = sincePictureMs + delay < patienceMs(live)
        // The very first failure skips the patience check below.
        val firstTry = attempt == 0 && round == 0 && versionIndex == 0
        // Only versions after the current one count as alternates; null means the list is used up.
        val alternate = (versionIndex + 1 until versions).firstOrNull { !skip(it) }
        // Moving on only switches within the first round; otherwise it gives up.
        val moveOn = {
            when {
                round == 0 && alternate != null ->
                    Step.Switch(alternate, SWITCH_DELAY_MS, 0)
                else -> Step.GiveUp
            }
        }
        // Without internet no other version would do better: retry while there is patience.
        if (kind == FailureKind.NO_INTERNET) return if (inTime) Step.Retry(attempt + 1, delay) else Step.GiveUp
        // The home checks come before hopeless, so an away or off home never gets the transport
        // retry.
        if (home.away) {
            return moveOn()
        }
        if (home.off && checksHome(kind)) {
            return moveOn()
        }
        if (hopeless(kind, live)) {
            // A live stream that looks unsupported gets one retry through the other transport.
            if (live && kind == FailureKind.UNSUPPORTED &&
                attempt == 0 && round == 0
            ) return Step.Retry(1, SWITCH_DELAY_MS, otherTransport = true)
            return moveOn()
        }
        if (!inTime && !firstTry) return moveOn()
        // With three versions, version 0 retries at attempts 0 to 2 in round 0, then 1 and 2 get
        // none; the lap starts round 1 at version 0, with one retry each. A single version ends
        // only on patience.
        val budget = if (versions == 1) Int.MAX_VALUE else when {
            round == 0 -> if (versionIndex == 0) FIRST_VERSION_ATTEMPTS else 0
            else -> 1
        }
        if (attempt < budget) {
            // Live streams try the other transport on every third attempt.
            val swap = live && (attempt + 1) % 3 == 2
            return Step.Retry(attempt + 1, delay, otherTransport = swap)
        }
        // A switch within a round waits SWITCH_DELAY_MS; the lap below waits the computed delay.
        if (alternate != null) return Step.Switch(alternate, SWITCH_DELAY_MS, round)
        // End of the list: start the next round from the first usable version.
        val lap = (0 until versions).firstOrNull { !skip(it) }
        if (lap != null) return Step.Switch(lap, delay, round + 1)
        return Step.GiveUp
    }

    /**
     * Retry.n is the next attempt number; Switch.round is the round to continue in.
     */
    sealed interface Step {
        /** Try the same version again, optionally through the other transport. */
        data class Retry(
            val n: Int,
            val delayMs: Long,
            val otherTransport: Boolean = false,
        ) : Step

        /** Play another version; [round] counts the passes over the versions. */
        data class Switch(
            val index: Int,
            val delayMs: Long,
            val round: Int = 0,
        ) : Step

        /** Stop recovering. */
        data object GiveUp : Step
    }
}

package app.belnotia.core.playback

import app.belnotia.core.playback.Recovery.Step
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class RecoveryTest {
    @Test
    fun diagnosisRanksStatusOverNetworkOverStream() {
        fun d(e: FailureEvidence) = Failures.diagnose(e)
        assertEquals(Diagnosis(FailureKind.REFUSED, Certainty.CONFIRMED), d(FailureEvidence(httpStatus = 403, networkError = true)))
        assertEquals(Diagnosis(FailureKind.NO_INTERNET, Certainty.CONFIRMED), d(FailureEvidence(online = false, timedOut = true)))
        assertEquals(Diagnosis(FailureKind.TIMEOUT, Certainty.INFERRED), d(FailureEvidence(timedOut = true, networkError = true)))
        assertEquals(Diagnosis(FailureKind.UNREACHABLE, Certainty.CONFIRMED), d(FailureEvidence(networkError = true, online = true)))
        assertEquals(Diagnosis(FailureKind.UNREACHABLE, Certainty.INFERRED), d(FailureEvidence(networkError = true)))
        assertEquals(FailureKind.NOT_FOUND, d(FailureEvidence(httpStatus = 200, notVideo = true, undecodable = true)).kind)
        assertEquals(FailureKind.UNSUPPORTED, d(FailureEvidence(httpStatus = 206, undecodable = true)).kind)
        assertEquals(FailureKind.UNSTABLE, d(FailureEvidence(httpStatus = 200)).kind)
        // Nothing observed, or a status that says nothing: no invented reason.
        assertEquals(Diagnosis(FailureKind.UNKNOWN, Certainty.UNKNOWN), d(FailureEvidence()))
        assertFalse(Failures.retryable(FailureKind.DRM))
    }

    private fun next(
        kind: FailureKind = FailureKind.SERVER, attempt: Int = 0, version: Int = 0, versions: Int = 3,
        round: Int = 0, since: Long = 900, live: Boolean = false, home: HomeCheck = HomeCheck.NOT_ASKED,
        skip: (Int) -> Boolean = { false },
    ) = Recovery.next(kind, attempt, version, versions, round, since, live, home, skip)

    @Test
    fun firstVersionRetriesThenSwitchesThenLapsThenGivesUp() {
        assertEquals(Step.Retry(1, 500), next())
        // Budget of the first version spent: the next usable version, skipping the one marked.
        assertEquals(Step.Switch(2, Recovery.SWITCH_DELAY_MS, 0), next(attempt = 3, skip = { it == 1 }))
        // The others get no retry in round 0; the end of the list starts round 1 at the first usable one.
        assertEquals(Step.Switch(0, 500, 1), next(version = 2))
        assertEquals(Step.Retry(1, 500), next(version = 1, round = 1))
        // Out of patience after the first failure: a later round has nowhere to move.
        assertEquals(Step.GiveUp, next(attempt = 1, round = 1, since = 15_000))
        assertEquals(Step.Switch(1, Recovery.SWITCH_DELAY_MS, 0), next(attempt = 1, since = 15_000))
        // A single version goes on while there is patience.
        assertEquals(Step.Retry(51, 500), next(attempt = 50, versions = 1))
    }

    @Test
    fun kindAndHomeShortenRecovery() {
        assertEquals(Step.Switch(1, Recovery.SWITCH_DELAY_MS, 0), next(kind = FailureKind.NOT_FOUND))
        assertEquals(Step.Retry(1, 500), next(kind = FailureKind.NOT_FOUND, live = true))
        assertEquals(Step.Retry(1, Recovery.SWITCH_DELAY_MS, otherTransport = true), next(kind = FailureKind.UNSUPPORTED, live = true))
        assertEquals(Step.Retry(2, 500, otherTransport = true), next(attempt = 1, live = true))
        assertEquals(Step.Retry(1, 2000), next(kind = FailureKind.REFUSED))
        // Live patience: 22 s since the picture plus a 4 s delay misses 25 s.
        assertEquals(Step.Switch(1, Recovery.SWITCH_DELAY_MS, 0), next(attempt = 1, since = 22_000, live = true))
        assertEquals(Step.GiveUp, next(kind = FailureKind.NO_INTERNET, since = 20_000))
        assertEquals(Step.Switch(1, Recovery.SWITCH_DELAY_MS, 0), next(home = HomeCheck.NO_ROUTE))
        assertEquals(Step.GiveUp, next(kind = FailureKind.TIMEOUT, version = 2, home = HomeCheck.CLOSED))
        assertEquals(listOf(1, 2, 0), Recovery.order(3, homeOnly = { it == 1 }, off = { it == 0 }, away = false))
        assertEquals(listOf(2, 1, 0), Recovery.order(3, homeOnly = { it == 1 }, off = { it == 0 }, away = true))
        assertTrue(Recovery.stallEnds(HomeCheck.CLOSED, surelyHome = false))
        assertTrue(Recovery.stallEnds(HomeCheck.SILENT, surelyHome = true))
    }
}

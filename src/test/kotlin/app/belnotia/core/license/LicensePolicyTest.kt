/*
 * Checks the licence code along its refusing and trial paths. LicensePolicy.evaluate turns a clock
 * reading, trial start, last reading seen and optional token into an Entitlement, and LicenseToken
 * splits, verifies and decodes a token before any claim is used. Every verifier given here returns
 * false or throws, so no paid entitlement is reached. The later tests cover the trial record
 * healed against a server clock, the server-down and renewal-wording rules, and the conversion of
 * a 64-byte raw signature to DER.
 */
package app.belnotia.core.license

import app.belnotia.core.license.LicensePolicy.APP_EPOCH_MS
import app.belnotia.core.license.LicensePolicy.DAY_MS
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

/** Only the refusing and trial paths: no key, no verifier that accepts. */
class LicensePolicyTest {
    // Trial start ten days after APP_EPOCH_MS; each reading below is an offset in whole days from
    // it.
    private val start = APP_EPOCH_MS + 10 * DAY_MS
    // Verifier stub that rejects every payload and signature pair, so a token can never lift the
    // trial in these tests.
    private val refuse = { _: ByteArray, _: ByteArray -> false }
    // The device "tv-1" is the same one passed to evaluate; these claims must come back unchanged
    // when LicenseToken.claims decodes the payload.
    private val claims = LicenseClaims("acc", "Ana", "tv-1", 3, LicenseClaims.PLAN_ANNUAL, 5_000_000_000_000, 1_800_000_000_000, 1_900_000_000_000)
    // Well-formed token with a 64-byte constant signature: its shape passes every check, so only
    // the verifier decides.
    private val token = LicenseToken.encode(LicenseToken.payload(claims), ByteArray(64) { 7 })

    @Test
    fun trialCountsDaysAndEnds() {
        // Fixes the device and the refusing verifier, so only the clock, last reading, token and
        // ended flag vary between calls.
        fun eval(now: Long, lastSeen: Long = 0, token: String? = null, ended: Boolean = false) =
            LicensePolicy.evaluate(now, start, lastSeen, token, "tv-1", refuse, ended)
        assertEquals(Entitlement.Trial(14, start + 14 * DAY_MS), eval(start))
        // Exactly at start + 14 days the trial is over, so the end bound is exclusive.
        assertEquals(Entitlement.TrialEnded(start + 14 * DAY_MS), eval(start + 14 * DAY_MS))
        // With ended set, TrialEnded carries licenceEnded = true and keeps the same end time six
        // days past it.
        assertEquals(Entitlement.TrialEnded(start + 14 * DAY_MS, licenceEnded = true), eval(start + 20 * DAY_MS, ended = true))
        // A clock turned back is judged by the last reading seen.
        assertTrue(eval(start + DAY_MS, lastSeen = start + 30 * DAY_MS) is Entitlement.TrialEnded)
        // A well-formed token whose signature does not verify leaves the trial in force.
        assertEquals(Entitlement.Trial(14, start + 14 * DAY_MS), eval(start, token = token))
        // A start of 1,000 ms, below the epoch, is replaced by the second argument, while a start
        // of zero is returned as zero.
        assertEquals(APP_EPOCH_MS + 5, LicensePolicy.healedStart(1_000, APP_EPOCH_MS + 5))
        assertEquals(0, LicensePolicy.healedStart(0, APP_EPOCH_MS + 5))
    }

    @Test
    fun tokenRefusedUnlessWellFormedAndVerified() {
        // Counts how many times a verifier is reached.
        var asked = 0
        val counting = { _: ByteArray, _: ByteArray -> asked++; false }
        assertNull(LicenseToken.verified(token, counting))
        assertEquals(1, asked)
        // A verifier that throws gives null instead of passing the error on.
        assertNull(LicenseToken.verified(token) { _, _ -> error("verifier crashed") })
        // Short signatures and malformed tokens never reach the verifier.
        assertNull(LicenseToken.verified(LicenseToken.encode(LicenseToken.payload(claims), ByteArray(63)), counting))
        // Three parts, an empty payload, an empty signature, no dot, and characters the decoder
        // cannot read are all refused.
        for (bad in listOf("a.b.c", ".AAAA", "AAAA.", "no-dot", "!!.??")) assertNull(LicenseToken.verified(bad, counting))
        // Still 1: none of the malformed tokens or the 63-byte signature was handed to the
        // verifier.
        assertEquals(1, asked)
        // The signed bytes round-trip through the token; seconds become milliseconds.
        val (payload, sig) = LicenseToken.parts(token)!!
        assertEquals(claims, LicenseToken.claims(payload))
        // Each payload is refused: prefix vela2, 0 in the fifth field, equal eighth and ninth
        // fields (2|2), or ten fields instead of nine.
        for (bad in listOf("vela2|a||d|1|annual|1|1|2", "vela1|a||d|0|annual|1|1|2", "vela1|a||d|1|annual|1|2|2", "vela1|a|x|y|d|1|annual|1|1|2"))
            assertNull(LicenseToken.claims(bad.encodeToByteArray()), bad)
    }

    @Test
    fun trialRecordHealsAgainstServerClock() {
        // Keys come out in the order device, platform, start, since the whole string is compared.
        assertEquals("""{"device":"d","platform":"webos","start":5}""", TrialRecord.request("d", "webos", 5))
        val now = APP_EPOCH_MS + 100 * DAY_MS
        // A last reading three days ahead of the server time is pulled back to it.
        assertEquals(now, TrialRecord.healSeen(now + 3 * DAY_MS, now))
        // Half a day ahead is kept as it is.
        assertEquals(now + DAY_MS / 2, TrialRecord.healSeen(now + DAY_MS / 2, now))
        val local = TrialRecord.Local(startMs = now - DAY_MS, lastSeenMs = now + 5 * DAY_MS)
        // An earlier server start, nine days back, replaces the local start, and the last reading
        // is healed to now.
        assertEquals(TrialRecord.Local(now - 9 * DAY_MS, now), TrialRecord.reconcile(local, now - 9 * DAY_MS, now))
        // A server start of 1,000 ms, below the epoch, is ignored; only the last reading is
        // healed.
        assertEquals(TrialRecord.Local(now - DAY_MS, now), TrialRecord.reconcile(local, 1_000, now))
        // A server start after now leaves the whole record untouched, even its last reading five
        // days ahead.
        assertEquals(local, TrialRecord.reconcile(local, now + 1, now))
        assertTrue(TrialRecord.stableAndroidId("a1b2c3d4e5"))
        // This id and the all-zero one below are refused.
        assertFalse(TrialRecord.stableAndroidId("9774D56D682E549C"))
        assertFalse(TrialRecord.stableAndroidId("00000000"))
    }

    @Test
    fun accountServerDownAndRenewalWording() {
        // A 502 with no body, or a 500 with plain text, counts as the server being down.
        assertTrue(AccountServer.down(502, null))
        assertTrue(AccountServer.down(500, "Internal"))
        // A 500 whose body is a JSON error object, even inside spaces, is an answer from a working
        // server.
        assertFalse(AccountServer.down(500, " {\"error\":\"x\"} "))
        assertFalse(AccountServer.down(401, null))
        val w = AccountWording
        // The source is read without regard to case, so "Play" and "play" are the same source; the
        // channel alone then changes the wording.
        assertEquals(AccountWording.Renewal.GOOGLE_PLAY, w.renewal(w.channel(null), w.source("Play")))
        assertEquals(AccountWording.Renewal.WHERE_BOUGHT, w.renewal(w.channel("webos"), w.source("play")))
        assertEquals(AccountWording.Renewal.BELNOTIA_WEB, w.renewal(w.channel("lg"), w.source("stripe")))
        assertEquals(AccountWording.Renewal.PLAY_OR_WEB, w.renewal(w.channel("web"), w.source("gift")))
    }

    @Test
    fun rawSignatureBecomesMinimalDer() {
        // r starts with 0x80, so its high bit is set; s is zero except its last byte, 5.
        val raw = ByteArray(64).also { it[0] = 0x80.toByte(); it[63] = 5 }
        val der = EcdsaSignature.rawToDer(raw)
        // r keeps its 32 bytes behind a 0x00 sign byte; s shrinks to its single non-zero byte.
        assertArrayEquals(byteArrayOf(0x30, 38, 0x02, 33, 0), der.copyOfRange(0, 5))
        assertArrayEquals(byteArrayOf(0x02, 1, 5), der.copyOfRange(der.size - 3, der.size))
        // 40 = 2 header bytes + 2 + 33 for r + 2 + 1 for s; the length 38 in the header is 40
        // minus those 2 header bytes.
        assertEquals(40, der.size)
    }
}

/*
 * Checks the pure helpers of the RTC wire format without any network. These cover the one-line
 * request and head encodings and their parsers, and the path rules for what may be tunnelled,
 * posted or treated as quick. They also cover DTLS fingerprint extraction from SDP, the signed
 * proof message and its verification, and the throughput meter that counts only time inside open
 * requests.
 */
package app.belnotia.core.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature

class RtcWireTest {
    @Test
    fun requestAndHeadLinesRoundTrip() {
        val g = RtcWire.Get(7, 100, null, "/belnotia/v1/file/r/a b.mkv?t=x")
        // A request line is G, the id, from, to and the path, with - standing for an absent bound.
        // The path is the last field, so it keeps its spaces and still round-trips through
        // parseGet.
        assertEquals("G 7 100 - /belnotia/v1/file/r/a b.mkv?t=x", g.line())
        assertEquals(g, RtcWire.parseGet(g.line()))
        assertEquals("bytes=100-", g.range())
        assertNull(RtcWire.Get(1, null, null, "/p").range())
        // A to bound with no from gives a suffix range, here the last 5 bytes.
        assertEquals("bytes=-5", RtcWire.Get(1, null, 5, "/p").range())
        // These lines are rejected: id 0, from after to, a negative from, a missing path and a
        // wrong verb letter.
        for (bad in listOf("G 0 - - /p", "G 1 5 4 /p", "G 1 -3 - /p", "G 1 - -", "X 1 - - /p")) assertNull(RtcWire.parseGet(bad), bad)
        val h = RtcWire.Head(7, 206, 10, 1000, "video/x matroska")
        // The content type is the last field, and its space is written as + so the head line
        // splits cleanly on spaces.
        assertEquals("H 7 206 10 1000 video/x+matroska", h.line())
        assertEquals(h, RtcWire.parseHead(h.line()))
        assertEquals(RtcWire.Head(1, 404, null, null, null), RtcWire.parseHead("H 1 404 - - -"))
        assertNull(RtcWire.parseHead("H 1 200 x - -"))
        // idOf reads the first four bytes as a big-endian integer and ignores the fifth.
        assertEquals(0x01020304, RtcWire.idOf(byteArrayOf(1, 2, 3, 4, 9)))
    }

    @Test
    fun pathPolicy() {
        assertTrue(RtcWire.tunnelled("/belnotia/v1/file/r/a.mkv?t=1"))
        assertTrue(RtcWire.tunnelled("/belnotia/v1/pc/power?do=off"))
        for (bad in listOf("/belnotia/v1/pair", "/belnotia/v1/file/../x", "/belnotia/v1/file/a b", "/other/info", "/belnotia/v1/file/a\\b"))
            assertFalse(RtcWire.tunnelled(bad), bad)
        assertTrue(RtcWire.post("/belnotia/v1/pc/power?do=sleep"))
        assertFalse(RtcWire.post("/belnotia/v1/pc"))
        assertTrue(RtcWire.quick("/belnotia/v1/hls/r/a/index.m3u8?t=1"))
        assertFalse(RtcWire.quick("/belnotia/v1/hls/r/a/3.ts"))
        assertTrue(RtcWire.quick("/belnotia/v1/file/r/a.SRT"))
        assertFalse(RtcWire.quick("/belnotia/v1/file/r/a.mkv"))
        // A requested pace of 99 is not honoured and yields PACE_MBPS, while 13 is kept as given.
        assertEquals(RtcWire.PACE_MBPS, RtcWire.paceFor("/belnotia/v1/file/r/a.mkv?pace=99"))
        assertEquals(13, RtcWire.paceFor("/belnotia/v1/file/r/a.mkv?pace=13"))
        assertEquals(2, RtcWire.stun().size)
    }

    @Test
    fun proofOverTheFingerprints() {
        // This is 32 colon-separated bytes, the length of a SHA-256 digest.
        val fp = "AB:".repeat(31) + "AB"
        val sdp = "v=0\r\na=fingerprint:sha-1 00\r\na=fingerprint:SHA-256 $fp\r\n"
        // Only the SHA-256 line counts, matched without regard to case. It comes back as lowercase
        // hex with no colons. The sha-1 line and a two-byte value are ignored.
        assertEquals("ab".repeat(32), RtcWire.dtlsFingerprint(sdp))
        assertNull(RtcWire.dtlsFingerprint("a=fingerprint:sha-256 12:34"))
        val message = RtcWire.proofMessage("NONCE", "o", "a")
        // The message is a version tag, the nonce lowercased, and the two remaining parts, all
        // joined by newlines.
        assertEquals("belnotia-rtc/1\nnonce\no\na", message)

        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val spki = keys.public.encoded
        // The certificate here is just bytes wrapped around the SPKI. The pin is the SHA-256 of
        // the whole certificate in uppercase colon hex.
        val cert = byteArrayOf(0x30, 1, 2) + spki + byteArrayOf(9)
        val pin = MessageDigest.getInstance("SHA-256").digest(cert).joinToString(":") { "%02X".format(it) }
        // The P1363 format gives the raw 64-byte r and s pair for a P-256 key, so a signature
        // truncated to 63 bytes cannot verify.
        val sig = Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initSign(keys.private); update(message.encodeToByteArray()); sign()
        }
        assertTrue(RtcProof.verify(pin, cert, spki, sig, message))
        // Each single change must fail verification: the message, the certificate no longer
        // matching its pin, and the signature length.
        assertFalse(RtcProof.verify(pin, cert, spki, sig, message + "x"))
        assertFalse(RtcProof.verify(pin, cert + 0, spki, sig, message))
        assertFalse(RtcProof.verify(pin, cert, spki, sig.copyOf(63), message))
    }

    @Test
    fun channelMeterCountsOnlyOpenRequests() {
        val m = ChannelMeter()
        m.data(1_000_000, 0)
        // Data arriving before any head is not counted, so there is no rate yet.
        assertNull(m.mbps())
        m.head(1_000)
        m.data(500_000, 1_500)
        m.end(2_000)
        // Idle time between requests does not count.
        m.head(10_000)
        m.data(500_000, 11_000)
        m.end(11_000)
        // Two open spans of 1,000 ms each carry 1,000,000 bytes. That is 8,000,000 bits over 2,000
        // ms, divided by 1,000, giving 4 Mbps.
        assertEquals(1_000_000 * 8 / 2_000.0 / 1_000, m.mbps()!!, 1e-9)
        m.reset()
        assertNull(m.mbps())
    }
}

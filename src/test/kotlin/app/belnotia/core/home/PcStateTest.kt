/*
 * Tests PcState. It covers the status JSON round trip and defensive parsing, the power request
 * path, and the mapping from HTTP status to outcome. It also covers away-slot checks and
 * Wake-on-LAN targets, home addresses and the magic packet.
 */
package app.belnotia.core.home

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PcStateTest {
    /**
     * This is the device's own address with prefix length, used to decide whether the PC's LAN is
     * local.
     */
    private val own = listOf("192.168.1.7/24")

    @Test
    fun statusJsonIsParsedBack() {
        val s = PcState.Status("srv1", "PC", "1.2", 3600, null, listOf("Salón"), 1, 0,
            listOf(PcState.Disk("C:", "Sistema", 10, 100)), PcState.Lan("00:11:22:33:44:55", "192.168.1.5", "192.168.1.255", true),
            listOf(PcState.Action.SLEEP, PcState.Action.OFF), control = false)
        assertEquals(s, PcState.parse(PcState.json(s)))
        // Untrusted fields are dropped, capped or defaulted.
        val p = PcState.parse("""{"id":"ABC","disks":[{"total":0,"free":1},{"drive":"D:","total":5,"free":9},3],""" +
            """"actions":["sleep","reboot","sleep"],"lan":{"mac":"ff:ff:ff:ff:ff:ff","ip":"300.1.1.1"},"playing":[1,"x"]}""")!!
        assertEquals("abc", p.id)
        assertEquals(listOf(PcState.Disk("D:", "", 5, 5)), p.disks)
        assertEquals(listOf(PcState.Action.SLEEP), p.actions)
        assertNull(p.lan)
        assertEquals(listOf("x"), p.playing)
        assertTrue(p.control)
        // No id gives null, and so does a top-level array.
        assertNull(PcState.parse("""{"name":"x"}"""))
        assertNull(PcState.parse("[]"))
    }

    @Test
    fun powerRequestAndOutcome() {
        assertEquals("/belnotia/v1/pc/power?do=off&force=1", PcState.powerPath(PcState.Action.OFF, true))
        // 202 means Done. 409 means Busy with the listed TVs, or an empty list if the body is
        // unreadable. 403 and 501 get their own outcomes, and 400 is Failed.
        assertEquals(PcState.Outcome.Done, PcState.outcome(202, null))
        assertEquals(PcState.Outcome.Busy(listOf("Salón")), PcState.outcome(409, """{"error":"playing","tvs":["Salón"]}"""))
        assertEquals(PcState.Outcome.Busy(emptyList()), PcState.outcome(409, "nope"))
        assertEquals(PcState.Outcome.NotAllowed, PcState.outcome(403, null))
        assertEquals(PcState.Outcome.Unsupported, PcState.outcome(501, null))
        assertEquals(PcState.Outcome.Failed, PcState.outcome(400, """{"error":"do"}"""))
        // A non-integer max falls back to AWAY_MAX, and an error other than away_full gives null.
        assertEquals(2 to listOf("A"), PcState.awayFull(PcState.awayFullJson(2, listOf("A"))))
        assertEquals(PcState.AWAY_MAX to emptyList<String>(), PcState.awayFull("""{"error":"away_full","max":2.5}"""))
        assertNull(PcState.awayFull("""{"error":"playing"}"""))
        assertTrue(PcState.refuses(1, false))
        // With the same counts, the second argument alone decides admission.
        assertFalse(PcState.awayAdmits(3, false, 3))
        assertTrue(PcState.awayAdmits(3, true, 3))
    }

    @Test
    fun wakeTargetsAndMagicPacket() {
        // Dashes in the MAC are turned into colons by the encode and decode round trip.
        val lan = PcState.Lan.decode(PcState.Lan("00-11-22-33-44-55", "192.168.1.5", "192.168.1.255").encode())!!
        assertEquals("00:11:22:33:44:55", lan.mac)
        // Waking needs one of the own networks to contain the PC's IP. The /24 shares 192.168.1.x
        // with it, while the 10.x network does not.
        assertTrue(PcState.canWake(lan, own))
        assertFalse(PcState.canWake(lan, listOf("10.0.0.1/8")))
        // The limited broadcast always comes first, followed by the LAN broadcast when one is
        // known.
        assertEquals(listOf("255.255.255.255", "192.168.1.255"), PcState.wakeTargets(lan))
        assertEquals(listOf("255.255.255.255"), PcState.wakeTargets(null))
        // On the same network the host is swapped for the LAN IP and the port is kept. An IP
        // address is kept as given, and an address without a port gives null.
        assertEquals("192.168.1.5:47474", PcState.homeAddress("pc.example:47474", lan, own))
        assertEquals("192.168.1.9:1", PcState.homeAddress("192.168.1.9:1", null, own))
        assertNull(PcState.homeAddress("192.168.1.9", null, own))
        // The dotted three-group MAC form is accepted. The packet is 6 bytes of 0xff plus 16
        // copies of the MAC, which makes 102 bytes, so the last six bytes are the MAC.
        val packet = WakeOnLan.packet("0011.2233.4455")!!
        assertEquals(102, packet.size)
        assertArrayEquals(ByteArray(6) { -1 }, packet.copyOf(6))
        assertArrayEquals(byteArrayOf(0, 0x11, 0x22, 0x33, 0x44, 0x55), packet.copyOfRange(96, 102))
        // Group, broadcast, zero and malformed MACs name no single device.
        for (bad in listOf("01:00:5e:00:00:01", "ff:ff:ff:ff:ff:ff", "00:00:00:00:00:00", "00:11:22:33:44")) assertNull(WakeOnLan.packet(bad))
    }
}

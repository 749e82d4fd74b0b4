/*
 * Tests how playback judges a home server. HomeKnock classifies a knock by whether it answered and
 * whether any local address lies in the own networks, and derives a server key and a home-only
 * flag from a URL. VpnGateRule decides when playback waits for a VPN, and AwayFromHome turns
 * results from away into a HomeCheck.
 */
package app.belnotia.core.playback

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class HomeKnockTest {
    // Own networks, given once as a prefix length and once as a dotted mask.
    private val own = listOf("192.168.1.0/24", "10.0.0.0/255.0.0.0")

    @Test
    fun knockTellsClosedFromSilent() {
        // An answer wins; without one, any local address inside an own network gives CLOSED and
        // none gives SILENT.
        assertEquals(HomeCheck.ANSWERED, HomeKnock.outcome(true, listOf("192.168.1.20"), own))
        assertEquals(HomeCheck.CLOSED, HomeKnock.outcome(false, listOf("8.8.8.8", "192.168.1.20"), own))
        assertEquals(HomeCheck.SILENT, HomeKnock.outcome(false, listOf("192.168.2.20"), own))
        // Public addresses, other forms and bad masks never count as the own network.
        assertFalse(HomeKnock.onOwnNetwork("8.8.8.8", listOf("0.0.0.0/0", "8.0.0.0/8")))
        // Zero-padded octets are not read as the same address.
        assertFalse(HomeKnock.onOwnNetwork("192.168.001.0020", own))
        // Neither a /4 prefix nor a three-part mask admits the address.
        assertFalse(HomeKnock.onOwnNetwork("172.16.0.5", listOf("172.16.0.0/4", "172.16.0.0/255.0.0")))
        assertTrue(HomeKnock.onOwnNetwork("172.31.0.5", listOf("172.16.0.0/12")))
    }

    @Test
    fun serverKeysAndHomeOnly() {
        // The host is lowercased behind its scheme.
        assertEquals("bhome:abc", HomeKnock.serverOf("bhome://ABC/r1/a.mkv", dlna = false))
        assertEquals("smb:nas", HomeKnock.serverOf("smb://NAS/share/a.mkv", dlna = false))
        // An http URL gives a key only when dlna is set, and then keeps host and port.
        assertEquals("dlna:192.168.1.5:8200", HomeKnock.serverOf("http://192.168.1.5:8200/v/1.mkv", dlna = true))
        assertNull(HomeKnock.serverOf("http://192.168.1.5:8200/v/1.mkv", dlna = false))
        // A share URL with a query and no file gives no key.
        assertNull(HomeKnock.serverOf("smb://NAS/share?n=Cine", dlna = false))
        assertTrue(HomeKnock.homeOnly("smb://nas/s/a.mkv", dlna = false))
        assertTrue(HomeKnock.homeOnly("http://192.168.1.5/v.mkv", dlna = true))
        assertFalse(HomeKnock.homeOnly("bhome://abc/r1/a.mkv", dlna = true)) // reachable from away
    }

    @Test
    fun vpnGateAndAwayVerdicts() {
        assertTrue(VpnGateRule.fromHome("dlna://uuid?n=Casa", null))
        assertTrue(VpnGateRule.fromHome("https://iptv.example/l.m3u", "smb://nas/s/a.mkv"))
        assertFalse(VpnGateRule.fromHome("https://iptv.example/l.m3u", "https://cdn.example/a.mkv"))
        // Without an active VPN the playback waits, unless the source is from home or once is set.
        assertTrue(VpnGateRule.waits(only = true, active = false, once = false, fromHome = false))
        assertFalse(VpnGateRule.waits(only = true, active = false, once = false, fromHome = true))
        assertFalse(VpnGateRule.waits(only = true, active = false, once = true, fromHome = false))
        // A 409 or no status counts as NEEDS_ACCOUNT only when the server answered.
        assertEquals(HomeCheck.NEEDS_ACCOUNT, AwayFromHome.outcome(false, 409, answered = true))
        assertEquals(HomeCheck.NEEDS_ACCOUNT, AwayFromHome.outcome(true, null, answered = true))
        assertEquals(HomeCheck.SILENT, AwayFromHome.outcome(true, 409, answered = false))
        assertEquals(HomeCheck.NOT_ASKED, AwayFromHome.outcome(true, 500, answered = false))
        // A stronger earlier result is kept: FULL stays over ANSWERED, while CLOSED replaces
        // SILENT.
        assertEquals(HomeCheck.FULL, AwayFromHome.kept(HomeCheck.FULL, HomeCheck.ANSWERED))
        assertEquals(HomeCheck.CLOSED, AwayFromHome.kept(HomeCheck.SILENT, HomeCheck.CLOSED))
    }
}

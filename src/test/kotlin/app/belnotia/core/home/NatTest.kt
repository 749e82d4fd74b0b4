/*
 * Tests the NAT traversal helpers byte by byte. It covers NAT-PMP and PCP requests and replies,
 * UPnP IGD discovery, SOAP bodies and answers, and filtering of reachable endpoints. It also
 * covers predicting an extra ICE candidate and the TcpWire SDP attribute, frame header and port
 * list.
 */
package app.belnotia.core.home

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NatTest {
    /**
     * Each int is truncated to a byte, so 255 becomes -1 and 0x90 becomes negative.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun natPmpRequestsAndReplies() {
        // The request is version 0, opcode 2 for TCP, two zero bytes, internal 8080 (0x1f90),
        // external 8081 (0x1f91) and lifetime 3600 (0x00000e10), all big-endian.
        assertArrayEquals(bytes(0, 2, 0, 0, 0x1f, 0x90, 0x1f, 0x91, 0, 0, 0x0e, 0x10), NatPmp.mapTcpRequest(8080, 8081, 3600))
        // A reply carries 128 plus the request opcode, a two-byte result, four epoch bytes and
        // then the data. Opcode 129 is not an address reply, so it gives null.
        assertEquals(NatPmp.External(0, "203.0.113.9"), NatPmp.external(bytes(0, 128, 0, 0, 0, 0, 0, 1, 203, 0, 113, 9)))
        // The mapped reply carries internal 8080, external 0x9c40 = 40000 and a lifetime of all
        // ones, which is read unsigned as 4294967295. The 15-byte reply is one byte short and
        // gives null.
        assertEquals(NatPmp.Mapped(0, 8080, 40000, 4294967295L),
            NatPmp.mapped(bytes(0, 130, 0, 0, 0, 0, 0, 1, 0x1f, 0x90, 0x9c, 0x40, 255, 255, 255, 255)))
        assertNull(NatPmp.external(bytes(0, 129, 0, 0, 0, 0, 0, 1, 203, 0, 113, 9)))
        assertNull(NatPmp.mapped(ByteArray(15)))
    }

    @Test
    fun pcpMapRoundTrip() {
        val nonce = ByteArray(12) { it.toByte() }
        val req = Pcp.mapTcpRequest("192.168.1.5", nonce, 8080, 8081, 7200)
        // 60 bytes is the 24-byte header plus the 36-byte MAP body. Bytes 4 to 8 hold lifetime
        // 7200 = 0x1c20, and bytes 18 to 24 end the client address written as IPv4-mapped IPv6.
        assertEquals(60, req.size)
        assertArrayEquals(bytes(0, 0, 0x1c, 0x20), req.copyOfRange(4, 8))
        assertArrayEquals(bytes(0xff, 0xff, 192, 168, 1, 5), req.copyOfRange(18, 24))
        // A response is the request with the response bit, a result and the external address.
        val resp = req.copyOf().also {
            // Opcode 1 with the response bit 0x80 gives 0x81, and the result is set to 0. The
            // external address goes at 44 = 24 header + 12 nonce + 4 protocol and reserved + 4
            // ports.
            it[1] = 0x81.toByte(); it[3] = 0
            byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 198.toByte(), 51, 100, 7).copyInto(it, 44)
        }
        assertEquals(Pcp.Mapped(0, 7200, nonce, 8080, 8081, "198.51.100.7"), Pcp.mapped(resp))
        assertNull(Pcp.mapped(req))
    }

    @Test
    fun igdDiscoverySoapAndAnswers() {
        // location returns LOCATION only when ST names an InternetGatewayDevice.
        assertEquals("http://192.168.1.1:5000/desc.xml", Igd.location(
            "HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\nLOCATION: http://192.168.1.1:5000/desc.xml\r\n\r\n"))
        assertNull(Igd.location("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaServer:1\r\nLOCATION: http://x/\r\n"))
        val desc = """<root><URLBase>http://192.168.1.1:5000/</URLBase><device><serviceList>
            <service><serviceType>urn:schemas-upnp-org:service:WANPPPConnection:1</serviceType><controlURL>/ppp</controlURL></service>
            <service><serviceType>urn:schemas-upnp-org:service:Layer3Forwarding:1</serviceType><controlURL>/l3</controlURL></service>
            <service><serviceType>urn:schemas-upnp-org:service:WANIPConnection:1</serviceType><controlURL>ip</controlURL></service>
            </serviceList></device></root>"""
        // WANIP comes before WANPPP whatever their document order, and Layer3Forwarding is
        // skipped. Control URLs resolve against URLBase, not the passed description URL.
        assertEquals(listOf(Igd.Service(Igd.WAN_IP_1, "http://192.168.1.1:5000/ip"), Igd.Service(Igd.WAN_PPP_1, "http://192.168.1.1:5000/ppp")),
            Igd.services(desc, "http://other/"))
        // The arguments are service, external port, internal client, internal port, lease 0 and
        // description. NewRemoteHost is left empty and the description is XML-escaped.
        val add = Igd.addPortMapping(Igd.WAN_IP_1, 443, "192.168.1.5", 47475, 0, "Belnotia <tls>")
        assertTrue(add.contains("<u:AddPortMapping xmlns:u=\"${Igd.WAN_IP_1}\"><NewRemoteHost></NewRemoteHost><NewExternalPort>443</NewExternalPort>"), add)
        assertTrue(add.contains("<NewPortMappingDescription>Belnotia &lt;tls&gt;</NewPortMappingDescription>"), add)
        assertEquals("\"${Igd.WAN_IP_1}#DeletePortMapping\"", Igd.soapAction(Igd.WAN_IP_1, "DeletePortMapping"))
        val env = """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>"""
        // Values are trimmed. A fault gives the error code, 718 here matching CONFLICT, with its
        // description, and non-SOAP text gives null.
        assertEquals(Igd.Answer.Ok(mapOf("NewExternalIPAddress" to "203.0.113.9")), Igd.answer(
            "$env<u:GetExternalIPAddressResponse xmlns:u=\"x\"><NewExternalIPAddress> 203.0.113.9 </NewExternalIPAddress></u:GetExternalIPAddressResponse></s:Body></s:Envelope>"))
        assertEquals(Igd.Answer.Fault(Igd.CONFLICT, "ConflictInMappingEntry"), Igd.answer(
            "$env<s:Fault><detail><UPnPError><errorCode>718</errorCode><errorDescription>ConflictInMappingEntry</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>"))
        assertNull(Igd.answer("<x/>"))
    }

    @Test
    fun endpointsKeepOnlyReachableOnes() {
        // Private, carrier-grade, link-local, loopback, multicast and hostname entries are
        // dropped, along with port 0 and duplicates, and input is trimmed. IPv6 comes first even
        // though it was listed later.
        assertEquals(listOf("[2001:db8::1]:5", "203.0.113.9:443"), Endpoints.ordered(listOf(
            "203.0.113.9:443", "192.168.1.5:1", "10.0.0.1:2", "100.64.0.1:3", "[fe80::1]:4", " [2001:db8::1]:5", "203.0.113.9:443",
            "host.example:80", "203.0.113.9:0", "127.0.0.1:6", "224.0.0.1:7")))
        assertTrue(Endpoints.carrierNat("100.100.1.1"))
    }

    @Test
    fun natPredictAddsSiblingsAfterReflexiveIpv4() {
        // Only the reflexive IPv4 candidate gets a sibling, "p1", on the next port 65535 with
        // priority one lower and a zeroed raddr. It is inserted right after its source, and the
        // output is joined with CRLF.
        val sdp = "v=0\r\na=candidate:1 1 UDP 100 203.0.113.9 65534 typ srflx raddr 10.0.0.2 rport 5000\r\n" +
            "a=candidate:2 1 UDP 200 10.0.0.2 5000 typ host\r\na=candidate:3 1 UDP 50 2001:db8::1 7000 typ srflx raddr :: rport 0"
        val out = NatPredict.withPredicted(sdp).split("\r\n")
        assertEquals(listOf("v=0", "a=candidate:1 1 UDP 100 203.0.113.9 65534 typ srflx raddr 10.0.0.2 rport 5000",
            "a=candidate:p1 1 UDP 99 203.0.113.9 65535 typ srflx raddr 0.0.0.0 rport 0",
            "a=candidate:2 1 UDP 200 10.0.0.2 5000 typ host", "a=candidate:3 1 UDP 50 2001:db8::1 7000 typ srflx raddr :: rport 0"), out)
    }

    @Test
    fun tcpWireAttributeAndFrames() {
        val e = TcpWire.Endpoint("203.0.113.9", 40000, "ab".repeat(16))
        // The existing attribute line is removed and the new one is appended at the end. The
        // 32-character hex third field is optional when reading.
        val sdp = TcpWire.withEndpoint("v=0\r\n${TcpWire.ATTRIBUTE}1.2.3.4 5\r\nm=x\r\n", e)
        assertEquals("v=0\r\nm=x\r\n${TcpWire.ATTRIBUTE}203.0.113.9 40000 ${"ab".repeat(16)}\r\n", sdp)
        assertEquals(e, TcpWire.endpoint(sdp))
        assertEquals(TcpWire.Endpoint("1.2.3.4", 5), TcpWire.endpoint("${TcpWire.ATTRIBUTE}1.2.3.4 5"))
        // A non-hex third field, a three-part IPv4, port 0 and a hostname are each refused.
        for (bad in listOf("1.2.3.4 5 xyz", "1.2.3 5", "1.2.3.4 0", "h.example 5")) assertNull(TcpWire.endpoint(TcpWire.ATTRIBUTE + bad), bad)
        // A length of 70000 needs more than 16 bits and round-trips. A header announcing
        // 0x00100001 bytes is refused, and so is the unknown type byte 'X'.
        assertEquals(TcpWire.BINARY to 70000, TcpWire.parseHeader(TcpWire.header(TcpWire.BINARY, 70000)))
        assertNull(TcpWire.parseHeader(bytes('B'.code, 0, 0x10, 0, 1)))
        assertNull(TcpWire.parseHeader(bytes('X'.code, 0, 0, 0, 1)))
        // The given port comes last, after every port above it up to 65535.
        assertEquals((65504..65535).toList() + 65503, TcpWire.ports(65503))
    }
}

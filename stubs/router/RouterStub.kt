/*
 * Stand-in for a home router with UPnP IGD (the real one is a device that cannot be had here). A
 * plain local program meant to run inside the `router` network namespace that netns.sh builds: it
 * answers SSDP M-SEARCH for an InternetGatewayDevice on the LAN interface, serves the device
 * description, and answers the WANIPConnection:1 SOAP calls that home/Router and core/home/Igd
 * make: GetExternalIPAddress (the IPv4 of its own upstream interface, read at each call),
 * AddPortMapping, GetSpecificPortMappingEntry and DeletePortMapping. It keeps the mappings it was
 * given in memory and prints each change; it forwards nothing (no NAT-PMP, no PCP, no traffic).
 *
 * Start: ip netns exec bn-router java -cp target/classes:<deps> app.belnotia.stubs.router.RouterStubKt
 *          [--lan br0] [--wan wan0] [--port 49000]
 * Prints "[router] …" lines: ready, mapped, removed, refused.
 */
package app.belnotia.stubs.router

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap

private const val IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1"
private const val WAN_DEVICE = "urn:schemas-upnp-org:device:WANDevice:1"
private const val WAN_CONN_DEVICE = "urn:schemas-upnp-org:device:WANConnectionDevice:1"
private const val WAN_IP = "urn:schemas-upnp-org:service:WANIPConnection:1"
private const val UUID = "uuid:6d6f636b-726f-7574-6572-000000000001"

fun main(args: Array<String>) {
    val opt = args.toList().windowed(2, 1, true).associate { it[0] to it.getOrNull(1) }
    val stub = RouterStub(opt["--lan"] ?: "br0", opt["--wan"] ?: "wan0", opt["--port"]?.toInt() ?: 49000)
    stub.start()
    println("[router] IGD on http://${stub.lanIp}:${stub.port}/rootDesc.xml, external ${stub.external()}")
    Thread.currentThread().join()
}

class RouterStub(private val lan: String, private val wan: String, val port: Int) {
    /** One TCP mapping, keyed by its external port. */
    private data class Mapping(val client: String, val internalPort: Int, val description: String, val lease: Int)

    private val mappings = ConcurrentHashMap<Int, Mapping>()
    val lanIp: String get() = ipv4(lan) ?: error("no IPv4 on $lan")

    /** The address of the upstream link, as the router reports it: no canned value. */
    fun external(): String = ipv4(wan) ?: "0.0.0.0"

    private fun ipv4(nif: String): String? = NetworkInterface.getByName(nif)?.inetAddresses?.toList()
        ?.filterIsInstance<Inet4Address>()?.firstOrNull()?.hostAddress

    fun start() {
        val http = HttpServer.create(InetSocketAddress(lanIp, port), 16)
        http.createContext("/") { ex -> runCatching { serve(ex) }; ex.close() }
        http.start()
        val ssdp = MulticastSocket(1900)
        ssdp.joinGroup(InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName(lan))
        Thread({ ssdp(ssdp) }, "ssdp").apply { isDaemon = true }.start()
    }

    private fun ssdp(s: MulticastSocket) {
        val buf = ByteArray(2048)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            s.receive(p)
            val text = String(buf, 0, p.length, Charsets.ISO_8859_1)
            if (!text.startsWith("M-SEARCH", true)) continue
            val st = text.lines().firstOrNull { it.startsWith("ST:", true) }?.substringAfter(':')?.trim() ?: continue
            val targets = listOf(IGD, WAN_DEVICE, WAN_CONN_DEVICE, WAN_IP, UUID, "upnp:rootdevice")
            val answer = if (st == "ssdp:all") targets else targets.filter { it == st }
            for (t in answer) {
                val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\n" +
                    "LOCATION: http://$lanIp:$port/rootDesc.xml\r\nSERVER: Linux/6 UPnP/1.1 router-stub/1\r\n" +
                    "ST: $t\r\nUSN: $UUID${if (t == UUID) "" else "::$t"}\r\n\r\n").toByteArray(Charsets.US_ASCII)
                s.send(DatagramPacket(reply, reply.size, p.socketAddress))
            }
        }
    }

    private fun serve(ex: HttpExchange) {
        when {
            ex.requestMethod == "GET" && ex.requestURI.path == "/rootDesc.xml" -> reply(ex, 200, description())
            ex.requestMethod == "POST" && ex.requestURI.path == "/ctl/IPConn" -> {
                val action = ex.requestHeaders.getFirst("SOAPAction").orEmpty().trim('"').substringAfter('#')
                val body = String(ex.requestBody.readAllBytes(), Charsets.UTF_8)
                val (status, xml) = soap(action) { name -> Regex("<$name>([^<]*)</$name>").find(body)?.groupValues?.get(1) }
                reply(ex, status, xml)
            }
            else -> reply(ex, 404, "")
        }
    }

    /** One SOAP action; [arg] reads an argument of the request. */
    private fun soap(action: String, arg: (String) -> String?): Pair<Int, String> {
        val port = arg("NewExternalPort")?.toIntOrNull()
        // Any action but GetExternalIPAddress needs a numeric NewExternalPort and the protocol
        // TCP. So UDP mappings are refused with 402 where an IGD would accept them, and an unknown
        // action sent without these arguments also gets 402 rather than 401.
        if (action != "GetExternalIPAddress" && (port == null || arg("NewProtocol") != "TCP")) return fault(402, "Invalid Args")
        return when (action) {
            "GetExternalIPAddress" -> ok(action, "NewExternalIPAddress" to external())
            "AddPortMapping" -> {
                val m = Mapping(arg("NewInternalClient").orEmpty(), arg("NewInternalPort")?.toIntOrNull() ?: 0,
                    arg("NewPortMappingDescription").orEmpty(), arg("NewLeaseDuration")?.toIntOrNull() ?: 0)
                // The lease is only recorded, so no mapping ever expires here, while an IGD drops
                // a mapping when its lease runs out. NewRemoteHost and NewEnabled are ignored, and
                // mappings are keyed by external port alone.
                val held = mappings[port!!]
                if (held != null && held.client != m.client) {
                    println("[router] refused TCP $port for ${m.client}: held by ${held.client}")
                    return fault(718, "ConflictInMappingEntry")
                }
                mappings[port] = m
                println("[router] mapped TCP ${external()}:$port -> ${m.client}:${m.internalPort} (${m.description}, lease ${m.lease} s)")
                ok(action)
            }
            "GetSpecificPortMappingEntry" -> mappings[port!!]?.let {
                // Reports the lease as it was given rather than the time left, and always reports
                // the entry as enabled.
                ok(action, "NewInternalPort" to "${it.internalPort}", "NewInternalClient" to it.client, "NewEnabled" to "1",
                    "NewPortMappingDescription" to it.description, "NewLeaseDuration" to "${it.lease}")
            } ?: fault(714, "NoSuchEntryInArray")
            "DeletePortMapping" -> mappings.remove(port!!)?.let {
                println("[router] removed TCP $port (${it.client}:${it.internalPort})")
                ok(action)
            } ?: fault(714, "NoSuchEntryInArray")
            else -> fault(401, "Invalid Action")
        }
    }

    private fun envelope(body: String) = "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

    private fun ok(action: String, vararg values: Pair<String, String>) = 200 to envelope(
        "<u:${action}Response xmlns:u=\"$WAN_IP\">" + values.joinToString("") { (k, v) -> "<$k>$v</$k>" } + "</u:${action}Response>")

    private fun fault(code: Int, text: String) = 500 to envelope(
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
            "<errorDescription>$text</errorDescription></UPnPError></detail></s:Fault>")

    /**
     * The SCPD and event URLs named here are not served, since serve answers 404 for them, unlike
     * an IGD, which serves its service description and accepts subscriptions.
     */
    private fun description() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>$IGD</deviceType><friendlyName>Router (stand-in)</friendlyName><UDN>$UUID</UDN>
<deviceList><device><deviceType>$WAN_DEVICE</deviceType><friendlyName>WAN</friendlyName><UDN>$UUID-wan</UDN>
<deviceList><device><deviceType>$WAN_CONN_DEVICE</deviceType><friendlyName>WAN connection</friendlyName><UDN>$UUID-conn</UDN>
<serviceList><service><serviceType>$WAN_IP</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>
<controlURL>/ctl/IPConn</controlURL><eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL></service></serviceList>
</device></deviceList></device></deviceList></device></root>
"""

    private fun reply(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "text/xml; charset=\"utf-8\"")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

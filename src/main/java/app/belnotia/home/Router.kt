/*
 * Finds public paths to this machine and can open and later remove one port mapping on the home
 * router. refresh first collects global IPv6 endpoints, then discovers UPnP gateways by multicast
 * search and asks each for its external IPv4. It then tries, in order, a UPnP mapping, NAT-PMP and
 * PCP, stopping at the first that works. The successful mapping is kept in held, which release
 * later tears down with the matching protocol. Both public methods are synchronized, so a release
 * never interleaves with a refresh.
 */
package app.belnotia.home

import app.belnotia.core.home.Endpoints
import app.belnotia.core.home.Igd
import app.belnotia.core.home.NatPmp
import app.belnotia.core.home.Pcp
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URI
import java.security.SecureRandom
import java.util.Collections

/**
 * Gives a machine at home a public path: the global IPv6 addresses of its interfaces and,
 * when the router has a reachable IPv4, a port mapped through UPnP, NAT-PMP or PCP, tried
 * in that order.
 *
 * When the router reports a CGNAT address, no port is mapped: there is no public IPv4
 * that could reach it.
 */
class Router(
    /** Whether to ask the router for port mappings, or only read what it reports. */
    private val mapping: Boolean = true,
    private val description: String = "Belnotia en casa",
) : Reach {

    /**
     * The mapping opened by the last successful refresh, or null. release reads and clears it, and
     * mapUpnp reuses its external port when it belongs to the same service.
     */
    @Volatile private var held: Mapping? = null

    /** What each IGD reported as its external address on the last refresh, as "host: ip". */
    @Volatile
    var seen: List<String> = emptyList()
        private set
    /**
     * Source of the 12-byte nonces that PCP requests carry; a PCP answer counts only when it
     * echoes the same nonce.
     */
    private val random = SecureRandom()

    /**
     * method is "upnp", "natpmp", "pcp" or null; router is the IGD host or the gateway that
     * answered; error is "upnp refused", "no router" or null.
     */
    data class Result(
        /** The public endpoints, ordered. */
        val endpoints: List<String>,
        /** What the router informs as an external IPv4, if it informed one. */
        val external: String?,
        /** The router's external IPv4 is from CGNAT: a mapping cannot reach it. */
        val cgnat: Boolean,
        val method: String?,
        /** The endpoints on this machine's global IPv6 addresses. */
        val ipv6: List<String>,
        val router: String?,
        val error: String?,
    )

    /**
     * Which fields are set tells release the protocol: service for UPnP, gateway plus pcp nonce
     * for PCP, gateway alone for NAT-PMP.
     */
    private class Mapping(
        val service: Igd.Service?,
        val gateway: String?,
        val externalPort: Int,
        val pcp: ByteArray?,
    )

    /**
     * Leaves this machine with a path to the outside. [port] is the local port for which
     * the router is asked to open a mapping.
     */
    @Synchronized
    override fun refresh(port: Int): Result {
        // IPv6 endpoints are listed on the local port as is, whether or not any IPv4 mapping
        // succeeds.
        val v6 = globalIpv6().map { Endpoints.of(it, port) }
        var external: String? = null
        var method: String? = null
        var router: String? = null
        var error: String? = null
        val v4 = ArrayList<String>()

        // A failed discovery counts as no IGD, so NAT-PMP and PCP are still tried.
        val services = runCatching { findIgd() }.getOrDefault(emptyList())
        val answers = services.mapNotNull { (location, service) ->
            val ip = (soap(service, "GetExternalIPAddress", Igd.externalAddress(service.type)) as? Igd.Answer.Ok)
                ?.values?.get("NewExternalIPAddress")?.trim()
                ?.takeIf { it.isNotEmpty() && it != "0.0.0.0" }
            ip?.let { Triple(URI(location).toURL().host, service, it) }
        }
        // What each IGD reported, kept for the status.
        seen = answers.map { "${it.first}: ${it.third}" }
        // Prefers the router that gives a public IPv4, before a CGNAT one.
        val best = answers.firstOrNull { !Endpoints.unreachableIpv4(it.third) } ?: answers.firstOrNull()
        if (best != null) {
            val (host, service, ip) = best
            external = ip
            router = host
            // With mapping off, or behind CGNAT, the external address is still reported but
            // nothing is mapped.
            if (!Endpoints.unreachableIpv4(ip) && mapping) {
                // If no client address can be found for that host, neither a mapping nor an error
                // is recorded.
                localFor(host)?.let { client ->
                    mapUpnp(service, client, port)?.let {
                        held = Mapping(service, null, it, null)
                        method = "upnp"
                        v4.add(Endpoints.of(ip, it))
                    } ?: run { error = "upnp refused" }
                }
            }
        }

        // NAT-PMP runs only when UPnP mapped nothing and the known external address, if any, is
        // not CGNAT. It also runs with mapping off, just to read the external address.
        if (method == null && (external == null || !Endpoints.unreachableIpv4(external!!))) {
            for (gw in gateways(router)) {
                // Only the first gateway that answers the address query is used: the break below
                // ends the loop whether or not its mapping worked.
                val pmp = natPmpExternal(gw) ?: continue
                router = router ?: gw
                external = pmp
                // Asks for the same internal and external port with a 3600 s lifetime; the answer
                // counts only with result 0 and a nonzero granted port.
                if (!Endpoints.unreachableIpv4(pmp) && mapping) natPmpMap(gw, port, port, 3600)
                    ?.takeIf { it.result == 0 && it.externalPort > 0 }
                    ?.let {
                        held = Mapping(null, gw, it.externalPort, null)
                        method = "natpmp"
                        v4.add(Endpoints.of(pmp, it.externalPort))
                    }
                break
            }
            // PCP is tried gateway by gateway until one accepts; a gateway with no local address
            // or no reply is skipped.
            if (method == null && mapping && (external == null || !Endpoints.unreachableIpv4(external!!))) {
                for (gw in gateways(router)) {
                    val client = localFor(gw) ?: continue
                    val nonce = ByteArray(12).also { random.nextBytes(it) }
                    val m = pcp(gw, Pcp.mapTcpRequest(client, nonce, port, port, 3600)) ?: continue
                    if (m.result == 0 && m.nonce.contentEquals(nonce)) {
                        held = Mapping(null, gw, m.externalPort, nonce)
                        method = "pcp"
                        external = m.externalIp
                        // PCP's reported address replaces whatever NAT-PMP gave; the endpoint is
                        // published only when that address is reachable.
                        if (!Endpoints.unreachableIpv4(m.externalIp)) v4.add(Endpoints.of(m.externalIp, m.externalPort))
                        break
                    }
                }
            }
        }

        val endpoints = Endpoints.ordered(v6 + v4)

        return Result(
            endpoints = endpoints,
            external = external,
            cgnat = external?.let(Endpoints::unreachableIpv4) ?: false,
            method = method,
            ipv6 = v6,
            router = router,
            error = error ?: if (services.isEmpty() && method == null && router == null) "no router" else null,
        )
    }

    /** Tears down the mapping this instance opened. */
    @Synchronized
    override fun release(port: Int) {
        val m = held ?: return
        // Cleared before the teardown and put back when the router does not confirm it, so a
        // failing teardown is tried again on a later release.
        held = null
        val removed = runCatching {
            if (m.service != null) {
                soap(m.service, "DeletePortMapping", Igd.deletePortMapping(m.service.type, m.externalPort)) is Igd.Answer.Ok
            } else if (m.pcp != null && m.gateway != null) {
                // PCP does have release: it is the same request with the lease at 0.
                localFor(m.gateway)?.let { client ->
                    pcp(m.gateway, Pcp.mapTcpRequest(client, m.pcp, port, m.externalPort, 0))
                }?.result == 0
            } else if (m.gateway != null) {
                // NAT-PMP removes a mapping by asking for external port 0 with lifetime 0 for the
                // same internal port.
                natPmpMap(m.gateway, port, 0, 0)?.result == 0
            } else {
                false
            }
        }.getOrDefault(false)
        if (!removed) {
            held = m
            Log.warn("router: mapping of port ${m.externalPort} was not removed")
            return
        }
        Log.info("router: mapping of port ${m.externalPort} removed")
    }

    /** The IGDs of the LAN, keeping only those whose address is on the home network. */
    private fun findIgd(): List<Pair<String, Igd.Service>> {
        // Set of description URLs: repeated replies and the same device seen from several
        // addresses count once, in discovery order.
        val locations = LinkedHashSet<String>()
        // One M-SEARCH round from each private IPv4 address of this machine.
        Net.privateIpv4().distinctBy { it.ip }.forEach { local ->
            runCatching {
                // Binding to the local address sends the search from that address and receives the
                // replies on that socket.
                DatagramSocket(InetSocketAddress(local.address, 0)).use { socket ->
                    socket.soTimeout = 300
                    for (target in Igd.SEARCHES) {
                        val msearch = Igd.search(target).toByteArray(Charsets.US_ASCII)
                        socket.send(
                            DatagramPacket(msearch, msearch.size, InetAddress.getByName("239.255.255.250"), 1900),
                        )
                    }
                    // Listens for 2500 ms in total; the 300 ms receive timeout only makes the loop
                    // recheck that deadline.
                    val until = System.currentTimeMillis() + 2500
                    val buf = ByteArray(4096)
                    while (System.currentTimeMillis() < until) {
                        val packet = DatagramPacket(buf, buf.size)
                        try {
                            socket.receive(packet)
                        } catch (_: SocketTimeoutException) {
                            continue
                        }
                        // Replies without a location header are ignored.
                        val location = Igd.location(String(packet.data, 0, packet.length, Charsets.ISO_8859_1))
                            ?: continue
                        // Only keeps IGDs of the home network: away from home, nothing is mapped.
                        if (runCatching { Net.isHome(InetAddress.getByName(URI(location).toURL().host)) }.getOrDefault(false)) {
                            locations += location
                        }
                    }
                }
            }
        }
        // Each description is fetched once; a failed fetch contributes nothing. Services are then
        // deduplicated by control URL, since one device may be reached through several locations.
        return locations
            .flatMap { location ->
                val xml = runCatching { httpGet(location) }.getOrNull() ?: return@flatMap emptyList()
                Igd.services(xml, location).map { location to it }
            }
            .distinctBy { it.second.control }
    }

    /**
     * Maps this PC and this port. Tries from the held or given port upwards: if someone else
     * holds that port, it will take another one (the published port is the external one).
     */
    internal fun mapUpnp(service: Igd.Service, client: String, port: Int): Int? {
        // Reuses the external port already held on this service.
        var external = held?.takeIf { it.service == service }?.externalPort ?: port
        var lease = 3600
        // At most 8 external ports are tried: starting at 8080 with 8080 to 8087 all taken by
        // other machines, the loop ends and null is returned.
        repeat(8) {
            var answer = soap(
                service, "AddPortMapping",
                Igd.addPortMapping(service.type, external, client, port, lease, this.description),
            )
            // Some forbid long leases: 725 means "permanent only".
            if (answer is Igd.Answer.Fault && answer.code == 725) {
                // Kept at 0 so the log line below reports the mapping as permanent.
                lease = 0
                answer = soap(
                    service, "AddPortMapping",
                    Igd.addPortMapping(service.type, external, client, port, 0, this.description),
                )
            }
            when {
                answer is Igd.Answer.Ok -> {
                    Log.info("router: UPnP maps port $external to this PC (lease ${if (lease == 0) "permanent" else "${lease}s"})")
                    return external
                }
                // 718: ConflictInExternalPort. If the one that holds it is us, we would use it anyway.
                answer is Igd.Answer.Fault && answer.code == 718 -> {
                    val holder = soap(service, "GetSpecificPortMappingEntry",
                        Igd.specificEntry(service.type, external))
                    val entry = (holder as? Igd.Answer.Ok)?.values
                    // An entry for the same client and internal port is our own earlier mapping,
                    // so that port is returned as is.
                    if (entry?.get("NewInternalClient") == client && entry?.get("NewInternalPort") == port.toString()) {
                        return external
                    }
                    external++
                }
                else -> {
                    // Any other fault, or a failed call, ends the search at once without trying
                    // more ports.
                    Log.warn("router: UPnP refused the mapping: ${(answer as? Igd.Answer.Fault)?.let { "${it.code} ${it.description}" } ?: "no answer"}")
                    return null
                }
            }
        }
        return null
    }

    /** A SOAP call against the IGD, with timeout. null = the call failed. */
    private fun soap(service: Igd.Service, action: String, body: String): Igd.Answer? = runCatching {
        val c = URI(service.control).toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = 3000
        c.readTimeout = 5000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        c.setRequestProperty("SOAPAction", Igd.soapAction(service.type, action))
        try {
            c.outputStream.use { it.write(body.toByteArray()) }
            // A non-2xx reply is read from the error stream, so a SOAP fault body still reaches
            // Igd.answer and can become a Fault.
            val text = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)
                ?.use { String(it.readBytes()) }.orEmpty()
            Igd.answer(text)
        } finally {
            c.disconnect()
        }
    }.getOrNull()

    /**
     * Exceptions propagate; findIgd wraps each call in runCatching.
     */
    private fun httpGet(url: String): String {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 3000
        c.readTimeout = 5000
        return try {
            c.inputStream.use { String(it.readAll(262144), Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }

    /** The gateways to speak NAT-PMP/PCP to: the known router and the .1 of each subnet. */
    private fun gateways(known: String?): List<String> =
        (listOfNotNull(known) + Net.privateIpv4().map { it.ip.substringBeforeLast('.') + ".1" })
            .distinct()
            .filter { it.matches(Regex("""\d+\.\d+\.\d+\.\d+""")) }

    /** Sends and receives from the gateway's 5351. Two tries: UDP loses packets. */
    private fun udp(gateway: String, request: ByteArray): ByteArray? = runCatching {
        // A fresh socket on an ephemeral port per exchange, so replies to an earlier request
        // cannot arrive here.
        DatagramSocket().use { socket ->
            socket.soTimeout = 500
            // Each of the two tries waits 500 ms, so a silent gateway costs about one second.
            repeat(2) {
                socket.send(DatagramPacket(request, request.size, InetSocketAddress(gateway, 5351)))
                val buf = ByteArray(1100)
                val packet = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(packet)
                    // A reply from any other address is discarded and uses up that try; the
                    // returned array is trimmed to the received length.
                    if (packet.address.hostAddress == gateway) return@use buf.copyOf(packet.length)
                } catch (_: SocketTimeoutException) {
                }
            }
            null
        }
    }.getOrNull()

    /**
     * Only a result code of 0 yields an address; any other code is treated like no answer.
     */
    private fun natPmpExternal(gateway: String): String? =
        udp(gateway, NatPmp.externalAddressRequest())?.let(NatPmp::external)?.takeIf { it.result == 0 }?.ip

    private fun natPmpMap(gateway: String, internal: Int, external: Int, lifetime: Int): NatPmp.Mapped? =
        udp(gateway, NatPmp.mapTcpRequest(internal, external, lifetime))?.let(NatPmp::mapped)

    private fun pcp(gateway: String, request: ByteArray): Pcp.Mapped? =
        udp(gateway, request)?.let(Pcp::mapped)

    /** The PC's address by which it is reached from that network, or its first private address. */
    private fun localFor(host: String): String? {
        val locals = Net.privateIpv4()
        val via = runCatching { InetAddress.getByName(host) as? Inet4Address }.getOrNull()
        return (via?.let { gw -> locals.firstOrNull { it.sameNetwork(gw) } } ?: locals.firstOrNull())?.ip
    }

    companion object {
        /** The global IPv6 addresses of every usable interface, leaving out virtual and tunnel adapters. */
        fun globalIpv6(): List<String> = runCatching {
            // An interface whose state query throws is left out. The name filter is
            // case-insensitive and checks display name and system name together. A zone suffix is
            // cut off, so "2001:db8::5%3" becomes "2001:db8::5" before the global check.
            NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()
                .filter { runCatching { it.isUp && !it.isLoopback && !it.isVirtual }.getOrDefault(false) }
                .filterNot { Regex("(?i)vethernet|hyper-v|wsl|virtualbox|vmware|docker|tailscale|zerotier|teredo").containsMatchIn("${it.displayName.orEmpty()} ${it.name}") }
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet6Address>()
                .map { it.hostAddress.substringBefore('%') }
                .filter(Endpoints::globalIpv6)
                .distinct()
        }.getOrDefault(emptyList())
    }
}

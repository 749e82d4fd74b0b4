/*
 * This PC on the home network: its name and its private IPv4 addresses, read from the network
 * interfaces alone (no DNS).
 */
package app.belnotia.home

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

object Net {
    /** Adapters of virtual machines, containers and VPNs: no TV lives behind them. */
    private val VIRTUAL = Regex("(?i)vethernet|hyper-v|wsl|virtualbox|vmware|docker|tailscale|zerotier|teredo")

    /** One private IPv4 address of this PC and the interface that carries it. */
    class Local(
        /** Dotted text, e.g. 192.168.1.20. */
        val ip: String,
        val address: Inet4Address,
        /** Network prefix length; callers take /24 when it is not in 1..32. */
        val prefix: Int,
        val nif: NetworkInterface,
    ) {
        /** Whether [other] lies on this address's network (same first [prefix] bits). */
        fun sameNetwork(other: Inet4Address): Boolean {
            val p = prefix.takeIf { it in 1..32 } ?: 24
            val mask = if (p == 32) -1 else (-1 shl (32 - p))
            return (toInt(address) and mask) == (toInt(other) and mask)
        }
    }

    /** Nombre de este equipo: COMPUTERNAME en Windows, si no el nombre del host, sin DNS inverso. */
    fun computerName(): String =
        System.getenv("COMPUTERNAME")?.trim()?.takeIf { it.isNotEmpty() }
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
                ?.substringBefore('.')?.trim()?.takeIf { it.isNotEmpty() && !it[0].isDigit() }
            ?: System.getenv("HOSTNAME")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "PC"

    /** Private (RFC 1918) IPv4 addresses of interfaces that are up, not loopback and not virtual. */
    fun privateIpv4(): List<Local> {
        val nifs = runCatching { NetworkInterface.networkInterfaces().toList() }.getOrDefault(emptyList())
        return nifs
            // An interface whose state query throws is left out.
            .filter { runCatching { it.isUp && !it.isLoopback && !it.isVirtual }.getOrDefault(false) }
            .filterNot { VIRTUAL.containsMatchIn("${it.displayName.orEmpty()} ${it.name}") }
            .flatMap { nif ->
                nif.interfaceAddresses.mapNotNull { ia ->
                    val a = ia.address as? Inet4Address ?: return@mapNotNull null
                    if (!isPrivate(a)) null
                    else Local(a.hostAddress, a, ia.networkPrefixLength.toInt(), nif)
                }
            }
    }

    /** Big-endian: 192.168.1.2 → 0xC0A80102. */
    fun toInt(a: Inet4Address): Int = a.address.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) }

    /** Whether [a] is on one of this PC's private networks (e.g. the home router). */
    fun isHome(a: InetAddress): Boolean {
        val v4 = a as? Inet4Address ?: return false
        return privateIpv4().any { it.sameNetwork(v4) }
    }

    /** 10/8, 172.16/12, 192.168/16. */
    private fun isPrivate(a: Inet4Address): Boolean = a.isSiteLocalAddress
}

/*
 * Checks and canonicalizes "ip:port" strings. valid parses the bracketed IPv6 or dotted IPv4 form,
 * applies the range tests and rebuilds the text through of. ordered runs a list through valid,
 * merges duplicates and puts IPv6 first.
 */
package app.belnotia.core.home

/**
 * Pure policy for peer endpoints announced through discovery.
 *
 * Accepts public IPv4 and globally scoped IPv6; it rejects unparsable, unspecified, private,
 * loopback, link-local, carrier-NAT and multicast/reserved IPv4.
 */
object Endpoints {

    private fun v4(ip: String): IntArray? {
        val p = ip.split('.')
        if (p.size != 4) return null
        // The return null inside the inline map exits v4 itself, so one non-numeric part rejects
        // the whole address.
        val n = p.map { it.toIntOrNull() ?: return null }.toIntArray()
        return n.takeIf { x -> x.all { it in 0..255 } }
    }

    /** True when the string is not a dotted IPv4 address or lies in a non-public range. */
    fun unreachableIpv4(ip: String): Boolean {
        val a = v4(ip) ?: return true
        return a[0] == 0 || a[0] == 10 || a[0] == 127 ||
            (a[0] == 100 && a[1] in 64..127) || (a[0] == 172 && a[1] in 16..31) ||
            (a[0] == 192 && a[1] == 168) || (a[0] == 169 && a[1] == 254) || a[0] >= 224
    }

    fun carrierNat(ip: String): Boolean = v4(ip)?.let { it[0] == 100 && it[1] in 64..127 } == true

    /** The first/high 16-bit group is enough for global-unicast classification. */
    fun globalIpv6(ip: String): Boolean = ip.trim('[', ']').substringBefore(':').toIntOrNull(16)
        ?.let { it and 0xe000 == 0x2000 } == true && ip.contains(':')

    fun of(ip: String, port: Int): String = if (ip.contains(':')) "[${ip.trim('[', ']')}]:$port" else "$ip:$port"

    /** Returns a canonical endpoint, or null when the string is hostname syntax, unroutable or has an invalid port. */
    fun valid(endpoint: String): String? {
        val e = endpoint.trim()
        val ip: String
        val port: Int
        if (e.startsWith("[")) {
            ip = e.substringAfter('[').substringBefore(']')
            // The port must follow "]:" directly, so "[2600::1]" with no port yields "" and is
            // rejected.
            port = e.substringAfter("]:", "").toIntOrNull() ?: return null
            if (!globalIpv6(ip)) return null
        } else {
            // Splitting at the last colon makes an unbracketed IPv6 address fail the IPv4 parse,
            // so it is rejected rather than misread.
            ip = e.substringBeforeLast(':')
            port = e.substringAfterLast(':', "").toIntOrNull() ?: return null
            if (unreachableIpv4(ip)) return null
        }
        return of(ip, port).takeIf { port in 1..65535 }
    }

    /** IPv6 endpoints first, then IPv4; duplicates are merged. */
    fun ordered(endpoints: List<String>): List<String> =
        endpoints.mapNotNull(::valid).distinct().sortedBy { if (it.startsWith("[")) 0 else 1 }
}

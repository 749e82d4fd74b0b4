/*
 * Rewrites SDP text by copying every line through and inserting guessed sibling candidates on the
 * following ports after each IPv4 UDP server-reflexive candidate. Candidate.parse picks out the
 * fields of UDP candidate lines and rejects everything else. withPredicted then skips non-srflx
 * and IPv6 entries before generating siblings.
 */
package app.belnotia.core.home

/**
 * Symmetric-NAT "port prediction": a symmetric NAT draws a fresh external port
 * per destination, so the port STUN saw may be stale by the time the peer
 * dials. When ports are assigned sequentially, the next ports are likely
 * candidates for the new mapping. Publishing `srflx` candidates at port+k
 * gives ICE a shot at the right one.
 */
object NatPredict {
    /** Siblings generated per reflexive candidate. */
    const val COUNT = 10

    /**
     * [sdp] with extra `typ srflx` candidates appended after each reflexive
     * (`typ srflx`) IPv4 UDP candidate. Predicted candidates are named `p<n>`,
     * get decreasing priorities and carry `raddr 0.0.0.0 rport 0`. IPv6 is
     * left untouched.
     */
    fun withPredicted(sdp: String, count: Int = COUNT): String {
        // The line ending is detected once, so the output keeps CRLF or LF as the input used.
        val nl = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val out = StringBuilder()
        // The counter is shared across all candidates, so each generated foundation p1, p2, … is
        // unique in the output.
        var n = 0
        for (line in sdp.split(nl)) {
            out.append(line).append(nl)
            val c = Candidate.parse(line) ?: continue
            if (c.type != "srflx" || ':' in c.address) continue
            // For a srflx at port 50000 with priority 1686052607 and count 10, siblings run from
            // port 50001 with priority 1686052606 to port 50010 with priority 1686052597.
            for (k in 1..count) {
                val port = c.port + k
                // Ports beyond 65535 are invalid, and later values of k only go higher, so the
                // loop stops.
                if (port > 65535) break
                out.append(
                    "a=candidate:p${++n} ${c.component} ${c.transport} " +
                        "${(c.priority - k).coerceAtLeast(1)} ${c.address} $port " +
                        "typ srflx raddr 0.0.0.0 rport 0",
                ).append(nl)
            }
        }
        // Every piece got a trailing separator, so the last one is removed. An input ending in a
        // newline still ends in one, because its empty final piece was appended too.
        return out.removeSuffix(nl).toString()
    }

    data class Candidate(
        val component: String,
        val transport: String,
        val priority: Long,
        val address: String,
        val port: Int,
        val type: String,
    ) {
        companion object {
            /** Parse an `a=candidate:` line; null for anything we don't clone. */
            fun parse(line: String): Candidate? {
                val l = line.trim()
                if (!l.startsWith("a=candidate:")) return null
                val f = l.split(' ')
                val typ = f.indexOf("typ")
                // A missing "typ" yields -1 and rejects the line, as does "typ" in the first
                // field.
                if (typ <= 0) return null
                if (f.size < 8 || !f[2].equals("UDP", ignoreCase = true)) return null
                return Candidate(
                    component = f[1],
                    transport = f[2],
                    priority = f[3].toLongOrNull() ?: return null,
                    address = f[4],
                    port = f[5].toIntOrNull() ?: return null,
                    type = f.getOrNull(typ + 1) ?: return null,
                )
            }
        }
    }
}

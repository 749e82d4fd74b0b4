/*
 * Builds the request datagrams for three SMB host discovery protocols and turns single reply
 * datagrams into host records, with no I/O of its own. A caller sends a builder's bytes or XML to
 * the matching host and port constant, then hands each reply to the parser for that protocol.
 * `wsdComputer` and `mdnsShares` yield `Found` records, while `netbiosName` yields only a name.
 * The mDNS parser depends on the shared `u16` and `readName` helpers, and every parser
 * bounds-checks before it reads.
 */
package app.belnotia.core.home

/**
 * Byte-level builders and parsers for finding SMB hosts: WS-Discovery, NetBIOS node status
 * and mDNS DNS-SD. No sockets, multicast locks or concurrency live here, only the messages
 * and how to read the answers.
 */
object NetDiscovery {

    // ── WS-Discovery (UDP 3702, 239.255.255.250) ─────────────────────────────────────────────

    const val WSD_HOST = "239.255.255.250"

    const val WSD_PORT = 3702

    /**
     * A WS-Discovery Probe for devices, tagged with [messageId].
     */
    fun wsdProbe(messageId: String): String =
        """<?xml version="1.0" encoding="utf-8"?>""" +
            """<soap:Envelope xmlns:soap="http://www.w3.org/2003/05/soap-envelope"""" +
            """ xmlns:wsa="http://schemas.xmlsoap.org/ws/2004/08/addressing"""" +
            """ xmlns:wsd="http://schemas.xmlsoap.org/ws/2005/04/discovery"""" +
            """ xmlns:wsdp="http://schemas.xmlsoap.org/ws/2006/02/devprof">""" +
            "<soap:Header>" +
            "<wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>" +
            "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>" +
            "<wsa:MessageID>urn:uuid:$messageId</wsa:MessageID>" +
            "</soap:Header>" +
            "<soap:Body><wsd:Probe><wsd:Types>wsdp:Device</wsd:Types></wsd:Probe></soap:Body>" +
            "</soap:Envelope>"

    /**
     * `address` is a dotted IPv4 string or the caller-supplied sender, `name` is null for
     * WS-Discovery results, and `via` is "wsd" or "mdns".
     */
    data class Found(val address: String, val name: String?, val via: String)

    private val HOST = Regex("""^https?://\[?([^/\]:]+)""")
    private val IPV4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")

    /**
     * The first ProbeMatch or Hello for a computer, reduced to the host named in its XAddrs,
     * or [from] when none of those hosts is an IPv4 literal.
     */
    fun wsdComputer(message: String, from: String): Found? {
        /**
         * A message that fails to parse gives null rather than an exception.
         */
        val root = Xml.parse(message) ?: return null
        /**
         * Every ProbeMatch is examined before any Hello, and the first Computer entry among them
         * wins.
         */
        val matches = root.all("ProbeMatch") + root.all("Hello")
        for (match in matches) {
            val types = match.textOf("Types") ?: ""
            // The test is a case-insensitive substring match on the whole Types text.
            if (!types.contains("Computer", ignoreCase = true)) continue
            val xaddrs = match.textOf("XAddrs") ?: ""
            // XAddrs is split on single spaces, and URLs that `HOST` cannot match are dropped.
            val hosts = xaddrs.split(' ').mapNotNull { url ->
                HOST.find(url)?.groupValues?.get(1)
            }
            // Take an IPv4 literal from XAddrs; otherwise the address the message came from.
            return Found(hosts.firstOrNull { IPV4.matches(it) } ?: from, null, "wsd")
        }
        /**
         * Reached when the message holds no entry whose Types mention Computer.
         */
        return null
    }

    // ── NetBIOS node status (UDP 137) ────────────────────────────────────────────────────────

    const val NETBIOS_PORT = 137

    const val SMB_PORT = 445

    /**
     * A NetBIOS node status (NBSTAT) query for the wildcard name `*`. The reply lists the
     * names the host has registered, including its own machine name.
     */
    fun netbiosStatus(transactionId: Int): ByteArray {
        // Fifty bytes: a 12-byte header, then a length byte, 32 encoded characters and a
        // terminator at 12..45, then qtype at 46..47 and qclass at 48..49.
        val out = ByteArray(50)
        // The transaction id is written big-endian, and only its low 16 bits survive.
        out[0] = (transactionId shr 8).toByte()
        out[1] = transactionId.toByte()
        // qdcount = 1; answer/authority/additional counts left at zero.
        out[5] = 1
        // The query name is the wildcard `*` padded with NULs and half-byte encoded:
        // '*' becomes "CK" and each NUL pad byte becomes "AA".
        out[12] = 0x20
        // These 32 characters fill bytes 13 through 44.
        val label = "CK" + "A".repeat(30)
        for (i in label.indices) out[13 + i] = label[i].code.toByte()
        out[45] = 0x00 // end of name
        out[47] = 0x21 // qtype NBSTAT (33)
        out[49] = 0x01 // qclass IN
        return out
    }

    /** The first unique name with suffix 0x00 in a node status reply, or null. */
    fun netbiosName(answer: ByteArray): String? {
        // 57 is the smallest reply with an uncompressed name: 12 header, 34 name, 10 fixed fields,
        // 1 count byte.
        if (answer.size < 57) return null
        // Header is 12 bytes, then the name, then type+class+ttl+rdlength is 10.
        var at = 12
        // A byte with both top bits set is a 2-byte compression pointer; otherwise the labels are
        // walked to their zero terminator.
        if ((answer[at].toInt() and 0xC0) == 0xC0) {
            at += 2
        } else {
            while (at < answer.size && answer[at].toInt() != 0) at += 1 + (answer[at].toInt() and 0xFF)
            at += 1
        }
        // Skips type, class, TTL and rdlength, which leaves `at` on the count of names.
        at += 10
        if (at >= answer.size) return null
        val names = answer[at].toInt() and 0xFF
        at += 1
        for (i in 0 until names) {
            // Each entry is 18 bytes: a 15-byte name, a 1-byte suffix, then 2 flag bytes whose top
            // bit marks a group name.
            val entry = at + i * 18
            // A truncated entry ends the scan, and whatever names came before it still count.
            if (entry + 18 > answer.size) break
            val suffix = answer[entry + 15].toInt() and 0xFF
            val group = (answer[entry + 16].toInt() and 0x80) != 0
            // 0x00 is the workstation service; a group entry is the workgroup, not the host.
            if (suffix == 0x00 && !group) {
                // NetBIOS names are padded to 15 bytes, so trailing spaces and NULs are removed.
                val name = answer.copyOfRange(entry, entry + 15).decodeToString().trimEnd(' ', '\u0000')
                if (name.isNotEmpty()) return name
            }
        }
        return null
    }

    // ── mDNS DNS-SD (UDP 5353, 224.0.0.251) ──────────────────────────────────────────────────

    const val MDNS_HOST = "224.0.0.251"

    const val MDNS_PORT = 5353

    /**
     * One PTR query for `_smb._tcp.local`. The answer names the instance, its SRV names a
     * hostname, and an A record turns that hostname into an address: PTR to the SRV to the A.
     */
    fun mdnsQuery(): ByteArray {
        val out = ArrayList<Byte>()
        // Header: id and flags left at zero.
        repeat(4) { out.add(0) }
        out.add(0); out.add(1) // qdcount
        repeat(6) { out.add(0) }
        for (label in arrayOf("_smb", "_tcp", "local")) {
            out.add(label.length.toByte())
            for (b in label.encodeToByteArray()) out.add(b)
        }
        out.add(0)
        out.add(0); out.add(12) // qtype PTR
        // Setting the top bit of qclass (0x8001) asks responders to answer by unicast.
        out.add(0x80.toByte()); out.add(1) // qclass IN + QU (unicast response asked for)
        return out.toByteArray()
    }

    /**
     * Shares out of an mDNS answer: pull the instance names off the PTRs, then find where each
     * instance lives. Its SRV record names a hostname, and the A record owned by that hostname
     * carries the address.
     */
    fun mdnsShares(answer: ByteArray): List<Found> {
        if (answer.size < 12) return emptyList()
        val questions = u16(answer, 4)
        // Answer, authority and additional records are walked as one run, so SRV and A records in
        // the additional section are found as well.
        val records =
            u16(answer, 6) + u16(answer, 8) + u16(answer, 10)
        var at = 12
        repeat(questions) {
            val (_, after) = readName(answer, at)
            // Each question is its name followed by 4 bytes of qtype and qclass.
            at = after + 4
        }

        val instances = HashSet<String>() // "DESKTOP-X._smb._tcp.local"
        val targets = HashMap<String, String>() // instance -> hostname
        val addresses = HashMap<String, String>() // hostname -> ipv4

        // Caps the loop at the declared record count even when the buffer holds more bytes.
        var guard = 0
        while (guard++ < records && at < answer.size) {
            val (owner, afterOwner) = readName(answer, at)
            // After the owner name come type(2), class(2), TTL(4) and rdlength(2), then the rdata.
            if (afterOwner + 10 > answer.size) break
            val type = u16(answer, afterOwner)
            val rdLength = u16(answer, afterOwner + 8)
            val data = afterOwner + 10
            when (type) {
                12 -> { // PTR: owner is the service type, rdata is the instance name.
                    if (owner.lowercase().startsWith("_smb._tcp.")) {
                        val (instance, _) = readName(answer, data)
                        instances.add(instance)
                    }
                }
                33 -> { // SRV: rdata carries the target hostname.
                    if (data + 6 <= answer.size) {
                        // SRV rdata starts with priority, weight and port (6 bytes), then the
                        // target name.
                        val (target, _) = readName(answer, data + 6)
                        // Keyed by the owner exactly as read, so the later lookup needs the PTR
                        // instance and the SRV owner to match case for case.
                        targets[owner] = target
                    }
                }
                1 -> { // A
                    if (rdLength == 4 && data + 4 <= answer.size) {
                        addresses[owner.lowercase()] =
                            (0..3).joinToString(".") { (answer[data + it].toInt() and 0xFF).toString() }
                    }
                }
            }
            // Moves by the declared rdLength and not by how much `readName` consumed, which keeps
            // compressed rdata from skewing the position.
            at = data + rdLength
        }

        // An instance without both an SRV and an A record is dropped, and the result order follows
        // the HashSet.
        return instances.mapNotNull { instance ->
            val host = targets[instance] ?: return@mapNotNull null
            val address = addresses[host.lowercase()] ?: return@mapNotNull null
            // "DESKTOP-X._smb._tcp.local" → "DESKTOP-X"
            val name = instance.substringBefore("._smb")
            Found(address, name, "mdns")
        }
    }

    /**
     * Reads a big-endian 16-bit value and does no bounds check, so callers must guarantee that i +
     * 1 is inside the array.
     */
    private fun u16(a: ByteArray, i: Int) = ((a[i].toInt() and 0xFF) shl 8) or (a[i + 1].toInt() and 0xFF)

    /**
     * A DNS name, label by label, following compression pointers. Returns the name and where
     * the next field starts — which is NOT wherever the pointer pointed.
     */
    private fun readName(answer: ByteArray, start: Int): Pair<String, Int> {
        val parts = ArrayList<String>()
        var at = start
        // Holds the position just after the first pointer, because the caller resumes there and
        // not at the pointer's target.
        var next = -1
        var jumps = 0
        while (at < answer.size) {
            val len = answer[at].toInt() and 0xFF
            if (len == 0) {
                at += 1
                break
            }
            if ((len and 0xC0) == 0xC0) {
                // Twenty jumps stops pointer loops, and a truncated pointer ends the name with the
                // labels read so far.
                if (at + 1 >= answer.size || ++jumps > 20) break
                if (next < 0) next = at + 2
                // The low 14 bits give the offset, so C0 0C jumps to byte 12, the first byte after
                // the header.
                at = ((len and 0x3F) shl 8) or (answer[at + 1].toInt() and 0xFF)
                continue
            }
            if (at + 1 + len > answer.size) break
            parts.add(answer.copyOfRange(at + 1, at + 1 + len).decodeToString())
            at += 1 + len
        }
        // Without any pointer, the position is the byte after the zero terminator.
        return parts.joinToString(".") to (if (next >= 0) next else at)
    }
}

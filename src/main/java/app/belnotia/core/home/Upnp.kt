/*
 * Turns a media server on the local network into pages of browsable content, in steps that the
 * caller drives; this object does no network I/O itself. mSearch builds the multicast probe, and
 * reply reduces each answering datagram to a UDN and a description location. server parses the
 * fetched description into a MediaServer whose control and icon URLs go through resolve, and
 * browse and browsed build and read the ContentDirectory exchange one page at a time.
 * usualDescriptions gives description URLs to try for a host typed by hand. No state is shared
 * between calls.
 */
package app.belnotia.core.home

/**
 * UPnP/DLNA media server support: SSDP M-SEARCH and reply parsing, the
 * device-description parse (icon included), and the ContentDirectory Browse
 * request and reply.
 */
object Upnp {
    /**
     * Standard SSDP multicast group and port, also written into the HOST header of mSearch.
     */
    const val SSDP_HOST = "239.255.255.250"
    const val SSDP_PORT = 1900

    /** Default M-SEARCH target. */
    const val MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1"
    /**
     * Namespace of the Browse element in browse; server and reply match service types by the
     * substring "ContentDirectory" instead.
     */
    const val CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1"

    /** SOAPACTION header value for Browse; the value includes its own quotes. */
    const val BROWSE_ACTION = "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\""

    /** Default page size for Browse. */
    const val PAGE = 200

    /**
     * Usual (port, path) pairs where media servers serve their root device
     * description, in the order [usualDescriptions] tries them.
     */
    private val USUAL_DESC_PATHS: List<Pair<Int, String>> = listOf(
        32469 to "/DeviceDescription.xml",
        8200 to "/rootDesc.xml",
        8200 to "/description.xml",
        50001 to "/desc/device.xml",
        8096 to "/dlna/description.xml",
        5001 to "/description/fetch",
        49152 to "/description.xml",
    )

    /**
     * Candidate description URLs for the host in [typed] (an IP, an IP:port, or a
     * full URL). When a port was typed, only the entries on that port are kept;
     * otherwise the whole list is returned. A [typed] without a host yields nothing.
     */
    fun usualDescriptions(typed: String): List<String> {
        // The part after "://" is used if present, otherwise the whole text; anything from the
        // first '/' on is dropped, so "nas:8200/x" gives "nas:8200".
        val hostPort = typed.trim().substringAfter("://").substringBefore('/')
        val host = hostPort.substringBefore(':')
        if (host.isEmpty()) return emptyList()
        val typedPort = hostPort.substringAfter(':', "").toIntOrNull()
        return USUAL_DESC_PATHS
            .filter { typedPort == null || it.first == typedPort }
            .map { "http://$host:${it.first}${it.second}" }
    }

    /** SSDP M-SEARCH request for [target], with [waitSeconds] as MX. */
    fun mSearch(waitSeconds: Int = 2, target: String = MEDIA_SERVER): String =
        "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: $SSDP_HOST:$SSDP_PORT\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: $waitSeconds\r\n" +
            "ST: $target\r\n" +
            "USER-AGENT: Belnotia/1.0 UPnP/1.1\r\n" +
            "\r\n"

    /**
     * Parse one SSDP datagram (a NOTIFY or an M-SEARCH response) into a
     * [SsdpReply], or null if it is not a relevant media server reply.
     *
     * Lines may end in CR/LF or LF, and header names are matched case-insensitively.
     */
    fun reply(datagram: String): SsdpReply? {
        // Each position tries "\r\n" before "\n", so a CRLF ending is split once and leaves no
        // stray CR.
        val lines = datagram.split("\r\n", "\n")
        val first = lines.firstOrNull()?.trim().orEmpty()
        val notify = first.startsWith("NOTIFY", ignoreCase = true)
        val response = first.startsWith("HTTP/", ignoreCase = true)
        if (!notify && !response) return null

        val headers = HashMap<String, String>()
        for (line in lines.drop(1)) {
            val colon = line.indexOf(':')
            // Lines without a colon, or that start with one, are not headers; a repeated header
            // keeps its last value.
            if (colon <= 0) continue
            headers[line.substring(0, colon).trim().uppercase()] = line.substring(colon + 1).trim()
        }

        // A missing NTS header gives null, which never equals "ssdp:byebye".
        val byeBye = notify && headers["NTS"].equals("ssdp:byebye", ignoreCase = true)
        // The device description can only be fetched over HTTP(S), so a reply without such a
        // LOCATION is dropped, except a departure, which gets an empty location.
        val location = headers["LOCATION"]?.takeIf {
            it.startsWith("http://", true) || it.startsWith("https://", true)
        } ?: if (byeBye) "" else return null
        val usn = headers["USN"].orEmpty()
        // M-SEARCH responses carry ST and NOTIFY messages carry NT; ST wins if both appear.
        val type = (headers["ST"] ?: headers["NT"]).orEmpty()

        // The UDN is the part of the USN before "::"; without one the reply is dropped.
        val udn = usn.substringBefore("::").takeIf { it.isNotEmpty() } ?: return null

        // Only media servers, their ContentDirectory service, root devices or ssdp:all answers.
        val relevant = type.contains("MediaServer", true) ||
            type.contains("ContentDirectory", true) ||
            type.equals("upnp:rootdevice", true) ||
            type.equals("ssdp:all", true)
        if (!relevant) return null

        val server = headers["SERVER"].orEmpty()
        return SsdpReply(udn, location, server, byeBye)
    }

    /**
     * Parse a UPnP device description [xml]. [location] is the description URL
     * and, without a `<URLBase>`, the base for resolving the relative control and
     * icon URLs. The first device (root `<device>` or any nested one) that has a
     * ContentDirectory service with a control URL and a UDN is returned; null if
     * there is none.
     */
    fun server(xml: String, location: String): MediaServer? {
        // Returns null on an unparseable description.
        val root = Xml.parse(xml) ?: return null
        // A URLBase in the description overrides the description URL as the base for relative
        // URLs.
        val base = root.textOf("URLBase") ?: location

        // The root device comes first, and distinct drops it if it shows up again among the nested
        // devices, so it is tried only once.
        val devices = (listOfNotNull(root.child("device")) + root.all("device")).distinct()
        for (dev in devices) {
            val svc = dev.child("serviceList")?.children("service")?.firstOrNull { svc ->
                svc.textOf("serviceType")?.contains("ContentDirectory", ignoreCase = true) == true
            } ?: continue
            // A device with a ContentDirectory service but no controlURL or UDN is passed over,
            // and the next device is tried.
            val control = svc.textOf("controlURL") ?: continue
            val udn = dev.textOf("UDN") ?: continue
            // The widest PNG or JPEG icon.
            val icon = dev.child("iconList")?.children("icon")
                ?.filter { it.textOf("mimetype")?.let { m -> m.contains("png") || m.contains("jp") } == true }
                ?.maxByOrNull { it.textOf("width")?.toIntOrNull() ?: 0 }
                ?.textOf("url")

            // The display name falls back from friendlyName to modelName to a fixed label. Only
            // PNG or JPEG icons are kept ("jp" matches image/jpeg); an icon without a numeric
            // width ranks as 0, and among equal widths the first listed wins.
            return MediaServer(
                udn,
                dev.textOf("friendlyName") ?: dev.textOf("modelName") ?: "Media server",
                dev.textOf("manufacturer").orEmpty(),
                dev.textOf("modelName").orEmpty(),
                location,
                resolve(base, control),
                icon?.let { resolve(base, it) },
            )
        }
        return null
    }

    /**
     * The SOAP envelope for `ContentDirectory:1#Browse` of the direct children of
     * [objectId], starting at [start] and asking for [count] entries. [objectId]
     * is XML-escaped.
     */
    fun browse(objectId: String, start: Int, count: Int = PAGE): String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
            " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body><u:Browse xmlns:u=\"$CONTENT_DIRECTORY\">" +
            "<ObjectID>${Xml.escape(objectId)}</ObjectID>" +
            "<BrowseFlag>BrowseDirectChildren</BrowseFlag>" +
            "<Filter>*</Filter>" +
            "<StartingIndex>$start</StartingIndex>" +
            "<RequestedCount>$count</RequestedCount>" +
            "<SortCriteria></SortCriteria>" +
            "</u:Browse></s:Body></s:Envelope>"

    /**
     * The [BrowsePage] of a Browse reply [soap], or null if it is unparseable,
     * carries a SOAP Fault, or has no BrowseResponse. A reply without `<Result>`
     * gives an empty page; missing counts are reported as -1.
     */
    fun browsed(soap: String): BrowsePage? {
        val root = Xml.parse(soap) ?: return null
        // A Fault anywhere in the reply makes the whole page fail, not just come back empty.
        if (root.all("Fault").isNotEmpty()) return null
        val response = root.all("BrowseResponse").firstOrNull() ?: return null
        // The Result text is passed on as it is; no items are parsed here.
        val result = response.textOf("Result") ?: return BrowsePage("", 0, 0)
        val returned = response.textOf("NumberReturned")?.toIntOrNull() ?: -1
        val total = response.textOf("TotalMatches")?.toIntOrNull() ?: -1
        return BrowsePage(result, returned, total)
    }

    /**
     * Resolve [ref] against [base]: an absolute http(s) URL passes through; a
     * scheme-relative `//` reuses the base scheme; an absolute path is put on the
     * base origin; any other reference is resolved against the base path's
     * directory. If [base] has no scheme, [ref] is returned trimmed.
     */
    fun resolve(base: String, ref: String): String {
        val r = ref.trim()
        if (r.startsWith("http://", true) || r.startsWith("https://", true)) return r
        val scheme = base.indexOf("://")
        if (scheme < 0) return r
        // The search starts after "://", so the first '/' found begins the path; a base with no
        // path has its path start at its end.
        val pathStart = base.indexOf('/', scheme + 3).let { if (it < 0) base.length else it }
        val origin = base.substring(0, pathStart)

        if (r.startsWith("//")) return base.substring(0, scheme + 1) + r
        if (r.startsWith("/")) return origin + r

        // Relative-path reference: drop the base's last path segment (the document).
        val path = base.substring(pathStart).substringBefore('?').substringBefore('#')
        val dir = path.substringBeforeLast('/', missingDelimiterValue = "")
        return origin + dir + "/" + r
    }
}

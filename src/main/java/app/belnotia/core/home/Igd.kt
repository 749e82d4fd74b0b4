/*
 * Builds and reads the messages used to find an Internet gateway router over UPnP and to manage
 * TCP port mappings on it. search hands a target to Upnp.mSearch, location reduces a reply or
 * notification to a gateway's description URL, services reads that description for WAN connection
 * services and their control URLs, the builders make SOAP envelopes for one service, and answer
 * turns the router's reply into values or a fault. Each step needs the previous step's output, and
 * the object keeps no state beyond constants.
 */
package app.belnotia.core.home

object Igd {

    const val WAN_IP_1 = "urn:schemas-upnp-org:service:WANIPConnection:1"
    const val WAN_IP_2 = "urn:schemas-upnp-org:service:WANIPConnection:2"
    const val WAN_PPP_1 = "urn:schemas-upnp-org:service:WANPPPConnection:1"
    const val DEVICE_1 = "urn:schemas-upnp-org:device:InternetGatewayDevice:1"
    const val DEVICE_2 = "urn:schemas-upnp-org:device:InternetGatewayDevice:2"

    /** The targets to search for. */
    val SEARCHES = listOf(DEVICE_1, WAN_IP_1, WAN_PPP_1, DEVICE_2)

    /** UPnP error codes a router may answer with. */
    const val CONFLICT = 718
    const val NO_SUCH_ENTRY = 714
    const val ONLY_PERMANENT_LEASES = 725

    fun search(target: String, waitSeconds: Int = 2): String =
        Upnp.mSearch(waitSeconds, target)

    /** The LOCATION URL out of a router's answer or presence notification, or null. */
    fun location(datagram: String): String? {
        // Listing "\r\n" before "\n" means CRLF pairs split cleanly while bare LF lines still
        // work.
        val lines = datagram.split("\r\n", "\n")
        val first = lines.firstOrNull()?.trim() ?: return null
        // Only search replies (HTTP status lines) and NOTIFY announcements are read; any other
        // first line gives null.
        if (!first.startsWith("HTTP/", true) && !first.startsWith("NOTIFY", true)) return null
        val headers = lines.drop(1).mapNotNull { line ->
            val at = line.indexOf(':')
            if (at <= 0) null else line.substring(0, at).trim().uppercase() to
                line.substring(at + 1).trim()
        }.toMap()
        // ST comes from search replies and NT from notifications; ST wins when both are present.
        val target = headers["ST"] ?: headers["NT"] ?: return null
        if (listOf("InternetGatewayDevice", "WANIPConnection", "WANPPPConnection")
                .none { target.contains(it, true) }
        ) {
            return null
        }
        // A location that is not plain http gives null.
        return headers["LOCATION"]?.takeIf { it.startsWith("http://", true) }
    }

    /** A service a router's device description offers, with the URL to call it on. */
    data class Service(val type: String, val control: String)

    /**
     * Finds the WAN connection services that can map ports, and their control URLs,
     * WANIPConnection services first.
     */
    fun services(xml: String, location: String): List<Service> {
        val root = Xml.parse(xml) ?: return emptyList()
        /**
         * A URLBase in the description, when present, replaces the location as the base for
         * relative control URLs.
         */
        val base = root.textOf("URLBase") ?: location
        /**
         * sortedBy is stable, so each group keeps document order, and distinct then drops repeated
         * type and URL pairs, keeping the first.
         */
        return root.all("service").mapNotNull { element ->
            val type = element.textOf("serviceType") ?: return@mapNotNull null
            if (!type.contains("WANIPConnection", true) && !type.contains("WANPPPConnection", true)) return@mapNotNull null
            val control = element.textOf("controlURL") ?: return@mapNotNull null
            Service(type, Upnp.resolve(base, control))
        }.sortedBy { if (it.type.contains("WANIPConnection", true)) 0 else 1 }.distinct()
    }

    /**
     * Gives the quoted form, e.g. "urn:...:1#AddPortMapping" in quotes.
     */
    fun soapAction(service: String, action: String): String = "\"$service#$action\""

    /** A SOAP envelope. Arguments are `(name, value)` pairs, written in the given order. */
    fun soap(service: String, action: String, args: List<Pair<String, String>> = emptyList()): String {
        // Values are escaped but names are written as given, so names must be plain element names.
        val body = args.joinToString("") { (name, value) ->
            "<$name>${Xml.escape(value)}</$name>"
        }
        return "<?xml version=\"1.0\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body><u:$action xmlns:u=\"$service\">$body</u:$action></s:Body></s:Envelope>"
    }

    fun externalAddress(service: String): String =
        soap(service, "GetExternalIPAddress")

    /**
     * Every mapping is TCP, enabled and has an empty remote host.
     */
    fun addPortMapping(
        service: String,
        externalPort: Int,
        internalClient: String,
        internalPort: Int,
        leaseSeconds: Int,
        description: String,
    ): String = soap(
        service,
        "AddPortMapping",
        listOf(
            "NewRemoteHost" to "",
            "NewExternalPort" to externalPort.toString(),
            "NewProtocol" to "TCP",
            "NewInternalPort" to internalPort.toString(),
            "NewInternalClient" to internalClient,
            "NewEnabled" to "1",
            "NewPortMappingDescription" to description,
            "NewLeaseDuration" to leaseSeconds.toString(),
        ),
    )

    fun deletePortMapping(service: String, externalPort: Int): String = soap(
        service,
        "DeletePortMapping",
        listOf(
            "NewRemoteHost" to "",
            "NewExternalPort" to externalPort.toString(),
            "NewProtocol" to "TCP",
        ),
    )

    /** Asks for the mapping on an external port, without changing anything. */
    fun specificEntry(service: String, externalPort: Int): String = soap(
        service,
        "GetSpecificPortMappingEntry",
        listOf(
            "NewRemoteHost" to "",
            "NewExternalPort" to externalPort.toString(),
            "NewProtocol" to "TCP",
        ),
    )

    /** The outcome of one SOAP call. */
    sealed class Answer {
        data class Ok(val values: Map<String, String>) : Answer()
        data class Fault(val code: Int, val description: String) : Answer()
    }

    /**
     * Faults are checked first because they sit inside Body too. A missing or non-numeric
     * errorCode gives code 0, while "718" gives 718, the CONFLICT code. Unparsable XML or no Body
     * gives null.
     */
    fun answer(xml: String): Answer? {
        val root = Xml.parse(xml) ?: return null
        root.all("Fault").firstOrNull()?.let { fault ->
            val detail = fault.all("UPnPError").firstOrNull()
            return Answer.Fault(
                code = detail?.textOf("errorCode")?.trim()?.toIntOrNull() ?: 0,
                description = detail?.textOf("errorDescription") ?: "",
            )
        }
        val body = root.all("Body").firstOrNull() ?: return null
        // The response element is the first child of Body; an empty Body counts as success with no
        // values.
        val response = body.children.firstOrNull()
            ?: return Answer.Ok(emptyMap())
        // Values are keyed by local name and trimmed; a repeated name keeps its last value.
        return Answer.Ok(response.children.associate { it.local to it.text.trim() })
    }
}

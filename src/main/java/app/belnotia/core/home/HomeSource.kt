package app.belnotia.core.home

/**
 * URLs `dlna://` de un servidor de Casa: `dlna://<udn>?n=<nombre>&l=<dirección>`,
 * con cada parte codificada en porcentaje.
 */
object HomeSource {
    const val SCHEME = "dlna://"

    fun isHome(url: String?): Boolean = url != null && url.startsWith(SCHEME)

    /** Si la URL es de una fuente de vídeos de Casa: DLNA, SMB o lista de [BelnotiaHome]. */
    fun isHomeVideos(url: String?): Boolean =
        isHome(url) || SmbSource.isSmb(url) || (url != null && BelnotiaHome.isList(url))

    /** Nombre mostrable de la lista según su esquema: DLNA, SMB o [BelnotiaHome]. */
    fun listName(url: String): String? =
        name(url) ?: SmbSource.name(url) ?: BelnotiaHome.name(url)

    fun url(server: MediaServer): String = url(server.udn, server.name, server.location)

    /** URL `dlna://` a partir del UDN (sin `uuid:`), el nombre y la dirección. */
    fun url(udn: String, name: String, location: String): String =
        "$SCHEME${encode(udn.removePrefix("uuid:"))}?n=${encode(name)}&l=${encode(location)}"

    /**
     * The "uuid:" prefix removed when building is added back, so a stored "abc" returns as
     * "uuid:abc".
     */
    fun udn(url: String): String? = if (!isHome(url)) null
        else "uuid:" + decode(url.removePrefix(SCHEME).substringBefore('?'))

    /** Nombre del servidor. */
    fun name(url: String): String? = param(url, "n")

    /** Última dirección conocida del servidor. */
    fun location(url: String): String? = param(url, "l")

    /** La misma URL con otra dirección; sin UDN se devuelve tal cual. */
    fun moved(url: String, location: String): String {
        val udn = udn(url) ?: return url
        return url(udn, name(url).orEmpty(), location)
    }

    private fun param(url: String, key: String): String? {
        if (!isHome(url)) return null
        // Only the first matching parameter counts. An empty value such as "n=" gives null, as
        // does a URL with no query.
        val query = url.substringAfter('?', "")
        for (p in query.split('&')) {
            val v = if (p.startsWith("$key=")) p.substring(key.length + 1) else continue
            return decode(v).ifEmpty { null }
        }
        return null
    }

    // Percent-encoding MÍNIMO (solo RFC 3986 no reservados sin escapar): el udn, el
    // nombre y la dirección no deben romper separadores de la URL.
    private fun encode(s: String): String = pctEncode(s)

    private fun decode(s: String): String = pctDecode(s)
}

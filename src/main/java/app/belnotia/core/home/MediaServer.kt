/*
 * Holds one discovered media server's description fields and derives two display values from them.
 * The first is the bare host taken from the description URL. The second is a short vendor label
 * matched against a fixed pattern table, falling back to the model or manufacturer.
 */
package app.belnotia.core.home

/** A UPnP MediaServer/DLNA server found on the LAN. */
data class MediaServer(
    val udn: String,
    val name: String,
    val manufacturer: String,
    val model: String,
    /** Root description URL (the SSDP LOCATION). */
    val location: String,
    /** Control URL of the content service. */
    val control: String,
    val icon: String?,
) {
    val host: String get() = location.substringAfter("://").substringBefore('/').substringBefore(':')

    /**
     * Human label for the fingerprint ("Serviio", "Plex", "Windows"…); falls back
     * to the model, or the manufacturer when the model is empty.
     */
    val kind: String get() {
        // Manufacturer, model and name are joined so that a pattern may match in any of them.
        val s = "$manufacturer $model $name"
        // KINDS is scanned in order and the first case-insensitive match wins, so "Windows Media"
        // and "Microsoft" both give "Windows". With no match and an empty model, the manufacturer
        // is used.
        return KINDS.firstOrNull { (pat, _) -> s.contains(pat, ignoreCase = true) }?.second
            ?: model.ifEmpty { manufacturer }
    }

    private companion object {
        val KINDS = listOf(
            "Windows Media" to "Windows",
            "Microsoft"     to "Windows",
            "Plex"          to "Plex",
            "Jellyfin"      to "Jellyfin",
            "Emby"          to "Emby",
            "Synology"      to "Synology",
            "QNAP"          to "QNAP",
            "MiniDLNA"      to "MiniDLNA",
            "ReadyMedia"    to "MiniDLNA",
            "Serviio"       to "Serviio",
            "Universal Media Server" to "UMS",
            "Kodi"          to "Kodi",
            "Western Digital" to "WD",
            "Asustor"       to "Asustor",
            "Fritz"         to "FRITZ!Box",
            "TrueNAS"       to "TrueNAS",
            "Belnotia"       to "Belnotia",
        )
    }
}

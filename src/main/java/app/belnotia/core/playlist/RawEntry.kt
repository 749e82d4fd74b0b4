/*
 * Represents one playlist entry as read, keeping XMLTV attributes, player directives and unknown
 * directive lines apart. The tvg accessors read the attributes map on every call. toString prints
 * only the map keys and a redacted URL, so option values and the full address stay out of string
 * output.
 */
package app.belnotia.core.playlist

import app.belnotia.core.security.Redaction

/**
 * Una entrada del M3U tal cual la trae el servidor.
 *
 * Los atributos XMLTV (tvg-id, tvg-name, tvg-logo) se guardan **íntegros** en `attributes`.
 *
 * Los directivos VLC (#EXTVLCOPT:...) y Kodi (#KODIPROP:...) de la entrada se guardan en
 * `vlcOptions` y `kodiProperties`. Los directivos desconocidos se conservan aparte en
 * `extraDirectives`.
 */
data class RawEntry(
    val ordinal: Int,
    val lineNumber: Int,
    val url: String,
    val title: String,
    val durationSeconds: Double?,
    val attributes: Map<String, String>,
    val groupTitle: String?,
    val vlcOptions: Map<String, String>,
    val kodiProperties: Map<String, String>,
    val extraDirectives: List<String>,
) {
    /** XMLTV: clave estable para cruzar con una guía. */
    val tvgId: String? get() = attributes["tvg-id"]?.takeIf { it.isNotBlank() }
    /**
     * As with tvgId, a blank value yields null, so callers see a missing attribute and an empty
     * one the same way.
     */
    val tvgName: String? get() = attributes["tvg-name"]?.takeIf { it.isNotBlank() }
    val tvgLogo: String? get() = attributes["tvg-logo"]?.takeIf { it.isNotBlank() }

    // La URL nunca se filtra en logs con formato por accidente (`"$entry"`); ver Redaction.
    override fun toString(): String =
        "RawEntry(ordinal=$ordinal, line=$lineNumber, title=$title, group=$groupTitle, " +
            "url=${Redaction.redactUrl(url)}, attributes=${attributes.keys}, " +
            "vlcOptions=${vlcOptions.keys}, kodiProperties=${kodiProperties.keys})"
}

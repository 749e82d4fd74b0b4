/*
 * Holds a title with its optional group, URL, tvg id and duration; toString shows the URL only
 * after Redaction.redactUrl.
 */
package app.belnotia.core.normalize

import app.belnotia.core.security.Redaction

data class TitleContext(
    val title: String,
    val groupTitle: String? = null,
    val url: String? = null,
    val tvgId: String? = null,
    val durationSeconds: Double? = null,
) {
    /** La URL se muestra redactada. */
    override fun toString(): String =
        "TitleContext(title=$title, group=$groupTitle, url=${url?.let(Redaction::redactUrl)}, tvgId=$tvgId, duration=$durationSeconds)"
}

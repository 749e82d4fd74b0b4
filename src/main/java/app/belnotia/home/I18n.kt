/*
 * Translates the agent's texts. The keys are the Spanish source sentences themselves, as in
 * gettext: a language without a catalogue, or a sentence missing from one, shows the Spanish.
 * Catalogues are optional resources: /i18n/index.json lists their codes (["en", "pt-br", …]) and
 * /i18n/<code>.json maps each Spanish sentence to its translation.
 */
package app.belnotia.home

import app.belnotia.core.i18n.AppLanguage
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object I18n {
    /** The language the sentences are written in. */
    private const val SOURCE = "es"

    private val catalogues = ConcurrentHashMap<String, Map<String, String>>()

    /** Codes with a catalogue, Spanish first. */
    private val languages: List<String> by lazy {
        val listed = (resource("/i18n/index.json")?.let { runCatching { Json.parse(it) }.getOrNull() } as? List<*>)
            .orEmpty().filterIsInstance<String>().map { it.lowercase() }
        (listOf(SOURCE) + listed).distinct()
    }

    /** The language of this system (JVM default locale), or Spanish. */
    private val system: String by lazy { match(Locale.getDefault().toLanguageTag()) ?: SOURCE }

    /**
     * [source] in the system's language; `{0}`, `{1}`… take the [args] in order. Plain
     * replacement, not MessageFormat, so apostrophes in a translation stay as they are.
     */
    fun tr(source: String, vararg args: Any?): String {
        var s = catalogue(system)[source] ?: source
        args.forEachIndexed { i, a -> s = s.replace("{$i}", a.toString()) }
        return s
    }

    /**
     * For the window's page (`/local/i18n?langs=es-ES,en;q=0.8`): the first of the browser's
     * languages that has a catalogue, else the system's, and its strings.
     */
    fun page(langs: String?): String {
        val lang = langs.orEmpty().split(',')
            .map { it.substringBefore(';').trim() }
            .filter { it.isNotEmpty() }
            .firstNotNullOfOrNull { match(it) } ?: system
        return Json.write(mapOf("lang" to lang, "strings" to catalogue(lang)))
    }

    private fun match(tag: String): String? = AppLanguage.match(tag, languages)

    private fun catalogue(code: String): Map<String, String> =
        if (code == SOURCE) emptyMap()
        else catalogues.getOrPut(code) {
            val o = resource("/i18n/$code.json")?.let { runCatching { Json.parse(it) }.getOrNull() } as? Map<*, *>
            o.orEmpty().entries.mapNotNull { (k, v) -> if (k is String && v is String) k to v else null }.toMap()
        }

    private fun resource(name: String): String? =
        I18n::class.java.getResourceAsStream(name)?.use { String(it.readAllBytes(), StandardCharsets.UTF_8) }
}

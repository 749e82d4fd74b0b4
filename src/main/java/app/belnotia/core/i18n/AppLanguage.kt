/*
 * Maps a locale tag to one of the language codes the app ships, and gives the plural category for
 * a count. match normalizes the tag and builds an ordered list of acceptable codes, then returns
 * the first one found in supported. pick adds the English fallback on top of match. pluralForm is
 * independent of both and works on the absolute value of the count.
 */
package app.belnotia.core.i18n

/**
 * Resolves a language tag to one of the [supported] codes, falling back to
 * English. Pure logic (no Android) so the matching is unit-testable.
 *
 * Codes are the forms `en`, `pt`, `pt-br`, `es`, `es-419`, `no`, ….
 */
object AppLanguage {
    const val FALLBACK: String = "en"

    /**
     * Best variant/primary match of [tag] (a BCP-47 tag like `pt-BR`,
     * `es-MX`, `nb`, `ru`) within [supported], or null when none applies.
     *
     * Special rules:
     *  - `es-<region>` with a non-Spanish region (e.g. `es-MX`, `es-CO`) prefers
     *    `es-419`; plain `es`/`es-ES` prefers `es`.
     *  - `pt-BR` prefers `pt-br`; other Portuguese prefers `pt`.
     *  - `nb`/`nn` (Bokmål/Nynorsk) map to the single Norwegian code `no`.
     */
    fun match(tag: String, supported: List<String>): String? {
        // Underscores and case are normalized, so pt_BR and PT-br both become pt-br; the supported
        // codes must therefore be lowercase to match.
        val normalized = tag.trim()
            .replace('_', '-')
            .lowercase()
        val parts = normalized.split('-')
        val language = parts.first()
        // Region sub-tag: 2 chars, or `419` (Latin America); a script subtag is skipped.
        val region = parts.drop(1).firstOrNull { it.length == 2 || it == "419" }

        // Lists candidates in preference order: es-MX gives [es-419, es], so plain es is still
        // used when it is the only one supported, and pt-PT gives [pt, pt-br]. Any other language
        // is tried only by its primary subtag.
        val wanted = when (language) {
            "es" -> when {
                region == null || region == "es" -> listOf("es", "es-419")
                else -> listOf("es-419", "es")
            }
            "no", "nb", "nn" -> listOf("no")
            "pt" -> if (region == "br") listOf("pt-br", "pt") else listOf("pt", "pt-br")
            else -> listOf(language)
        }
        // Returns null when no candidate is supported, e.g. de against supported [en, pt].
        return wanted.firstOrNull { it in supported }
    }

    /** The supported code to run with: [match] or [FALLBACK] (en). */
    fun pick(tag: String, supported: List<String>): String = match(tag, supported) ?: FALLBACK

    /**
     * CLDR plural category for [n] in language [code] — one of `one`, `few`,
     * `many`, `other`.
     */
    fun pluralForm(code: String, n: Int): String {
        val a = kotlin.math.abs(n)
        // The last digit and the last two digits drive the Slavic rules. For 21, i10 = 1 and i100
        // = 21, so Russian gives one; for 11, i100 = 11, so it gives many.
        val i10 = a % 10
        val i100 = a % 100
        return when (code) {
            // French: 0 and 1 are singular.
            "fr" -> if (a <= 1) "one" else "other"
            // Portuguese (any region): 0 and 1 are singular.
            "pt", "pt-br" -> if (a <= 1) "one" else "other"
            // Romanian: few = 0 or i%100 in 1..19.
            "ro" -> when {
                a == 1 -> "one"
                // 0 and 101 (i100 = 1) are few, while 20 is other.
                a == 0 || i100 in 1..19 -> "few"
                else -> "other"
            }
            // Czech: few = 2..4
            "cs" -> when (a) {
                1 -> "one"
                in 2..4 -> "few"
                else -> "other"
            }
            // Polish: few = i%10 in 2..4 and i%100 not in 12..14; many otherwise.
            "pl" -> when {
                a == 1 -> "one"
                // 22 is few, but 12 and 0 fall through to many.
                i10 in 2..4 && i100 !in 12..14 -> "few"
                else -> "many"
            }
            // Russian: one = i%10==1 and i%100!=11; few = i%10 in 2..4 and
            // i%100 not in 12..14; many otherwise.
            "ru" -> when {
                i10 == 1 && i100 != 11 -> "one"
                i10 in 2..4 && i100 !in 12..14 -> "few"
                else -> "many"
            }
            // All others: only 1 is singular.
            else -> if (a == 1) "one" else "other"
        }
    }
}

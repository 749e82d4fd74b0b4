/*
 * Reads a free-text track label into a language code plus forced and SDH flags. `read` folds the
 * label through `TextFold.matchKey` and splits it into words. It then scans from the last word
 * backwards, first trying two- or three-word entries of `PHRASES` that end at the current word,
 * then checking the single word against `FORCED`, `SDH`, `IGNORED` and `LANGUAGES`. The scan stops
 * at the first word it cannot classify, so only the trailing run of known words counts. When no
 * language is found, the trimmed raw label is kept as a display name instead.
 */
package app.belnotia.core.home

import app.belnotia.core.text.TextFold

/**
 * Lee un rótulo de pista en texto libre y reconoce el idioma, el rasgo de
 * forzada y el de subtítulo para sordos (SDH).
 */
object TrackLanguage {

    /** Rótulo leído — idioma al código BCP-47 que figura en el mapa, o null. */
    class Read(val language: String?, val forced: Boolean, val sdh: Boolean, val name: String?)

    /**
     * Words that only set the forced flag; they are checked before `LANGUAGES`, so none of them
     * can be read as a language.
     */
    private val FORCED = setOf("forced", "forzados", "forzado", "forzosos", "force", "forces", "erzwungen", "forcados")
    /**
     * Checked before the bare "hi" rule and before `LANGUAGES`; "hi" is not listed here because
     * its meaning depends on whether a language was also found.
     */
    private val SDH = setOf("sdh", "cc", "hoh", "deaf", "sordos", "hearing", "impaired", "ccsdh")
    /**
     * Filler words skipped without ending the scan, so "English Subtitles" still yields en.
     */
    private val IGNORED = setOf(
        "sub", "subs", "subtitle", "subtitles", "subtitulo", "subtitulos", "default", "full", "track", "audio",
        "para", "for", "the", "und",
    )

    // tag plegado → código BCP-47. Las variantes de escritura (chino
    // tradicional) o de región se captan ANTES por frase.
    private val LANGUAGES: Map<String, String> = buildMap {
        /**
         * Registers the code under its part before any hyphen, lowercased, plus each alias; a
         * later put for the same key overwrites an earlier one.
         */
        fun lang(code: String, vararg words: String) {
            put(code.substringBefore('-').lowercase(), code)
            words.forEach { put(it, code) }
        }
        lang("es", "spa", "esp", "spanish", "espanol", "castellano", "cas", "castilian", "spain")
        lang("en", "eng", "english", "ingles", "inglesa")
        lang("fr", "fre", "fra", "french", "francais", "frances", "francesa")
        lang("de", "ger", "deu", "german", "deutsch", "aleman", "alemana")
        lang("it", "ita", "italian", "italiano", "italiana")
        lang("pt", "por", "portuguese", "portugues", "portuguesa")
        lang("nl", "dut", "nld", "dutch", "nederlands", "holandes", "flemish")
        lang("pl", "pol", "polish", "polski", "polaco")
        lang("ru", "rus", "russian", "ruso", "russkiy")
        lang("ja", "jpn", "japanese", "japones", "nihongo")
        lang("ko", "kor", "korean", "coreano")
        lang("zh", "chi", "zho", "chinese", "chino", "mandarin")
        lang("ar", "ara", "arabic", "arabe")
        lang("tr", "tur", "turkish", "turkce", "turco")
        lang("ro", "rum", "ron", "romanian", "romana", "rumano")
        lang("sv", "swe", "swedish", "svenska", "sueco")
        lang("no", "nor", "nob", "norwegian", "norsk", "noruego")
        lang("da", "dan", "danish", "dansk", "danes")
        lang("fi", "fin", "finnish", "suomi", "finlandes")
        lang("hu", "hun", "hungarian", "magyar", "hungaro")
        lang("cs", "cze", "ces", "czech", "cestina", "checo")
        lang("el", "gre", "ell", "greek", "griego")
        lang("he", "heb", "hebrew", "hebreo")
        lang("th", "tha", "thai", "tailandes")
        lang("vi", "vie", "vietnamese", "vietnamita")
        lang("uk", "ukr", "ukrainian", "ucraniano")
        lang("ca", "cat", "catalan", "catala")
        lang("eu", "baq", "eus", "basque", "euskera", "euskara", "vasco")
        lang("gl", "glg", "galician", "gallego", "galego")
        lang("hr", "hrv", "croatian", "hrvatski", "croata")
        lang("sr", "srp", "serbian", "srpski", "serbio")
        lang("bg", "bul", "bulgarian", "bulgaro")
        lang("sk", "slo", "slk", "slovak", "eslovaco")
        lang("sl", "slv", "slovenian", "slovene", "esloveno")
        lang("id", "ind", "indonesian", "indonesio")
        lang("ms", "msa", "malay", "malayo")
        lang("fa", "per", "fas", "persian", "farsi", "persa")
        lang("is", "ice", "isl", "icelandic", "islandes")
        /**
         * Hindi gets no two-letter key here, because "hi" is resolved after the scan in `read`.
         */
        put("hin", "hi"); put("hindi", "hi")
        /**
         * Single words that stand for regional variants on their own, without needing a phrase.
         */
        put("latino", "es-419"); put("lat", "es-419"); put("latam", "es-419")
        put("latinoamericano", "es-419")
        put("brazilian", "pt-BR"); put("brasileiro", "pt-BR")
        put("brasil", "pt-BR"); put("brazil", "pt-BR"); put("ptbr", "pt-BR")
    }

    // frases plegadas (2–3 palabras) que deciden el código antes de leer
    // cada palabra por su cuenta.
    private val PHRASES: Map<String, String> = mapOf(
        "es 419" to "es-419",
        "es la" to "es-419",
        "es mx" to "es-419",
        "es lat" to "es-419",
        "es us" to "es-419",
        "es es" to "es",
        "spa lat" to "es-419",
        "spanish latin" to "es-419",
        "spanish latino" to "es-419",
        "latin spanish" to "es-419",
        "spanish latin america" to "es-419",
        "latin american spanish" to "es-419",
        "espanol latino" to "es-419",
        "espanol latinoamerica" to "es-419",
        "espanol latam" to "es-419",
        "spanish latam" to "es-419",
        "spanish spain" to "es",
        "espanol espana" to "es",
        "spanish castilian" to "es",
        "european spanish" to "es",
        "pt br" to "pt-BR",
        "por br" to "pt-BR",
        "portuguese brazil" to "pt-BR",
        "portuguese brazilian" to "pt-BR",
        "brazilian portuguese" to "pt-BR",
        "portugues brasil" to "pt-BR",
        "portugues brasileiro" to "pt-BR",
        "pt pt" to "pt",
        "portuguese portugal" to "pt",
        "european portuguese" to "pt",
        "zh hans" to "zh",
        "zh cn" to "zh",
        "chinese simplified" to "zh",
        "simplified chinese" to "zh",
        "zh hant" to "zh-TW",
        "zh tw" to "zh-TW",
        "zh hk" to "zh-TW",
        "chinese traditional" to "zh-TW",
        "traditional chinese" to "zh-TW",
        "en us" to "en",
        "en gb" to "en",
        "fr ca" to "fr",
        "fr fr" to "fr",
        "de de" to "de",
    )

    fun read(tag: String): Read {
        val words = TextFold.matchKey(tag).split(' ').filter { it.isNotEmpty() }
        var language: String? = null
        var forced = false
        var sdh = false
        var hi = false
        // `i` counts the words not yet read, walking from the end. Language is only filled while
        // it is null, so when several languages appear, the rightmost one wins.
        var i = words.size
        while (i > 0) {
            var phraseCode: String? = null
            var phraseLen = 0
            // Longest match first: for "spanish latin america" the three-word entry is found
            // before any two-word one, and phrases of length 1 are never tried.
            var len = minOf(3, i)
            while (len >= 2) {
                val code = PHRASES[words.subList(i - len, i).joinToString(" ")]
                if (code != null) {
                    phraseCode = code
                    phraseLen = len
                    break
                }
                len--
            }
            if (phraseCode != null) {
                if (language == null) language = phraseCode
                // A matched phrase consumes all its words at once, so its parts are not read again
                // as single words.
                i -= phraseLen
                continue
            }
            val w = words[i - 1]
            when {
                w in FORCED -> forced = true
                w in SDH -> sdh = true
                w == "hi" -> hi = true
                w in IGNORED -> Unit
                // Track numbers of up to two digits, as in "English 2", are skipped.
                w.all(Char::isDigit) && w.length <= 2 -> Unit
                else -> {
                    // An unknown word ends the scan. For "Commentary English", english gives en,
                    // then commentary breaks the loop.
                    val code = LANGUAGES[w]
                    if (code != null) {
                        if (language == null) language = code
                    } else break
                }
            }
            i--
        }
        if (hi) {
            // "hi" solo es hindi; junto a otro idioma marca SDH (hearing impaired).
            if (language == null) language = "hi" else sdh = true
        }
        // The name is kept only when no language was recognised. It is trimmed of spaces, dots,
        // underscores and hyphens at both ends, and a label made only of those yields null.
        val name = if (language != null) null else tag.trim(' ', '.', '_', '-').takeIf { it.isNotEmpty() }
        return Read(language, forced, sdh, name)
    }
}

/*
 * Reads a listing's title, its audio labels and its group name to decide which language copy it
 * claims to be, then ranks copies against the language the user asked for. Titles go through
 * explicit, which checks audio labels and then bracketed and trailing words via words and
 * fromWords; regionOf is the fallback from detected languages and countries. Separately, heard and
 * iso reduce audio track tags to one code, and effective settles a clash between the listed and
 * the heard copy. score, rank and comparator order listings, and present uses the same comparator
 * with no preference.
 */
package app.belnotia.core.normalize

import app.belnotia.core.text.TextFold

/**
 * The copy that a listing says it is: castellano, latino, subtitled, original
 * or several languages.
 *
 * The answer comes from the audio labels of a title when it has them, then
 * from the words in its brackets and its trailing part, then from the
 * languages and countries found in it. What a player hears in the tracks is
 * weighed against the listed copy in [effective].
 */
object CopyLanguage {

    /**
     * Copy codes shared by every method here; the Latin American copy uses the "es-419" region
     * tag, and the remaining named codes are two-letter ISO language codes.
     */
    const val CASTILIAN = "es"
    const val LATAM     = "es-419"
    const val SUBTITLED = "vose"
    const val ORIGINAL  = "vo"
    const val MULTI     = "multi"
    const val ANY       = "any"

    /** The preferences the user can ask for. */
    val PREFERENCES = listOf(ANY, CASTILIAN, LATAM, SUBTITLED)

    /** The codes that have a name of their own. */
    val NAMED = listOf(
        CASTILIAN, LATAM, SUBTITLED, ORIGINAL, MULTI,
        "en", "fr", "de", "it", "pt", "nl", "pl", "tr", "ro", "ar", "ru", "ja", "ko", "zh",
    )

    /** Prefix of a heard code that [effective] strips before weighing it. */
    const val PROVIDER = "~"

    /** Only this many characters of a title are read. */
    private const val MAX_TITLE = 512

    /** The order in which audio labels name a copy, the most specific first. */
    private val LABEL_ORDER = listOf("VOSE", "VOS", "MULTI", "DUAL", "VO")

    /** What separates words, and where a title names its copy: a bracket, or a dash and what comes after. */
    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")
    /**
     * Captures 1 to 40 characters inside one pair of square or round brackets that holds no nested
     * bracket.
     */
    private val BRACKETED = Regex("[\\[(]([^\\[\\]()]{1,40})[\\])]")
    /**
     * Captures the last 2 to 30 characters after a whitespace and a dash or pipe, as long as that
     * tail holds no further dash, pipe or bracket.
     */
    private val TRAILING  = Regex("\\s[-–—|]\\s*([^\\-–—|\\[\\]()]{2,30})$")
    /** A title that opens with a release group's tag: "[EVA]", "EVA:", "EVA -". */
    private val GROUP_PREFIX = Regex("^\\s*[\\[(|]?\\s*([A-Za-z]{2,5})\\s*(?:[\\])|:]|\\s-)")

    /**
     * Three-letter track tags mapped to two-letter codes; both alternate three-letter spellings of
     * a language map to the same code, for example "ger" and "deu" to "de".
     */
    private val TRACK_CODES = mapOf(
        "spa" to "es",   "esp" to "es",  "cas" to "es",
        "eng" to "en",   "ing" to "en",
        "fre" to "fr",   "fra" to "fr",
        "ger" to "de",   "deu" to "de",
        "ita" to "it",   "por" to "pt",
        "dut" to "nl",   "nld" to "nl",
        "pol" to "pl",   "tur" to "tr",  "rum" to "ro", "ron" to "ro",
        "ara" to "ar",   "jpn" to "ja",  "kor" to "ko",
        "chi" to "zh",   "zho" to "zh",  "rus" to "ru",
    )

    /**
     * Country codes that turn Spanish into the Latin American copy, both in regionOf and in iso.
     */
    private val LATAM_COUNTRIES = setOf(
        "MX", "AR", "CO", "CL", "PE", "VE", "EC", "UY", "PY", "BO",
        "GT", "CR", "PA", "DO", "HN", "SV", "NI", "CU", "PR",
    )

    /** Código de la copia al nombre con el que se muestra. */
    fun label(code: String?): String? = when (code) {
        // Spanish display names; a null code or one with no entry gives null.
        SUBTITLED -> "V.O. subtitulada"
        MULTI     -> "Varios idiomas"
        ORIGINAL  -> "Versión original"
        CASTILIAN -> "Castellano"
        LATAM     -> "Latino"
        "en" -> "Inglés";    "fr" -> "Francés"; "de" -> "Alemán"; "it" -> "Italiano"
        "pt" -> "Portugués"; "nl" -> "Neerlandés"; "pl" -> "Polaco"
        "tr" -> "Turco";     "ro" -> "Rumano";  "ar" -> "Árabe";  "ja" -> "Japonés"
        "ko" -> "Coreano";   "zh" -> "Chino";   "ru" -> "Ruso"
        else -> null
    }

    /** The words, already folded, that name a copy, by kind. */
    private val SUBTITLE_WORDS = setOf(
        "vose", "vos", "vosi", "sub", "subs", "subt", "subtit",
        "subtitulado", "subtitulada", "subtitulados", "subtituladas",
        "subtitulos", "subtitled", "subtitles",
        "legendado", "legendados", "legendas",
        "sottotitolato", "sottotitoli", "vostfr",
    )
    /**
     * Matched after the subtitle words, so a title that has both "dual" and "sub" ends up
     * subtitled.
     */
    private val MULTI_WORDS = setOf(
        "dual", "multi", "mul", "multiaudio", "multilenguaje",
        "multilang", "multilanguage", "multiidioma",
    )
    /**
     * Outranks the Castilian words, so "latino" together with "spanish" gives es-419.
     */
    private val LATAM_WORDS = setOf(
        "latino", "latina", "latinos", "latinas", "latam", "lat",
        "latinoamerica", "latinoamericano", "latinoamericana",
        "latinoamericanos", "hispanoamerica",
    )
    /**
     * Also holds "esp" and "spa", so those abbreviations count as Castilian when they appear in
     * title text.
     */
    private val CASTILIAN_WORDS = setOf(
        "castellano", "castellana", "espanol", "espanola", "spanish",
        "espana", "spain", "esp", "spa",
    )
    /**
     * Lowest-ranked words; they are used only when no copy word from the other sets is present.
     */
    private val OTHER_WORDS = mapOf(
        "english" to "en", "ingles" to "en",
        "french" to "fr",  "frances" to "fr", "francais" to "fr",
        "german" to "de",  "aleman" to "de",  "deutsch" to "de",
        "italian" to "it", "italiano" to "it",
        "portuguese" to "pt", "portugues" to "pt",
    )

    /**
     * Piezas de un título que no dicen nada de la copia.
     *
     * El final tras un guion solo se lee si todas sus palabras son de estas o
     * del vocabulario; si no, es parte del nombre del título.
     */
    private val FILLER = setOf(
        "audio", "idioma", "version", "versione", "original", "originale",
        "y", "e", "and", "con", "with", "en", "in", "doblada", "doblado",
    )

    /**
     * Built lazily from the sets above; explicit uses it together with FILLER to accept or reject
     * a title's trailing part.
     */
    private val VOCABULARY: Set<String> by lazy {
        SUBTITLE_WORDS + MULTI_WORDS + LATAM_WORDS + CASTILIAN_WORDS +
            OTHER_WORDS.keys + setOf("vo", "ov")
    }

    /**
     * La copia que dice ser el título, o null si no lo dice.
     *
     * Primero lo que el título declara; si no declara nada, la región de sus
     * idiomas, salvo que el grupo diga V.O., subtitulada o varios idiomas, o
     * diga latino donde la región solo dice español.
     */
    fun of(analysis: TitleAnalysis, title: String, groupCode: String?): String? {
        // A declared copy always wins over one inferred from the languages and countries.
        explicit(analysis, title)?.let { return it }
        // For example, a region of "es" with a group code of es-419 becomes es-419, while a region
        // of "en" with a group code of "vose" becomes "vose".
        val region = regionOf(analysis.languages, analysis.countries)
        return when {
            region == null -> groupCode
            groupCode == null -> region
            groupCode == SUBTITLED || groupCode == ORIGINAL || groupCode == MULTI -> groupCode
            region == CASTILIAN && groupCode == LATAM -> LATAM
            else -> region
        }
    }

    /**
     * La copia que dice un nombre de grupo, o null si no hay forma de decirlo.
     *
     * Primero por sus palabras; si no las hay, por la insignia de región con
     * la que abre.
     */
    fun ofGroup(group: String): String? {
        // A blank group never reaches the regex lookup.
        if (group.isBlank()) return null
        val lead = words(group)
        fromWords(lead)?.let { return it }

        // Los grupos que abren con su insignia: la región de la insignia decide.
        val code = GROUP_PREFIX.find(group)?.groupValues?.get(1)?.uppercase() ?: return null
        // The group tag is uppercased before the lookup, so "[eva]" and "EVA:" both look up "EVA";
        // an unknown tag gives null.
        val tag = Tags.region[code] ?: return null
        // A region tag that carries an audio label decides through labelCode; if it has none, its
        // language and country go through regionOf.
        tag.audioLabel?.let { return labelCode(it) }
        return regionOf(setOfNotNull(tag.language), setOfNotNull(tag.country))
    }

    /**
     * Any label outside these five gives null.
     */
    private fun labelCode(label: String): String? = when (label) {
        "VO" -> ORIGINAL
        "VOS", "VOSE" -> SUBTITLED
        "DUAL", "MULTI" -> MULTI
        else -> null
    }

    /**
     * La copia que el título declara: por sus etiquetas de audio o, si no las
     * tiene, por las palabras de sus corchetes y de su final tras un guion.
     */
    private fun explicit(analysis: TitleAnalysis, title: String): String? {
        val labels = analysis.audioLabels
        // LABEL_ORDER puts the more specific labels first, so labels containing both "VO" and
        // "VOSE" give subtitled. If none of the labels is in LABEL_ORDER, the code falls through
        // to reading the title text.
        if (labels.isNotEmpty()) LABEL_ORDER.firstOrNull { it in labels }?.let { return labelCode(it) }
        // A title with no bracket, paren, hyphen, en or em dash or pipe skips the regex scan and gives null.
        if (title.none { it == '[' || it == '(' || it == '-' || it == '–' || it == '—' || it == '|' }) return null

        // Words from every bracket and the accepted trailing part are pooled, so the result does
        // not depend on where in the title a word appears.
        val said = ArrayList<String>()
        BRACKETED.findAll(title.take(MAX_TITLE))
            .forEach { said += words(it.groupValues[1]) }
        TRAILING.find(title.take(MAX_TITLE))?.let { match ->
            val end = words(match.groupValues[1])
            // A tail such as "Name - Part Two" is dropped because not all of its words are
            // vocabulary or filler, so a subtitle of the work is not read as a copy.
            if (end.all { it in VOCABULARY || it in FILLER }) said += end
        }
        return fromWords(said)
    }

    /**
     * With no languages there is no region. Countries only change Spanish, and any Latin American
     * country is enough: {es} with {MX, ES} gives es-419, while {es, en} gives multi.
     */
    private fun regionOf(languages: Set<String>, countries: Set<String>): String? {
        if (languages.isEmpty()) return null
        val codes = languages.mapTo(linkedSetOf()) { code ->
            if (code == "es" && countries.any { it in LATAM_COUNTRIES }) LATAM else code
        }
        return if (codes.size > 1) MULTI else codes.first()
    }

    /**
     * Dots are removed before splitting, so a dotted abbreviation such as "V.O." becomes one word
     * instead of single letters.
     */
    private fun words(text: String): List<String> = TextFold.fold(text.take(MAX_TITLE))
        .replace(".", "")
        .split(NON_WORD)
        .filter { it.isNotEmpty() }

    /**
     * The lowest rank wins, and a later word of equal rank never replaces an earlier one. For
     * example, ["latino", "sub"] gives subtitled at rank 0, and ["english", "french"] gives "en".
     */
    private fun fromWords(words: List<String>): String? {
        if (words.isEmpty()) return null
        var best: String? = null
        var bestRank = Int.MAX_VALUE
        fun found(code: String, rank: Int) {
            if (rank < bestRank) { best = code; bestRank = rank }
        }
        for ((i, w) in words.withIndex()) when {
            w in SUBTITLE_WORDS -> found(SUBTITLED, 0)
            w in MULTI_WORDS    -> found(MULTI, 1)
            w in LATAM_WORDS    -> found(LATAM, 2)
            w in CASTILIAN_WORDS -> found(CASTILIAN, 3)
            // "version" followed by "original" gives the same rank as "vo"; "original" on its own
            // names nothing.
            w == "vo" || w == "ov" -> found(ORIGINAL, 4)
            // "versión original" nombra la copia tanto como "vo".
            (w == "version" || w == "versione") &&
                (words.getOrNull(i + 1) == "original" || words.getOrNull(i + 1) == "originale") ->
                found(ORIGINAL, 4)
            else -> OTHER_WORDS[w]?.let { found(it, 5) }
        }
        return best
    }

    //region La comparación

    /** El orden de desempate entre copias. */
    private val ORDER = listOf(CASTILIAN, LATAM, MULTI, SUBTITLED, ORIGINAL, "en", "fr", "it", "de", "pt")

    /**
     * Cuánto vale una copia frente al idioma pedido, de 0 a 6.
     *
     * Sin preferencia de idioma todas valen 0.
     */
    fun score(code: String?, pref: String): Int = when (pref) {
        // With a Latin American preference, an unknown copy (null, 4) ranks above Castilian (3),
        // so a listing that says nothing is tried before a copy known to be from the wrong region.
        LATAM     -> when (code) { LATAM -> 6; MULTI -> 5; null -> 4; CASTILIAN -> 3; SUBTITLED -> 2; else -> 1 }
        CASTILIAN -> when (code) { CASTILIAN -> 6; MULTI -> 5; null -> 4; LATAM -> 3; SUBTITLED -> 2; else -> 1 }
        // With a subtitled preference, any code not listed here, such as "en", scores 4, the same
        // as multi; Spanish copies score lowest.
        SUBTITLED -> when (code) { SUBTITLED -> 6; ORIGINAL -> 5; MULTI -> 4; null -> 3; CASTILIAN, LATAM -> 1; else -> 4 }
        else      -> 0
    }

    /** El empate entre copias que el idioma pedido no distingue. */
    fun rank(code: String?): Int = if (code == null) ORDER.size + 1 else ORDER.indexOf(code).let { if (it < 0) ORDER.size else it }

    /** Ordena por [score] frente a [pref], luego por [rank] y luego por el código. */
    fun <T> comparator(pref: String, codeOf: (T) -> String?): Comparator<T> =
        compareByDescending<T> { score(codeOf(it), pref) }
            .thenBy { rank(codeOf(it)) }
            .thenBy { codeOf(it).orEmpty() }

    //endregion

    /** Los códigos de los idiomas de audio de las pistas: uno, varios o ninguno. */
    fun heard(trackLanguages: List<String>): String? {
        // Tags that iso rejects are dropped; for example, ["spa", "eng"] gives {es, en} and so
        // multi, while ["spa", "es"] collapses to "es".
        val codes = trackLanguages.mapNotNull { iso(it) }.toSet()
        return when {
            codes.isEmpty() -> null
            codes.size > 1 -> MULTI
            else -> codes.first()
        }
    }

    /**
     * La copia que vale entre la anunciada y la oída.
     *
     * Lo oído manda, salvo que solo confirme el español ya anunciado o que la
     * copia anunciada sea V.O. o subtitulada.
     */
    fun effective(listed: String?, heard: String?): String? {
        // A heard code with the prefix never overrides a listed multi; otherwise the prefix is
        // stripped and the rest is weighed again.
        if (heard != null && heard.startsWith(PROVIDER)) {
            return if (listed == MULTI) MULTI else effective(listed, heard.substring(1))
        }
        return when {
            // For example: listed es with heard es-419 keeps es, listed vose with heard en keeps
            // vose, listed en with heard es gives es, and listed null with heard es gives es.
            heard == null || heard == listed -> listed
            heard == MULTI -> MULTI
            heard == CASTILIAN || heard == LATAM ->
                if (listed == CASTILIAN || listed == LATAM) listed else heard
            else -> if (listed == SUBTITLED || listed == ORIGINAL) listed else heard
        }
    }

    /**
     * El código de una etiqueta tal como la entrega una pista, o null.
     *
     * Acepta códigos de tres letras conocidos y cualquiera de dos letras; el
     * español con región latinoamericana es latino.
     */
    private fun iso(tag: String?): String? {
        tag ?: return null
        // Underscores become hyphens and the tag is lowercased, so "es_MX" splits into ["es",
        // "mx"]; a tag of only whitespace gives null.
        val parts = tag.trim().lowercase().replace('_', '-').ifEmpty { return null }.split('-')
        // A known three-letter code is mapped, any other code of exactly two lowercase letters
        // passes through, and anything else, such as "und", gives null.
        val lang = TRACK_CODES[parts[0]] ?: parts[0].takeIf { it.length == 2 && it.all { c -> c in 'a'..'z' } } ?: return null
        if (lang != CASTILIAN || parts.size < 2) return lang
        // Only Spanish looks at the region part: "es-419", "es-MX" and "spa-AR" give es-419, while
        // "es-ES" stays es.
        return if (parts[1] == "419" || parts[1].uppercase() in LATAM_COUNTRIES) LATAM else lang
    }

    /** El idioma base de una pista: el latino cuenta como español. */
    fun trackBase(tag: String?): String? = iso(tag)?.let { if (it == LATAM) CASTILIAN else it }

    /** Los códigos distintos, en el orden en que se presentan. */
    fun present(codes: Iterable<String>): List<String> =
        codes.toSet().sortedWith(comparator<String>(ANY) { it })
}

/*
 * Turns normalized EPG slots into a short list of sports matches that are on now or start soon,
 * and orders them by a learned taste. Each title is parsed first by eventName (two team-like sides
 * around a separator) and, failing that, by competitionEvent (a bare league title whose synopsis
 * names both rivals). build keeps slots inside the time window on sports channels, merges slots
 * whose names give the same TextFold key and start within 15 minutes into one Event, and puts live
 * events first. rank rescores those events from caller-supplied interest keys (interestsOf
 * produces the t:/c: form), Taste weights and channel locality, and learn returns a new Taste that
 * the caller must store.
 */
package app.belnotia.core.epg

import app.belnotia.core.text.TextFold
import kotlin.math.ln
import kotlin.sequences.Sequence

/**
 * "Hoy en la tele": combina el EPG y entiende la *programación*. Normaliza cada línea a un flujo
 * de fixtures (evento · canal · hora), saca los eventos en juego y los rankea según los gustos.
 *
 * Dos formas de construir eventos, en orden de prioridad:
 *  1. **"Equipo vs Equipo" en el título** (canales generalistas — Telecinco, DAZN, etc.).
 *  2. **Competición conocida + rivales en la sinopsis** (ligas de suscripción — M+ LaLiga, etc.;
 *     su EPG es "LaLiga - En directo" y los rivales vienen en la descripción).
 *
 * [build] y [rank] son puras sobre datos ya cargados.
 */
object TodayEvents {

    // Separador de equipos en una línea de EPG: " - ", " – ", " vs ", " v ".
    private val SEPARATOR = Regex("""\s+(?:-|–|—|vs\.?|v\.?)\s+""", RegexOption.IGNORE_CASE)

    // Etiqueta inicial del proveedor antes de los equipos: "(ES) ", "ES: ", "UK| "…
    private val LABEL = Regex("""^(?:\([^)]{1,12}\)\s*)?(?:[^:|]{1,40}[:|]\s*)?""")

    // Línea que NO es un partido en juego: previa, resumen, repetición, mejores momentos…
    // Se mira el título completo (incluida la etiqueta de país).
    private val NOT_LIVE = Regex(
        "\\b(resumen|resúmenes|previa|post ?partido|postpartido|highlights|repetici[oó]n|mejores momentos|" +
            "rueda de prensa|diferido|reestreno|magazine|programa|noticias|tertulia|an[aá]lisis|sorteo|" +
            "entrevista|documental|temporada|cap[ií]tulo|episodio|resumo|melhores|melhor jogo|le mag|" +
            "émission|emission|magazyn|skrót|powtórka|replay|review)\\b", RegexOption.IGNORE_CASE,
    )
    /**
     * Used only by eventName, and only when the slot lasts at least 30 minutes, so a short news
     * item that mentions "final" does not become an event.
     */
    private val KEYWORDS = Regex(
        "\\b(gran premio|gp de|motogp|f[oó]rmula 1|formula one|f1|ufc|boxeo|velada|final|semifinal|" +
            "cuartos de final|clásico|derbi|derby|grand slam|roland garros|wimbledon|tour de francia|" +
            "vuelta a espa[nñ]a|giro de italia)\\b", RegexOption.IGNORE_CASE,
    )

    /**
     * ¿Es un canal de deportes? Busca palabras completas (no subcadenas) en el nombre o en el grupo.
     */
    fun isSportsChannel(name: String, group: String?): Boolean =
        SPORTS.containsMatchIn(name) || (group != null && SPORTS.containsMatchIn(group))

    /**
     * Whole-word matching means "Sportsnet" does not match: the regex fails "sport" and "sports"
     * because no word boundary follows either.
     */
    private val SPORTS = Regex(
        "\\b(sport|sports|deporte|deportes|futbol|fútbol|football|soccer|laliga|la liga|liga|champions|" +
            "uefa|dazn|eurosport|espn|bein|movistar\\+? ?(liga|deportes|vamos|campeones|f1|golf)|" +
            "m\\+ ?(laliga|liga|deportes|vamos|campeones|golf|f1)|gol|f1|motogp|nba|nfl|nhl|mlb|ufc|" +
            "tennis|tenis|golf|ppv|evento|events)\\b", RegexOption.IGNORE_CASE,
    )

    // Competición *sola* = el título es el nombre de la liga ("LaLiga - En directo", "NBA"), no un
    // partido concreto.
    private val COMPETITION = Regex(
        "^(?:laliga|la liga|laliga ea sports|laliga hypermotion|liga ea sports|premier league|serie a|" +
            "bundesliga|ligue 1|eredivisie|champions league|uefa champions league|liga de campeones|" +
            "europa league|uefa europa league|conference league|copa del rey|supercopa|nba|euroliga|" +
            "euroleague|liga endesa|acb|nfl|mls)$", RegexOption.IGNORE_CASE,
    )

    // Un equipo: palabra(s) con mayúscula inicial; de/del/la en medio se toleran, p. ej. "Real Madrid".
    private const val TEAM = "[A-ZÁÉÍÓÚÑ][\\p{L}'.]+(?:\\s+(?:de|del|la|los|las|y)?\\s*[A-ZÁÉÍÓÚÑ][\\p{L}'.]+)*"
    // Artículo opcional entre el verbo de la sinopsis y el rival ("recibe al Athletic", "the").
    private const val ART = "(?:(?:un|una|el|la|los|las|al|a|the)\\s+)?"
    /**
     * The lazy filler of up to 120 non-period characters lets the verb appear later in the same
     * sentence as the first team. It cannot cross a full stop, so both teams must sit in one
     * sentence.
     */
    private val HOSTS = Regex("($TEAM)\\b[^.]{0,120}?\\b(?:recibe|recibirá|acoge|hosts?|empfängt|accoglie|reçoit)\\s+(?:a\\s+|al\\s+)?$ART($TEAM)")
    /**
     * Here the first captured team is the visitor, which is why teamsFromSynopsis swaps the
     * groups.
     */
    private val VISITS = Regex("($TEAM)\\b[^.]{0,120}?\\b(?:visita|visitará|se desplaza a|viaja a|visits|travels to)\\s+$ART($TEAM)")
    // "se mide a X", "se enfrenta al Y", "X contra Y", "X frente a Y", "X ante Y", "X faces Y":
    // descripciones deportivas que no usan ni recibe ni visita pero nombran a los dos equipos.
    private val FACES = Regex("($TEAM)\\b[^.]{0,80}?\\b(?:se mide (?:a|al|con)|se enfrenta (?:a|al)|contra|frente (?:a|al)|ante|faces?|takes on|against)\\s+$ART($TEAM)")

    /** Un evento en juego, ya plegado por nombre, con todas sus cadenas. */
    data class Event(
        val title: String, // "Real Madrid - Barcelona"
        val startMs: Long,
        val stopMs: Long,
        val channelIds: List<String>,
    ) {
        // Half-open interval: an event is live at startMs but no longer live at stopMs.
        fun isLive(nowMs: Long) = startMs <= nowMs && nowMs < stopMs
    }

    /** Un tramo de programación ya normalizado: [channelId] emite [title] de [startMs] a [stopMs]. */
    data class Slot(
        val channelId: String,
        val title: String,
        val startMs: Long,
        val stopMs: Long,
        val description: String? = null, // la sinopsis del EPG: un "LaLiga" en directo la trae con *los rivales*
    )

    /**
     * Extrae el nombre del evento si ES un partido. Null si no se sabe con confianza.
     */
    fun eventName(title: String, durationMs: Long): String? {
        /**
         * The NOT_LIVE check runs on this trimmed full title, so a country label such as "(ES)" is
         * still present when it is checked.
         */
        val t = title.trim()
        if (t.length < 5 || NOT_LIVE.containsMatchIn(t)) return null
        /**
         * Example: "(ES) LaLiga: Real Madrid vs Barcelona (directo)" loses "(ES) " and "LaLiga: "
         * through LABEL, then the trailing parenthesis, which leaves "Real Madrid vs Barcelona".
         */
        val core = LABEL.replace(t, "").replace(Regex("""\s*\([^)]*\)\s*$"""), "").trim()

        // 1) "Equipo A vs Equipo B" con duración futbolera (≥ 40 min).
        val parts = core.split(SEPARATOR)
        /**
         * Requires exactly one separator. Three parts ("A - B - C") or a side that fails teamLike
         * rejects the title here. With 105 minutes the example above gives ["Real Madrid",
         * "Barcelona"].
         */
        if (parts.size == 2 && durationMs >= 40 * MIN && parts.all(::teamLike)) {
            // Every separator style is normalized to " - ". interestsOf depends on this when it
            // splits the name into two teams.
            return "${parts[0].trim()} - ${parts[1].trim()}"
        }
        // 2) Gran evento conocido sin "vs" (Gran Premio, UFC…) con duración larga.
        if (durationMs >= 30 * MIN && KEYWORDS.containsMatchIn(t)) return core.ifEmpty { t }

        /**
         * Titles that are neither a match nor a keyword event return null, which leaves them for
         * competitionEvent in matchName and build.
         */
        return null
    }

    /**
     * Evento desde un *canal de competición* ("LaLiga - En directo"):
     * si la competición es conocida y la sinopsis trae los dos equipos, el evento son esos rivales.
     */
    fun competitionEvent(title: String, description: String?, durationMs: Long): String? {
        // Mínimo 80 min.
        if (durationMs < 80 * MIN) return null
        // Example: "(ES) LaLiga - En directo" loses the "(ES) " prefix in the first replace and "
        // - En directo" in the second, which leaves "LaLiga".
        val bare = title.trim()
            .replace(Regex("""^\([^)]{1,12}\)\s*|\s*\((?:d|directo|en directo|live)\)$""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""\s*[-:|]?\s*(en directo|directo|live)$""", RegexOption.IGNORE_CASE), "")
            .trim()
        // COMPETITION is anchored at both ends, so "LaLiga Highlights" or "LaLiga: Betis -
        // Sevilla" fails here.
        if (!COMPETITION.matches(bare)) return null
        // A null description or a synopsis without recognizable rivals returns null.
        return description?.let(::teamsFromSynopsis)
    }

    /** Lo mejor que sepamos del partido: sus dos nombres, del título o, si no, de la sinopsis. */
    fun matchName(title: String, description: String?, durationMs: Long): String? =
        eventName(title, durationMs) ?: competitionEvent(title, description, durationMs)

    /** Nombre de los dos rivales de una sinopsis deportiva, con formato "Local - Visitante". */
    fun teamsFromSynopsis(text: String): String? {
        // The patterns are tried in a fixed order and the first match wins. Example: "El Betis
        // recibe al Sevilla" captures "El Betis" and "Sevilla", and clean turns the result into
        // "Betis - Sevilla".
        HOSTS.find(text)?.let { return "${clean(it.groupValues[1])} - ${clean(it.groupValues[2])}" }
        // "Osasuna visita al Getafe" yields "Getafe - Osasuna", so the home side always comes
        // first.
        VISITS.find(text)?.let { return "${clean(it.groupValues[2])} - ${clean(it.groupValues[1])}" } // visitante juega fuera
        // FACES gives no home/away information, so the teams are kept in the order the synopsis
        // names them.
        FACES.find(text)?.let { return "${clean(it.groupValues[1])} - ${clean(it.groupValues[2])}" }
        return null
    }

    // Palabras que pueden ir en minúscula dentro de un nombre de equipo ("del", "al"); cualquier otra
    // palabra en minúscula hace que la parte no cuente como equipo.
    private val CONNECTORS = setOf("de", "del", "la", "las", "los", "el", "of", "the", "y", "e", "and", "di", "da", "do", "dos", "du", "von", "van", "le", "les", "al", "at", "am", "sur")

    /**
     * Decides whether one side of a split title looks like a team name. Example: "Real Madrid"
     * passes (11 characters, two capitalized words), "partido de hoy" fails because "partido" is
     * lowercase and not a connector, and "2024 Final" fails on its leading digits.
     */
    private fun teamLike(s: String): Boolean {
        val side = s.trim()
        if (side.length !in 2..34 || side.none { it.isLetter() } || side.endsWith('.')) return false
        // Un nombre de verdad no EMPIEZA por un número de dos o más cifras: "100%", "2024…", etc.
        if (side.first().isDigit() && side.takeWhile { it.isDigit() }.length >= 2) return false
        val words = side.split(' ').filter { it.isNotEmpty() }
        // More than four words counts as a phrase, not a team name.
        if (words.size > 4) return false // un nombre de equipo son pocas palabras; una frase, no
        // Words that start with a digit or symbol pass, because only a lowercase first character
        // is checked.
        return words.all { !it.first().isLowerCase() || it.lowercase() in CONNECTORS }
    }

    /**
     * Construye la pizarra: eventos que están en juego ahora o empiezan antes de [untilMs],
     * plegando los partidos que comparten nombre y empiezan a la vez en uno solo con todos sus canales.
     *
     * @param sports si un canal es de deportes; solo se miran los tramos de esos canales.
     */
    fun build(
        slots: Sequence<Slot>,
        sports: (String) -> Boolean,
        nowMs: Long,
        untilMs: Long,
        max: Int = 40,
    ): List<Event> {
        // Accumulates one merged match while the slots are scanned. start and stop widen as more
        // channels join it.
        class Acc(val name: String, var start: Long, var stop: Long, val channels: LinkedHashSet<String>)
        val byKey = HashMap<String, MutableList<Acc>>() // key → acumuladores que comparten nombre

        for (s in slots) {
            /**
             * Keeps a slot that is still running after nowMs and starts before untilMs. A slot
             * that ended exactly at nowMs is dropped.
             */
            if (s.stopMs <= nowMs || s.startMs >= untilMs || !sports(s.channelId)) continue
            // 1) "Equipo vs Equipo" en el título; 2) canal de competición con rivales en la sinopsis.
            val name =
                eventName(s.title, s.stopMs - s.startMs)
                    ?: competitionEvent(s.title, s.description, s.stopMs - s.startMs)
                    ?: continue
            /**
             * One key can hold several accumulators, so the same fixture shown at two different
             * times stays as two events.
             */
            val buckets = byKey.getOrPut(TextFold.matchKey(name)) { mutableListOf() }
            // Mismo nombre y a menos de 15 min de otro tramo → mismo partido en otra cadena.
            val b = buckets.firstOrNull { kotlin.math.abs(it.start - s.startMs) <= 15 * MIN }
            /**
             * Slots are compared with the accumulator's current start, which earlier merges may
             * have moved. Example: ch1 20:00–22:00 and ch2 20:10–22:05 with the same name become
             * one event, 20:00–22:05 on [ch1, ch2].
             */
            if (b == null) {
                buckets.add(Acc(name, s.startMs, s.stopMs, linkedSetOf(s.channelId)))
            } else {
                // LinkedHashSet keeps first-seen channel order and ignores a duplicate channel.
                b.channels.add(s.channelId)
                b.start = minOf(b.start, s.startMs)
                b.stop = maxOf(b.stop, s.stopMs)
            }
        }

        // HashMap iteration order is unspecified, so the sort below is the only ordering the
        // result has.
        val all = byKey.values.flatten().map { Event(it.name, it.start, it.stop, it.channels.toList()) }
        // En juego primero y, entre ellos, por cuántos canales lo dan; en los que aún no empezaron
        // gana el más temprano. Desempate final por hora de inicio.
        return all.sortedWith(
            compareByDescending<Event> { it.isLive(nowMs) }
                .thenBy { if (it.isLive(nowMs)) (-it.channelIds.size).toLong() else it.startMs }
                .thenBy { it.startMs },
        ).take(max)
    }

    /**
     * Drops a leading article only when a capitalized word follows: "El Betis" becomes "Betis",
     * while "Elche" is untouched because the article needs trailing whitespace.
     */
    private fun clean(t: String) = t.replace(Regex("^(?:El|La|Los|Las|The)\\s+(?=[A-ZÁÉÍÓÚÑ])"), "").trim()

    // ---------- Preferencias ----------

    /**
     * Lo aprendido del usuario: un peso por *interés* (competición o equipo) y un conjunto de
     * intereses bloqueados.
     */
    data class Taste(val weights: Map<String, Double> = emptyMap(), val blocked: Set<String> = emptySet())

    /**
     * Los intereses de un evento: dos equipos separados por " - " son dos `t:`, y la etiqueta del
     * título o el título que es una competición, un `c:`.
     */
    fun interestsOf(title: String, eventName: String): List<String> {
        // Order of the keys is team keys first, then competition keys. Duplicates are not removed.
        val out = ArrayList<String>()
        // Only a name with exactly one " - " yields team keys. eventName and teamsFromSynopsis
        // both produce that form.
        eventName.split(" - ").takeIf { it.size == 2 }?.forEach { out.add("t:" + TextFold.matchKey(it)) }
        // LABEL can match the empty string, so the length check filters that case. A title
        // starting with "(ES) " gives a value starting with "(" and is skipped entirely, even if a
        // league label follows it.
        LABEL.find(title.trim())?.value?.trim()?.trimEnd(':', '|')?.trim()
            ?.takeIf { it.length >= 3 && !it.startsWith("(") }
            ?.let { out.add("c:" + TextFold.matchKey(it)) }
        if (COMPETITION.matches(title.trim())) out.add("c:" + TextFold.matchKey(title))
        return out
    }

    /**
     * ASCII only, so accented letters also act as splitters.
     */
    private val NOT_LETTERS = Regex("[^A-Za-z]+")

    /**
     * Los países que indica el prefijo corto del grupo del proveedor ("UK:", "ES| …").
     */
    fun countriesOf(group: String?): Set<String> {
        // Null group, or a first token longer than nine characters, gives an empty set. Example:
        // "UK: Sky Sports" gives head "UK", and "ES|DAZN" gives head "ES|DAZN".
        val head = group?.trim()?.split(' ', ':')?.firstOrNull()?.takeIf { it.length <= 9 } ?: return emptySet()
        // "ES|DAZN" splits into "ES" and "DAZN", and only the 2–3 letter part "ES" survives. A
        // head like "SPORT" yields nothing.
        return head.split(NOT_LETTERS)
            .filter { it.length in 2..3 && (it.length < head.length || head.length <= 3) }
            .map { it.uppercase() }
            .filter { it !in NOT_COUNTRIES }
            .toSet()
    }

    // Prefijos del proveedor que no son países: "EU", "INT", "HD"…
    private val NOT_COUNTRIES = setOf("EU", "INT", "VIP", "HD", "FHD", "UHD", "SD", "PPV", "ALL", "NEW", "TOP", "WW", "XXX", "VOD", "GOL")

    /** Los países de un idioma: "es" → ES/LAT/MX/AR. */
    fun countriesFor(lang: String): Set<String> = when (lang) {
        "fr" -> setOf("FR", "BE", "CH")
        "de" -> setOf("DE", "AT", "CH")
        "it" -> setOf("IT")
        "es" -> setOf("ES", "LAT", "MX", "AR")
        "es-419" -> setOf("LAT", "MX", "AR", "ES")
        "pt" -> setOf("PT", "BR")
        "pt-br" -> setOf("BR", "PT")
        "nl" -> setOf("NL", "BE")
        "en" -> setOf("UK", "GB", "US", "IE")
        "ro" -> setOf("RO")
        "tr" -> setOf("TR")
        "ru" -> setOf("RU")
        "pl" -> setOf("PL")
        "el" -> setOf("GR", "CY")
        "hu" -> setOf("HU")
        "cs" -> setOf("CZ")
        "da" -> setOf("DK")
        "sv" -> setOf("SE")
        "no" -> setOf("NO")
        "fi" -> setOf("FI")
        else -> emptySet()
    }

    /**
     * Ordena los eventos por puntuación: gusto aprendido, canal local, número de canales, en juego
     * y cercanía en el tiempo. Un interés bloqueado manda el evento al fondo.
     */
    fun rank(
        events: List<Event>,
        taste: Taste,
        interests: (Event) -> List<String>,
        localChannel: (String) -> Boolean,
        nowMs: Long,
        max: Int = 12,
    ): List<Event> {
        fun score(e: Event): Double {
            val keys = interests(e)
            // A blocked event still stays in the list, but at -1e9 it sorts below every other
            // event and is cut first by take(max).
            if (keys.any { it in taste.blocked }) return -1e9
            // Only the strongest matching interest counts, so the scores of a team and its league
            // are not added together.
            val liked = keys.maxOfOrNull { taste.weights[it] ?: 0.0 } ?: 0.0
            val local = if (e.channelIds.any(localChannel)) 2.0 else 0.0
            // Logarithmic, so extra channels matter less and less. Three channels add ln 4 ≈ 1.39.
            val reach = ln(1.0 + e.channelIds.size)
            val live = if (e.isLive(nowMs)) 1.5 else 0.0
            // Penaliza por cada hora completa que falta para empezar.
            val soon = if (e.startMs > nowMs) -((e.startMs - nowMs) / 3_600_000L).toDouble() * 0.08 else 0.0
            // Example: weight 1.0, a local channel, three channels, live gives 4 + 2 + 1.39 + 1.5
            // ≈ 8.89. Starting in 2.5 hours instead gives -0.16 (two whole hours) and no live
            // bonus.
            return liked * 4 + local + reach + live + soon
        }
        // The sort is stable, so equal scores keep the input order, which is build's order.
        return events.map { it to score(it) }.sortedByDescending { it.second }.take(max).map { it.first }
    }

    /**
     * Aprende de un uso: todos los pesos decaen un 3 % (los que bajan de 0.05 se olvidan) y cada
     * una de [keys] suma [amount].
     */
    fun learn(taste: Taste, keys: List<String>, amount: Double = 1.0): Taste {
        // Decay happens before adding, so a key at 2.0 that is used again becomes 1.94 + 1 = 2.94.
        // A weight of 0.051 becomes about 0.0495 and is dropped.
        val faded = taste.weights.mapValues { it.value * 0.97 }.filterValues { it > 0.05 }.toMutableMap()
        // A key repeated in keys gets amount added once per repetition.
        keys.forEach { faded[it] = (faded[it] ?: 0.0) + amount }
        return taste.copy(weights = faded)
    }

    private const val MIN = 60_000L // un minuto en milisegundos
}

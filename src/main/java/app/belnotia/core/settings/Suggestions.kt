/*
 * Picks at most one suggestion to show at a time, based on what the user has been doing across
 * screens. The screens report events through the registering methods. Each event updates either
 * the counters for this session, which are lost on newSession, or the kept map; every change to
 * kept is written out through store as key=value lines. offer first applies the quiet rules. It
 * then filters the ALL catalogue by place, platform, kids profile and snooze, tests each remaining
 * suggestion's condition in due, and returns the one with the lowest rank. After a suggestion is
 * displayed, the caller reports shown and later answer; these record the weekly count, the
 * per-suggestion count and any snooze.
 */
package app.belnotia.core.settings

import app.belnotia.core.normalize.CopyLanguage
import app.belnotia.core.text.TextFold

/**
 * Belnotia's suggestions and their memory. One class because each suggestion needs state that
 * crosses screens, such as "three cuts in twenty minutes" or "a week since the lists were
 * first seen". The memory is plain text (one key=value per line) handed to the caller's
 * [store] on every change; the screens call its methods and can forget it exists.
 */
class Suggestions(
    private val platform: SettingsPlatform,
    saved: String?,
    private val store: (String) -> Unit,
) {
    /**
     * Checked by quiet through free(now, place). No offer or admit passes while it reports false.
     */
    val slot = NoticeSlot()

    /**
     * Read from saved separately from kept. The setter goes through put, so turning off removes
     * "tv.on" instead of saving a "0". Turning off also clears this session's counters.
     */
    var enabled: Boolean = decode(saved)["tv.on"] == "1"
        set(on) {
            field = on
            put("tv.on", if (on) "1" else null)
            if (!on) newSession()
        }
    /**
     * True only after backupMade has run. Suggestion O and the First steps save card read it.
     */
    val backupDone: Boolean
        get() = kept["tv.backup"] == "1"

    // ============================== what is KEPT ==============================

    /** Everything remembered between sessions, as handed to [store]. */
    private val kept = decode(saved).toMutableMap()
    /**
     * The expiry list seen the last time due evaluated P. shown uses it to find the date of the
     * list it offered, so a P offer must come from an offer call made with the same facts.
     */
    private var lastExpiring = emptyList<SuggestExpiry>()

    // ============================== what you do now ==============================

    /** At most one suggestion per session. */
    private var sessionUsed = false
    /**
     * Per channel, the times of recoveries in this session, trimmed to CUT_WINDOW_MS whenever a
     * new one arrives.
     */
    private val cuts = HashMap<String, MutableList<Long>>()
    /**
     * A channel stays here until newSession once any of its recoveries had another copy, even if
     * later recoveries did not.
     */
    private val cutWithCopy = HashSet<String>()
    private var openFailures = 0
    private var letters = 0
    /**
     * Per film, how many stalls were reported away from home this session. N needs one film to
     * reach AWAY_STALLS.
     */
    private val awayStalls = HashMap<String, Int>()

    /** Forgets this session's counters; also called when suggestions are turned off. */
    fun newSession() {
        sessionUsed = false
        cuts.clear(); cutWithCopy.clear()
        openFailures = 0; letters = 0; awayStalls.clear()
    }

    // ============================== registering ==============================

    fun listsSeen(now: Long) {
        // Only the first call while enabled records the time. Later calls keep it, because quiet
        // and suggestion O measure from that first moment.
        if (!enabled || kept["tv.first"] != null) return
        put("tv.first", now.toString())
    }

    fun recovered(channel: String, otherCopy: Boolean, now: Long) {
        if (!enabled) return
        // Example: recoveries at minutes 0, 5 and 19 keep all three. A fourth at minute 26 drops 0
        // and 5, because both are more than twenty minutes old, and leaves [19, 26].
        cuts.getOrPut(channel, ::ArrayList).apply {
            add(now); removeAll { now - it > CUT_WINDOW_MS }
        }
        if (otherCopy) cutWithCopy += channel
    }

    fun failedToOpen() {
        if (!enabled) return
        openFailures++
    }

    fun picked(profile: String, kind: String, value: String, title: String) {
        // These values stand for no particular choice, so they are never counted as a preference.
        if (!enabled || value.isBlank() || value == "off" || value == "auto" || value == "any") return
        // A version is only counted when it is one of the known language preferences.
        if (kind == "version" && value !in CopyLanguage.PREFERENCES) return
        val key = "k.$profile.$kind.$value"
        // Keep a short mark per title, not a counter, so the same title never counts twice.
        val titles = kept[key]?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()
        // Only a hash of the title in base 36 is kept, not the title itself. Counting stops at
        // PICKS marks, because pick never needs more.
        val mark = title.hashCode().toString(36)
        if (mark in titles || titles.size >= PICKS) return
        // Example: subtitles "es" picked on three different titles gives "k.p1.subs.es" three
        // marks. That makes G due whenever the current subtitles differ from "es".
        put(key, (titles + mark).joinToString(","))
    }

    fun typed(count: Int) {
        // These letters only count for this session; suggestion J needs more than LETTERS typed
        // without the phone.
        if (!enabled || count <= 0) return
        letters += count
    }

    /** Control characters are dropped, so a title never breaks the saved list. */
    fun reminderSet(profile: String, title: String) {
        if (!enabled) return
        val title = title.filter { it.code >= 0x20 }.trim()
        if (title.isEmpty()) return
        val titles = kept["r.$profile"]?.split(LIST_SEPARATOR)?.filter { it.isNotEmpty() } ?: emptyList()
        // Only the latest REMINDERS_KEPT titles are kept. Repeating a title adds it again, so
        // teamWord counts it once per reminder.
        put("r.$profile", (titles + title).takeLast(REMINDERS_KEPT).joinToString(LIST_SEPARATOR.toString()))
    }

    fun held(profile: String, inGuide: Boolean) {
        if (!enabled) return
        // "h" stops visit counting and suggestion L. "hg" records a long press in the guide, which
        // stops suggestion M.
        put("h.$profile", "1")
        if (inGuide) put("hg.$profile", "1")
    }

    fun visited(profile: String) {
        if (!enabled || kept["h.$profile"] == "1") return
        // The counter stops at VISITS, so once it is reached no further change or save happens. L
        // then waits only for the missing "h" mark.
        val n = (kept["v.$profile"]?.toIntOrNull() ?: 0) + 1
        if (n <= VISITS) put("v.$profile", n.toString())
    }

    fun awayStall(film: String) {
        if (!enabled) return
        awayStalls[film] = (awayStalls[film] ?: 0) + 1
    }

    fun watchedRate(fps: Float, ms: Long) {
        if (!enabled) return
        // Near 25 maps to 25, and 49 to 50.5 maps to 50, which covers 49.95. Any other rate is
        // ignored and leaves the saved total as it was.
        val rate = when { fps in 24.5f..25.5f -> 25; fps in 49f..50.5f -> 50; else -> return }
        if (ms <= 0) return
        // Time accumulates across sessions and is capped at twenty minutes. Example: six minutes,
        // then five, gives eleven, which reaches RATE_MS. "tv.fps" keeps the last matching rate,
        // which F shows as its {0}.
        val total = (kept["tv.rate"]?.toLongOrNull() ?: 0L) + ms
        // Once the total is capped and the rate is unchanged, nothing is written. Both keys are
        // then set directly so that a single save covers them.
        if (kept["tv.rate"] == total.coerceAtMost(20 * 60_000L).toString() && kept["tv.fps"] == rate.toString()) return
        kept["tv.rate"] = total.coerceAtMost(20 * 60_000L).toString(); kept["tv.fps"] = rate.toString()
        save()
    }

    fun homePlayed() {
        if (!enabled) return
        val n = (kept["tv.home"]?.toIntOrNull() ?: 0) + 1
        // Capped at HOME_PLAYS like the visit counter; D needs the cap reached and away viewing
        // off on the PC.
        if (n <= HOME_PLAYS) put("tv.home", n.toString())
    }

    fun wrongNumber() {
        if (!enabled) return
        val n = (kept["tv.num"]?.toIntOrNull() ?: 0) + 1
        // Capped at WRONG_NUMBERS; suggestion Q becomes due once the cap is reached.
        if (n <= WRONG_NUMBERS) put("tv.num", n.toString())
    }

    /**
     * Not gated by enabled, so a backup made while suggestions are off still counts.
     */
    fun backupMade() = put("tv.backup", "1")

    fun hasHeld(profile: String) = kept["h.$profile"] == "1"

    // ============================== asking ==============================

    /** The suggestion worth showing now at this place, if any: lower rank first, then by id. */
    fun offer(place: SuggestPlace, facts: SuggestFacts, now: Long): SuggestOffer? {
        // The quiet rules run before any condition, so a blocked offer costs no condition work.
        if (!quiet(facts, now, place)) return null
        // External suggestions (C, E) never come from here. due runs for every candidate that
        // passes the filter, and for P it also refreshes lastExpiring. Example: a due A (rank 0)
        // wins over a due G (rank 1).
        return ALL.asSequence()
            .filter { !it.external && place in it.places && it.on(platform) && (!facts.kids || it.kids) && open(it, facts.profile, now) }
            .mapNotNull { due(it, facts, now) }
            .sortedWith(compareBy<SuggestOffer> { it.suggestion.rank }.thenBy { it.id })
            .firstOrNull()
    }

    /** Lets a suggestion asked for by id through the same checks as [offer] — the quiet
     *  rules, the platform, kids profiles and the snooze — but without its own condition. */
    fun admit(id: String, facts: SuggestFacts, now: Long): SuggestOffer? {
        val s = byId(id) ?: return null
        // The slot is checked with the suggestion's first place. E has no places, so it passes
        // null.
        if (!quiet(facts, now, s.places.firstOrNull()) || !s.on(platform)) return null
        if (facts.kids && !s.kids) return null
        if (!open(s, facts.profile, now)) return null
        // Carries no value or arguments, so the caller fills in whatever the text needs.
        return SuggestOffer(s, null, emptyList(), shownBefore(s, facts.profile))
    }

    /** Records that an offer was shown: it uses up the session and counts toward the week. */
    fun shown(offer: SuggestOffer, profile: String, now: Long) {
        sessionUsed = true
        // Times older than WEEK_MS are dropped before now is added, so the saved list stays short.
        // The single save below covers this and the count.
        val week = weekOf(profile, now)
        kept["w.$profile"] = (week + now).joinToString(",")
        val scope = scope(offer.suggestion, profile)
        // The count is per scope and id; shownBefore only asks whether it is at least one.
        kept["c.$scope.${offer.id}"] = ((kept["c.$scope.${offer.id}"]?.toIntOrNull() ?: 0) + 1).toString()
        // Remember which expiry date was shown, so the same one is not offered again.
        if (offer.id == "P" && offer.value != null) {
            lastExpiring.find { it.listId == offer.value }?.let { kept["tv.exp.${it.listId}"] = it.atMs.toString() }
        }
        save()
    }

    /** Marks the session as used without spending the week's space. */
    fun noteShown() { sessionUsed = true }

    fun answer(offer: SuggestOffer, answer: SuggestAnswer, profile: String, now: Long) {
        // Expiry notices keep no answer: each new expiry date may be shown.
        if (offer.id == "P") return
        // With perTv the answer is stored under "tv" and shared by every profile.
        val key = "s.${scope(offer.suggestion, profile)}.${offer.id}"
        val s = when (answer) {
            SuggestAnswer.ACCEPT -> "a"
            SuggestAnswer.NEVER -> "n"
            // LATER stores the time at which the suggestion reopens. ACCEPT and NEVER both close
            // it for good, because open only ever reopens "l" values.
            SuggestAnswer.LATER -> "l${now + SNOOZE_MS}"
        }
        put(key, s)
    }

    // ============================== first day ==============================

    fun startFirstSteps() {
        // Starts only once. After endFirstSteps writes "off", this call leaves it off.
        if (kept["tv.steps"] == null) put("tv.steps", "on")
    }
    fun endFirstSteps() = put("tv.steps", "off")

    /** The "First steps" card; null when there is no card (not started, finished, or a
     *  kids profile). */
    fun firstSteps(
        profile: String, kids: Boolean, phoneUsed: Boolean, favorites: Boolean,
        saved: Boolean, channels: Boolean, licensing: Boolean,
    ): List<FirstStep>? {
        // The card exists only while "tv.steps" is exactly "on".
        if (kept["tv.steps"] != "on" || kids) return null
        // The phone, hold and save steps are always present; favorites appears only when channels
        // exist. When all are done, endFirstSteps is saved and later calls return null.
        val steps = buildList {
            add(FirstStep(STEP_PHONE, "Pon tu móvil como mando y teclado", "Escribe y maneja la tele desde el móvil, en tu Wi-Fi. OK te lleva a prepararlo.", phoneUsed))
            add(FirstStep(STEP_HOLD, "Mantén pulsado OK sobre una película", "Verás todo lo que puedes hacer con ella: marcarla como vista, guardarla o verla desde el principio.", hasHeld(profile)))
            if (channels) add(FirstStep(STEP_FAVORITES, "Elige tus canales favoritos", "En TV en directo, mantén pulsado OK sobre un canal. Tus favoritos salen primero en Inicio.", favorites))
            if (licensing) add(FirstStep(STEP_SAVE, "Guarda tus listas en tu cuenta", "Así otra tele de tu cuenta las tiene sin volver a añadirlas.", saved))
            else add(FirstStep(STEP_SAVE, "Haz una copia en el móvil", "Guarda tus listas, perfiles y ajustes, por si cambias de tele.", saved || backupDone))
        }
        // Once every step is done, the card ends itself.
        if (steps.all { it.done }) { endFirstSteps(); return null }
        return steps
    }

    // ============================== the rules ==============================

    private fun quiet(facts: SuggestFacts, now: Long, place: SuggestPlace?): Boolean {
        // Blocked while off, after any offer this session, or when the slot is taken for this
        // place.
        if (!enabled || sessionUsed || !slot.free(now, place)) return false
        // Not in the first seconds of playback.
        if (facts.playingMs in 0 until PLAY_QUIET_MS) return false
        // Not in the first minutes after the lists were first seen.
        val first = kept["tv.first"]?.toLongOrNull() ?: return false
        // If listsSeen never ran while enabled, no offer passes. Otherwise a profile sees at most
        // WEEK_MAX offers in any rolling seven days.
        if (now - first < FIRST_USE_MS) return false
        return weekOf(facts.profile, now).size < WEEK_MAX
    }

    private fun open(s: Suggestion, profile: String, now: Long): Boolean = when (s.id) {
        "P" -> true  // expiry notices are never snoozed
        else -> {
            val v = kept["s.${scope(s, profile)}.${s.id}"] ?: return true
            // No answer means open. "a" or "n" means closed. "l" reopens at the stored time, and a
            // time that cannot be read keeps it closed.
            if (!v.startsWith("l")) false else (v.substring(1).toLongOrNull() ?: Long.MAX_VALUE) <= now
        }
    }

    // ============================== the conditions ==============================

    private fun due(s: Suggestion, f: SuggestFacts, now: Long): SuggestOffer? {
        // Every offer built here also records whether it was shown before in this scope.
        fun offer(value: String? = null, vararg args: String) =
            SuggestOffer(s, value, args.toList(), shownBefore(s, f.profile))
        return when (s.id) {
            "A" -> {
                // The first channel in map order that has at least CUTS recent recoveries and once
                // had a copy.
                val channel = cuts.entries.firstOrNull {
                    it.value.count { t -> now - t <= CUT_WINDOW_MS } >= CUTS && it.key in cutWithCopy
                }?.key
                // Held back while standby or low power is on.
                channel?.takeIf { !f.standbyOn && !f.lowPower }?.let { offer(it) }
            }
            "B" -> f.vpnApp?.takeIf { openFailures >= OPEN_FAILURES }?.let { offer(null, it) }
            "C" -> null
            "D" -> if (f.pcAwayOff && (kept["tv.home"]?.toIntOrNull() ?: 0) >= HOME_PLAYS) offer() else null
            "E" -> null
            "F" -> if (!f.matchRateOn && f.rates && (kept["tv.rate"]?.toLongOrNull() ?: 0) >= RATE_MS)
                // If no rate was ever recorded, the text falls back to "50".
                offer(null, kept["tv.fps"] ?: "50") else null
            "G" -> pick(f.profile, "subs", f.subs)?.let { offer(it, it) }
            "H" -> pick(f.profile, "audio", f.audio)?.let { offer(it, it) }
            "I" -> pick(f.profile, "version", f.versionLang)?.let { offer(it, it) }
            "J" -> if (letters > LETTERS && !f.phoneUsed) offer() else null
            "K" -> teamWord(f.profile, f.alertWords)?.let { offer(it, it) }
            "L" -> if (kept["h.${f.profile}"] != "1" && (kept["v.${f.profile}"]?.toIntOrNull() ?: 0) >= VISITS) offer() else null
            "M" -> if (f.catchup && kept["hg.${f.profile}"] != "1") offer() else null
            "N" -> if (f.awayQuality == "original" && awayStalls.values.any { it >= AWAY_STALLS }) offer("auto") else null
            "O" -> {
                // Measured from the first time the lists were seen, as recorded by listsSeen.
                val first = kept["tv.first"]?.toLongOrNull()
                // Only after a week of use, and only while nothing is saved or backed up.
                if (first != null && now - first >= SAVE_AFTER_MS && f.hasLists && !f.saved && !backupDone) offer() else null
            }
            "P" -> {
                // Stored here so that a later call to shown can look up the offered date.
                lastExpiring = f.expiring
                // Example: a list that expires in three days, with no "tv.exp" entry, is offered.
                // After shown records that date it is skipped, but a new expiry date for the same
                // list shows again.
                f.expiring.firstOrNull { it.atMs > now && it.atMs - now <= EXPIRY_MS && kept["tv.exp.${it.listId}"] != it.atMs.toString() }
                    ?.let { offer(it.listId, it.name, it.label) }
            }
            "Q" -> if ((kept["tv.num"]?.toIntOrNull() ?: 0) >= WRONG_NUMBERS) offer() else null
            else -> null
        }
    }

    /**
     * P is never reported as shown before.
     */
    private fun shownBefore(s: Suggestion, profile: String) =
        s.id != "P" && (kept["c.${scope(s, profile)}.${s.id}"]?.toIntOrNull() ?: 0) >= 1

    private fun pick(profile: String, kind: String, current: String?): String? {
        // kept keeps insertion order, so among several qualifying values the earliest saved one
        // wins. A value equal to the current setting, ignoring case, is skipped.
        val scan = kept.entries.firstOrNull {
            it.key.startsWith("k.$profile.$kind.") &&
                it.value.split(',').count { part -> part.isNotEmpty() } >= PICKS &&
                !it.key.removePrefix("k.$profile.$kind.").equals(current, ignoreCase = true)
        }
        return scan?.key?.removePrefix("k.$profile.$kind.")
    }

    /** The team the reminders point at: a word of at least four letters that appears in at
     *  least three reminder titles and is not already followed, compared without case or
     *  accents. */
    private fun teamWord(profile: String, followed: List<String>): String? {
        // At least PICKS reminders must exist before any word can reach PICKS titles.
        val titles = kept["r.$profile"]?.split(LIST_SEPARATOR)?.filter { it.isNotEmpty() } ?: emptyList()
        if (titles.size < PICKS) return null
        val follow = followed.map { TextFold.matchKey(it) }.toSet()
        val counts = HashMap<String, Int>()
        // Each title adds at most one to a word's count, however often the word appears in it.
        titles.forEach { t -> words(t).toSet().forEach { counts.merge(it, 1, Int::plus) } }
        // Always the same candidate for the same data, whatever the hash order.
        val word = counts.filter { it.value >= PICKS && it.key !in follow }.keys
            .sortedWith(compareByDescending<String> { it.length }.thenBy { it })
            .firstOrNull() ?: return null
        // Show it as it was written, accent and case included, the last time it was written.
        val last = titles.last { t -> words(t).any { it == word } }
        // Splits the latest title that contains the word on anything but letters and digits, and
        // returns the first piece whose folded form matches. If no piece matches, it returns the
        // folded word.
        return last.map { if (it.isLetterOrDigit()) it else ' ' }.joinToString("").split(' ')
            .firstOrNull { it.isNotEmpty() && TextFold.matchKey(it) == word }
            ?: word
    }

    /**
     * Words are compared in folded form; words shorter than four letters, words with digits and
     * common words are dropped.
     */
    private fun words(title: String) =
        TextFold.matchKey(title).split(' ').filter { w ->
            w.length >= 4 && w.none(Char::isDigit) && w !in COMMON
        }

    private fun weekOf(profile: String, now: Long) =
        kept["w.$profile"]?.split(',')?.mapNotNull { it.toLongOrNull() }?.filter { now - it < WEEK_MS } ?: emptyList()

    /**
     * Profile-bound suggestions keep their counts and answers per profile.
     */
    private fun scope(s: Suggestion, profile: String) = if (s.perTv) "tv" else "p.$profile"

    private fun put(key: String, value: String?) {
        // An unchanged value skips store entirely; null removes the key.
        if (kept[key] == value) return
        if (value == null) kept.remove(key) else kept[key] = value
        save()
    }

    /**
     * The whole map is handed over each time, never a single change.
     */
    private fun save() = store(encode(kept))

    companion object {
        /** How long a suggestion stays on screen. */
        const val SHOW_MS = 8_000L
        const val CUTS = 3
        const val CUT_WINDOW_MS = 20 * 60_000L
        const val OPEN_FAILURES = 3
        const val PICKS = 3
        const val LETTERS = 30
        const val VISITS = 5
        const val AWAY_STALLS = 2
        const val RATE_MS = 10 * 60_000L
        const val HOME_PLAYS = 3
        const val WRONG_NUMBERS = 2
        const val REMINDERS_KEPT = 12
        const val WEEK_MAX = 3
        const val PLAY_QUIET_MS = 30_000L
        const val FIRST_USE_MS = 10 * 60_000L
        // Thirty days, in milliseconds.
        const val SNOOZE_MS = 30 * 24 * 60 * 60_000L
        const val WEEK_MS = 7 * 24 * 60 * 60_000L
        const val SAVE_AFTER_MS = 7 * 24 * 60 * 60_000L
        const val EXPIRY_MS = 7 * 24 * 60 * 60_000L

        // Ids of the points on the "First steps" card.
        const val STEP_PHONE = "phone"
        const val STEP_HOLD = "hold"
        const val STEP_FAVORITES = "favorites"
        const val STEP_SAVE = "save"

        private const val LIST_SEPARATOR = '\u001F'  // control character, never part of a title

        /** Words too common in titles to name a team. */
        private val COMMON = setOf(
            // Competition and programme words: they repeat across titles without meaning "team".
            "partido", "partidos", "futbol", "liga", "jornada", "directo", "vivo", "contra",
            "final", "semifinal", "cuartos", "temporada", "capitulo", "episodio", "programa",
            "noticias", "especial", "resumen", "previa", "copa", "gran", "premio", "carrera",
            "match", "live", "league", "season", "episode", "news", "game", "round", "grand",
            "prix", "desde", "para", "with", "from", "the", "this", "estreno", "nuevo", "nueva",
        )

        /** The full catalogue. */
        val ALL = listOf(
            Suggestion("A", 0, true, setOf(SuggestPlace.AFTER_PLAYER),
                "Este canal se ha cortado 3 veces. Con «Sin cortes», Belnotia tiene preparada la copia de tu otra lista y cambia al instante.", "Activar Sin cortes",
                webos = false),
            Suggestion("B", 0, true, setOf(SuggestPlace.AFTER_PLAYER),
                "Con tu VPN conectada, la conexión es privada y algunas listas van mejor.", "Abrir {0}",
                webos = false),
            Suggestion("C", 1, true, setOf(SuggestPlace.HOME),
                "Hay vídeos en tu red", "Ver qué hay",
                external = true),
            Suggestion("D", 2, true, setOf(SuggestPlace.HOME),
                "¿Quieres ver tus vídeos también fuera de casa? Actívalo en el PC: Opciones › Ver fuera de casa.", "Entendido"),
            Suggestion("E", 0, true, setOf(),
                "Menos efectos, más fluidez", "Entendido",
                external = true),
            Suggestion("F", 0, true, setOf(SuggestPlace.AFTER_PLAYER),
                "Este canal va a {0} imágenes por segundo. ¿Ajustar la tele para que se mueva sin tirones?", "Ajustar la frecuencia",
                webos = false),
            Suggestion("G", 1, false, setOf(SuggestPlace.AFTER_PLAYER),
                "¿Poner siempre los subtítulos en {0} cuando existan?", "Sí, siempre"),
            Suggestion("H", 1, false, setOf(SuggestPlace.AFTER_PLAYER),
                "¿Preferir el audio en {0}?", "Sí, siempre"),
            Suggestion("I", 1, false, setOf(SuggestPlace.AFTER_DETAIL),
                "¿Abrir siempre la versión {0} cuando la haya?", "Sí, siempre"),
            Suggestion("J", 1, false, setOf(SuggestPlace.KEYBOARD_CLOSED),
                "¿Escribir desde el móvil? Escanea y usa su teclado.", "Emparejar el móvil"),
            Suggestion("K", 1, false, setOf(SuggestPlace.REMINDER_SET),
                "¿Avisarte de todos los partidos de {0}?", "Sí, avisarme",
                kids = true),
            Suggestion("L", 2, false, setOf(SuggestPlace.MOVIES),
                "Mantén pulsado OK sobre una película para marcarla como vista, guardarla o verla desde el principio.", "Entendido"),
            Suggestion("M", 2, false, setOf(SuggestPlace.GUIDE),
                "¿Llegas tarde? Mantén OK sobre un programa para verlo desde el principio.", "Entendido"),
            Suggestion("N", 0, false, setOf(SuggestPlace.AFTER_PLAYER),
                "Fuera de casa la conexión no da para el original. «Automática» baja la calidad solo cuando hace falta.", "Usar Automática"),
            Suggestion("O", 1, true, setOf(SuggestPlace.HOME),
                "Guarda una copia de tus listas y perfiles en el móvil, por si cambias de tele.", "Hacer una copia"),
            Suggestion("P", 0, true, setOf(SuggestPlace.HOME),
                "La cuenta de {0} caduca el {1}.", "Ver la lista"),
            Suggestion("Q", 2, true, setOf(SuggestPlace.CHANNEL_NUMBER),
                "Los números son los de tu lista. Puedes verlos en TV en directo.", "Entendido"),
        )

        /** The notice window's own words, which are not part of the catalogue. */
        val OWN = listOf(
            "SUGERENCIA", "Ahora no", "No volver a mostrar",
            "Primeros pasos", "PRIMEROS PASOS", "Hecho", "Quitar",
        )

        /** Every string the suggestions can show: the catalogue's texts and buttons (except the
         *  external ones), the window's own words, and the First steps labels and hints, built
         *  with channels on and with licensing both on and off. */
        val texts: Set<String> by lazy {
            // External suggestions are left out here, as in offer.
            mutableSetOf<String>().apply {
                ALL.filter { !it.external }.forEach { add(it.text); add(it.button) }
                addAll(OWN)
                // The step texts come from [firstSteps] itself, so the list always matches the card.
                val probe = Suggestions(SettingsPlatform.ANDROID, "tv.steps=on", store = {})
                probe.firstSteps("p", kids = false, phoneUsed = false, favorites = false, saved = false, channels = true, licensing = true)?.forEach { add(it.label); add(it.hint) }
                probe.firstSteps("p", kids = false, phoneUsed = false, favorites = false, saved = false, channels = true, licensing = false)?.forEach { add(it.label); add(it.hint) }
            }
        }

        // Returns null for an unknown id, which admit passes on.
        fun byId(id: String) = ALL.firstOrNull { it.id == id }

        /** One key=value pair per line. */
        internal fun encode(map: Map<String, String>) =
            map.entries.joinToString("\n") { "${it.key}=${it.value}" }

        // Split at the first '='. A value may itself contain '=', while lines without a key are
        // skipped. A newline inside a value would split it, which is why reminderSet drops control
        // characters.
        internal fun decode(s: String?) = buildMap<String, String> {
            s?.split('\n')?.forEach { line ->
                val i = line.indexOf('='); if (i > 0) put(line.substring(0, i), line.substring(i + 1))
            }
        }
    }
}

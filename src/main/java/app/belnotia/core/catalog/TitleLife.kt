/*
 * Keeps, for every catalogue title, a mark that holds a life-cycle state and the day that state
 * began, and works out new marks from each load of the lists. The pieces connect through the mark
 * map: retired and foreign add marks to the map that classify reads, pending builds the pending
 * set that classify takes, and encode and decode store the map that classify returns. follow
 * re-keys other per-title data by the same moves and drops, and keepRecent trims such data. Each
 * function returns a new map, or its input map unchanged when there is nothing to do.
 */
package app.belnotia.core.catalog

/**
 * The life cycle of every title the catalogue learned about.
 *
 *   LIVE     present on a list, directly or under the id it moved to
 *   WAITING  absent, but the load was not complete or the title is pending
 *   ORPHAN   absent while every list loaded whole; reported lost for [SHOW_DAYS] days,
 *            dropped locally after [ORPHAN_LOCAL_DAYS] days
 *   RETIRED  marked by [retired]; dropped locally after [RETIRED_LOCAL_DAYS] days
 *   FOREIGN  arrived outside of any known list, see [foreign]; kept as it is
 *
 * Pure: knows no clock and touches no storage. The caller gives the state, the present, and
 * the day.
 */
object TitleLife {

    /** Days a retired title is kept locally before it is dropped. */
    const val RETIRED_LOCAL_DAYS = 30

    /** Days an orphaned title is kept locally before it is dropped. */
    const val ORPHAN_LOCAL_DAYS = 90

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000. day() divides by it, so 2 × DAY_MS + 1 gives
     * day 2.
     */
    private const val DAY_MS = 86_400_000L

    /** Whole days since the epoch (UTC) at [epochMs]. */
    fun day(epochMs: Long): Int = (epochMs / DAY_MS).toInt()

    /** Days an orphaned title is still reported as lost. */
    const val SHOW_DAYS = 60

    const val SHOWN_MAX = 24

    /** Where a title is in the cycle. Stored as a single character by [encode]. */
    enum class State(val code: Char) {
        /** Present on a list. */
        LIVE('l'),
        /** Absent, but the load could not tell whether it is gone. */
        WAITING('w'),
        /** Gone from every list while the whole collection did arrive. */
        ORPHAN('o'),
        /** Marked retired by the caller. */
        RETIRED('r'),
        /** Arrived without being known before. */
        FOREIGN('f'),
    }

    /**
     * `day` is the day on which that state was entered — kept while the state holds, so that
     * the end of the decay window does not move forward.
     */
    data class Mark(val state: State, val day: Int)

    /** How one list fared on the last load. */
    data class ListState(
        val id: String,
        val loaded: Boolean,
        /** Cut short, so what came back is not the whole list. */
        val cut: Boolean = false,
        /** Too little of it came back to be the whole list. */
        val doubtful: Boolean = false,
        /** Still loading. */
        val loading: Boolean = false,
        /** When it was last refreshed. */
        val refreshedAt: Long = 0L,
        val entries: Int = 0,
    )

    /** True if [now] is less than half of a nonzero [before]. */
    fun doubtful(before: Int, now: Int): Boolean = before > 0 && now.toLong() * 2 < before

    /** True when every list loaded whole and none is cut, doubtful or still loading. */
    fun complete(lists: List<ListState>): Boolean =
        lists.all { it.loaded && !it.cut && !it.doubtful && !it.loading }

    /** Each list's id, refresh time, size and load state, followed by [arrived]. */
    fun fingerprint(lists: List<ListState>, arrived: Int): String =
        lists.joinToString(";") { "${it.id}:${it.refreshedAt}:${it.entries}:${if (it.loaded) 1 else 0}" } + "#$arrived"

    /**
     * Walks the cycle for every title in [refs]. Returns the new marks, the orphans still
     * within [SHOW_DAYS] as [Outcome.lost], and the titles to drop locally as
     * [Outcome.dropLocal]. Titles in [pending] are never orphaned.
     */
    fun classify(
        refs: Set<String>,
        life: Map<String, Mark>,
        present: Set<String>,
        moved: Map<String, String>,
        lists: List<ListState>,
        today: Int,
        pending: Set<String> = emptySet(),
    ): Outcome {
        // complete() is true when there are no lists at all. In that case every absent title that
        // is not pending is treated as orphaned.
        val whole = complete(lists)
        val next = HashMap<String, Mark>()
        val lost = HashSet<String>()
        val deathRow = HashSet<String>()
        for (id in refs) {
            // A move target counts as live even when it is not in present. A title that neither
            // moved nor is present is left for the second pass.
            val destination = moved[id] ?: id.takeIf { it in present } ?: continue
            // A LIVE mark carries over, from the new id first, then from the old one.
            val liveMark = life[destination]?.takeIf { it.state == State.LIVE }
                ?: life[id]?.takeIf { it.state == State.LIVE }
            // Only a LIVE mark keeps its day. Any other prior state, RETIRED included, starts over
            // as LIVE today, so a retirement holds only while the title stays absent.
            next[destination] = liveMark ?: Mark(State.LIVE, today)
        }
        for (id in refs) {
            // This skips titles that already got a mark in the first pass, including one that is
            // itself another title's move target. It also skips every moved title, whose mark now
            // sits under its new id.
            if (id in next || id in moved) continue
            val prior = life[id]
            // RETIRED, FOREIGN and ORPHAN keep their first day, so their windows keep running. A
            // LIVE or WAITING title that is absent from a whole load becomes ORPHAN today. A
            // WAITING title keeps its day while loads stay incomplete.
            val entry = when {
                prior != null && (prior.state == State.RETIRED || prior.state == State.FOREIGN
                    || prior.state == State.ORPHAN) -> prior
                // An incomplete load or a pending title says nothing about its absence.
                id in pending || !whole -> prior?.takeIf { it.state == State.WAITING } ?: Mark(State.WAITING, today)
                else -> Mark(State.ORPHAN, today)
            }
            next[id] = entry
            // Take a title orphaned on day 100. On day 160 its age is 60, so it is still lost.
            // From day 161 it is no longer reported, and from day 191 (age 91) it is dropped
            // locally, so on days 161–190 it is in neither set. A title retired on day 10 is
            // dropped from day 41.
            val age = today - entry.day
            when (entry.state) {
                State.ORPHAN -> {
                    if (age <= SHOW_DAYS) lost += id
                    if (age > ORPHAN_LOCAL_DAYS) deathRow += id
                }
                State.RETIRED -> if (age > RETIRED_LOCAL_DAYS) deathRow += id
                else -> Unit
            }
        }
        // The returned life holds only ids from refs and move targets. Marks in life for any other
        // id are not carried over.
        return Outcome(next, lost, deathRow)
    }

    /**
     * Because SHOW_DAYS is below ORPHAN_LOCAL_DAYS, an orphan is never in lost and dropLocal at
     * once. LIVE, WAITING and FOREIGN titles appear in neither set.
     */
    data class Outcome(
        val life: Map<String, Mark>,
        val lost: Set<String>,
        /** Titles to drop locally. */
        val dropLocal: Set<String>,
    )

    /** Marks every id in [ids] as retired on [today]. */
    fun retired(life: Map<String, Mark>, ids: Set<String>, today: Int): Map<String, Mark> {
        /**
         * When there is nothing to mark, the same map is returned. Otherwise the map is copied,
         * and any existing mark, LIVE included, is overwritten with today's day.
         */
        if (ids.isEmpty()) return life
        val out = HashMap(life)
        for (id in ids) out[id] = Mark(State.RETIRED, today)
        return out
    }

    /** Marks as foreign every id in [after] that was neither in [before] nor already in [life]. */
    fun foreign(life: Map<String, Mark>, before: Set<String>, after: Set<String>, today: Int): Map<String, Mark> {
        // An id that already has a mark in life, of any state, is left as it is, so an earlier
        // FOREIGN day is never reset.
        val arrived = after.filter { it !in before && !life.containsKey(it) }
        if (arrived.isEmpty()) return life
        val out = HashMap(life)
        for (id in arrived) out[id] = Mark(State.FOREIGN, today)
        return out
    }

    /**
     * Ids of [absent] whose absence may come from a list that is not loaded: either the part
     * before the last '#' is a key of [unloaded], or one of its space-separated `e|` keys,
     * cut before its last two '|', is among the space-separated values of [unloaded].
     */
    fun pending(absent: Map<String, String?>, unloaded: Map<String, String>): Set<String> {
        if (absent.isEmpty() || unloaded.isEmpty()) return emptySet()
        // showKeys is every space-separated word of every unloaded value. For example, values "a
        // b" and "c" give {a, b, c}.
        val showKeys = unloaded.values.flatMapTo(HashSet()) { it.split(' ') }
        val out = HashSet<String>()
        for ((id, keys) in absent) {
            // "s1#4" gives "s1". An id with no '#' gives an empty string and falls through to the
            // key check.
            val show = id.substringBeforeLast('#', "")
            if (show.isNotEmpty() && unloaded.containsKey(show)) {
                out += id
                continue
            }
            if (keys != null) {
                for (k in keys.splitToSequence(' ')) {
                    if (k.startsWith("e|")) {
                        // "e|abc|1|2" becomes "abc|1|2", then "abc|1", then "abc". When there are
                        // fewer '|', substringBeforeLast returns its input, so "e|abc" also yields
                        // "abc". Keys that do not start with e| are ignored.
                        if (k.substring(2).substringBeforeLast('|').substringBeforeLast('|') in showKeys) {
                            out += id
                            break
                        }
                    }
                }
            }
        }
        return out
    }

    /**
     * Moves each entry of [local] to the id [moved] gives it and leaves out the ids in [drop].
     * Entries that did not move are written first, and a moved entry never replaces one that
     * is already there.
     */
    fun <V> follow(local: Map<String, V>, moved: Map<String, String>, drop: Set<String>): Map<String, V> {
        // The input map itself is returned when there is nothing to move or drop.
        if (local.isEmpty() || (moved.isEmpty() && drop.isEmpty())) return local
        val out = LinkedHashMap<String, V>()
        // Entries that stay keep their order and take precedence at their ids.
        for ((id, v) in local) if (id !in moved && id !in drop) out[id] = v
        for ((id, v) in local) {
            val to = moved[id] ?: continue
            // When two entries move to the same id, the first in local's iteration order wins. The
            // target is checked against drop; the source id is not.
            if (to !in out && to !in drop) out[to] = v
        }
        return out
    }

    /** Ids of the [max] most recently updated entries of [updatedAt], newest first, ties by id. */
    fun keepRecent(updatedAt: Map<String, Long>, max: Int = PROGRESS_MAX): List<String> =
        updatedAt.entries
            .sortedWith(compareByDescending<Map.Entry<String, Long>> { it.value }.thenBy { it.key })
            .take(max).map { it.key }

    /**
     * This is the default max for keepRecent. For example, {a=5, b=9, c=5} with max 2 gives [b,
     * a], because a and c tie and a sorts first.
     */
    const val PROGRESS_MAX = 500

    /** Tab-separated, one entry per line: id, state code, day. */
    fun encode(life: Map<String, Mark>): String =
        life.entries.joinToString("\n") { (id, m) -> "$id\t${m.state.code}\t${m.day}" }

    /**
     * Tolerant on purpose: a line that does not parse is skipped. The state code is the single
     * character between the last two tabs, so the id itself may contain tabs.
     */
    fun decode(text: String?): Map<String, Mark> {
        // Null text and empty text both give an empty map.
        if (text.isNullOrEmpty()) return emptyMap()
        val out = HashMap<String, Mark>()
        for (line in text.lineSequence()) {
            val b = line.lastIndexOf('\t')
            val a = if (b > 0) line.lastIndexOf('\t', b - 1) else -1
            // Take "x<tab>l<tab>12": b is 3 and a is 1, so exactly one character sits between the
            // tabs, which reads as id "x", LIVE, day 12. a must be above zero so that the id is
            // not empty. A line with fewer than two tabs gives a of at most zero and is skipped.
            if (a <= 0 || b != a + 2) continue
            // An unknown state code skips only that line, not the whole decode.
            val state = State.entries.firstOrNull { it.code == line[a + 1] } ?: continue
            // The day must be a plain integer right after the last tab; any other text there skips
            // the line.
            val day = line.substring(b + 1).toIntOrNull() ?: continue
            // When an id repeats, the mark from its last line is kept.
            out[line.substring(0, a)] = Mark(state, day)
        }
        return out
    }
}

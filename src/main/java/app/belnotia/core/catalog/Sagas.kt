/*
 * Reduces film titles and saga names to comparable forms, then uses them to reorder rows and to
 * file films into saga drawers. diversify keys each item by the TextFold.matchKey of its title's
 * stem, so "Saw II" and "Saw 3" count as one saga. spreadAcross keeps one seen-set across all
 * rows, so what fills a later row's front depends on the earlier rows. group works in three
 * passes: it counts saga sizes over the deduplicated films, assigns each film to a single saga,
 * then drops small groups and sorts the rest.
 */
package app.belnotia.core.catalog

import app.belnotia.core.text.TextFold

/**
 * Sagas — films that belong together (TMDb *collections*) — grouped into
 * drawers, plus the helpers that keep one saga from crowding the front of a
 * row or of several rows at once.
 *
 * Pure — no Android type — so the grouping is trivially testable.
 */
object Sagas {

    /**
     * A saga's name as shown: the trailing "Collection", "Film Series",
     * "Trilogy", "Colección" and the like dropped. Never reduced to nothing.
     */
    fun shownName(name: String): String = NAME_END.replace(name.trim(), "").ifEmpty { name.trim() }

    /**
     * The franchise core of a title. Cut at the first ':', '–' or '—', then at
     * a spaced " - ", then at a conjunction followed by an article, then strip
     * the sequel markers at the end: a bare or Roman numeral, "Part/Parte/
     * Chapter/Volume n".
     */
    fun stem(title: String): String {
        // The cut takes the text before whichever dash or colon comes first: "Dune: Part Two"
        // becomes "Dune".
        var t = title.trim().split(':', '–', '—').first()
        // The spaced hyphen is the tell — surname hyphens ("Spider-Man") never
        // carry whitespace.
        t = t.split(" - ").first().trim()
        // Split the title at its conjunction, but only where an article follows,
        // so "Bonnie and Clyde" stays whole.
        JOINER.find(t)?.let { t = t.substring(0, it.range.first).trim() }
        // Each pass removes one trailing marker, so stacked markers all go: "Foo 2 II" becomes
        // "Foo 2", then "Foo". The loop ends because every match shortens t.
        while (true) {
            val m = SEQUEL.find(t) ?: break
            t = t.substring(0, m.range.first).trim()
        }
        // Never reduce a title to nothing.
        return t.ifEmpty { title.trim() }
    }

    /**
     * Reorder [items] so that, within the first [window] places, no saga (by
     * the folded [stem] of its [title]) takes more than [perSaga] of them. The
     * items pushed out keep their order after the front.
     */
    fun <T> diversify(
        items: List<T>,
        title: (T) -> String,
        perSaga: Int = 2,
        window: Int = 20,
    ): List<T> {
        // Counts only the items examined before the front filled. Items after that are never
        // keyed.
        val seen = HashMap<String, Int>()
        val front = ArrayList<T>()
        val later = ArrayList<T>()
        for (item in items) {
            if (front.size >= window) {
                later.add(item)
                continue
            }
            val key = TextFold.matchKey(stem(title(item)))
            val n = (seen[key] ?: 0) + 1
            seen[key] = n
            // With perSaga 2, the third "Saw" film seen goes to later even while the front still
            // has room.
            if (n <= perSaga) {
                front.add(item)
                continue
            }
            later.add(item)
        }
        // No item is dropped, so the result has the same size as items.
        return front + later
    }

    /** One TMDb collection a film belongs to: its canonical [id] and its [name]. */
    class Saga(val id: Long, val name: String)

    /** One film in a shelf: its equality [key], its [title], its [year], and its [sagas]. */
    class Film(
        val key: String,
        val title: String,
        val year: Int?,
        val sagas: List<Saga> = emptyList(),
    )

    /**
     * The leading whitespace is required, so a name that is only "Trilogy" is left whole.
     */
    private val NAME_END = Regex(
        "\\s+(?:collection|film series|films?|series|trilogy|franchise|saga|colecci[oó]n)$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * At most two digits, so "Blade Runner 2049" keeps its number. Roman numerals stop at x.
     */
    private val SEQUEL = Regex(
        "\\s+(?:\\d{1,2}|ii|iii|iv|v|vi|vii|viii|ix|x|(?:parte|part|cap[ií]tulo|chapter|vol\\.?|volumen|volume)\\s+\\S+)$",
        RegexOption.IGNORE_CASE,
    )

    // A conjunction followed by an article. Stricter than " and " on purpose:
    // it cuts where a second part of the title begins.
    private val JOINER = Regex(
        "\\s+(?:y\\s+(?:el|la|los|las)|and\\s+the|e\\s+(?:il|la|i|le)|et\\s+(?:le|la|les)|und\\s+(?:der|die|das))\\s+",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Across [rows], in order, let an item into a row's first [window] places
     * only if its [key] has not already been put in front in an earlier row.
     * Everything else keeps its order after the front.
     */
    fun <T> spreadAcross(
        rows: List<List<T>>,
        key: (T) -> String,
        window: Int = 12,
    ): List<List<T>> {
        /**
         * Keys from a row's front join seen only after that whole row is placed. Two items with
         * the same key in one row can therefore both reach its front, while the next row's front
         * excludes them.
         */
        val seen = HashSet<String>()
        return rows.map { row ->
            val front = ArrayList<T>()
            val later = ArrayList<T>()
            for (item in row) {
                if (front.size < window && !seen.contains(key(item))) {
                    front.add(item)
                    continue
                }
                later.add(item)
            }
            front.forEach { seen.add(key(it)) }
            front + later
        }
    }

    /**
     * Group [films] into the sagas that hold two or more of them, keyed by the
     * saga's shown name, each group in release order (undated last, then title).
     *
     * Films are deduplicated by [Film.key], first occurrence. Each film is filed
     * under one saga only: among its sagas met at least twice in [films], the
     * one met the fewest times, then the lowest id.
     */
    fun group(films: List<Film>): Map<String, List<Film>> {
        // Keeps the first film for each key. Later duplicates are discarded before any counting.
        val distinct = films.distinctBy { it.key }

        // How many of the distinct films each saga covers.
        val sizes = HashMap<Long, Int>()
        for (f in distinct) {
            // A film listing the same saga twice adds one to that saga, not two.
            for (id in f.sagas.map { it.id }.distinct()) {
                sizes[id] = (sizes[id] ?: 0) + 1
            }
        }

        val byId = LinkedHashMap<Long, MutableList<Film>>()
        val names = HashMap<Long, String>()
        for (f in distinct) {
            // A film in sagas of sizes 5 and 3 is filed under the size-3 one. Sagas of size 1 are
            // ignored, and a film with no remaining saga is left out.
            val saga = f.sagas.filter { (sizes[it.id] ?: 0) >= 2 }.minWithOrNull(
                compareBy<Saga> { sizes[it.id] ?: 0 }.thenBy { it.id },
            ) ?: continue
            byId.getOrPut(saga.id) { ArrayList() }.add(f)
            // Rewritten for every member, so the name from the last filed film wins.
            names[saga.id] = shownName(saga.name)
        }

        val out = LinkedHashMap<String, List<Film>>()
        for ((id, members) in byId) {
            // A saga of one is just a film.
            if (members.size >= 2) {
                // Undated films sort last through Int.MAX_VALUE. A later saga with the same shown
                // name replaces the earlier entry.
                out[names.getValue(id)] =
                    members.sortedWith(compareBy<Film> { it.year ?: Int.MAX_VALUE }.thenBy { it.title })
            }
        }
        return out
    }
}

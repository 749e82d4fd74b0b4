/*
 * Builds space-separated portable keys for catalog channels, movies, series and episodes from a
 * normalized title word, a year and an optional meta id. It uses them to find entries again after
 * the catalog changes. keysOf and unloadedShows compute keys for given ids. holders and found run
 * the private scan, which parses the wanted keys into a Wanted index by class and walks the
 * catalog reporting every entry that matches. reattach then takes saved ids with their stored
 * keys: it keeps the ones still present, moves the others through pick over a found map, and marks
 * the rest as orphans. The object holds no state between calls.
 */
package app.belnotia.core.catalog

import app.belnotia.core.metadata.SameWork
import app.belnotia.core.metadata.SameWorkVerdict
import app.belnotia.core.text.TextFold

/**
 * Portable ids for catalog entries: keys that follow a title rather than the catalog's own
 * source-derived id.
 *
 * An entry's keys are space-separated: the strong metadata-id key first (when a meta id is known),
 * then the weaker name-based key. Consumers match ANY of them.
 */
object PortableIds {

    /** Movie keys, strong id first: `w|<metaId>` when known, then `m|<word>|<year>`. */
    fun movie(m: Movie, metaId: Long?): String =
        listOfNotNull(metaId?.let { "w|$it" }, "m|${word(m.title, m.matchKey)}|${m.year ?: ""}").joinToString(" ")

    /** Series keys — same shape as a movie: `v|<metaId>` when known, then `s|<word>|<year>`. */
    fun series(s: Series, metaId: Long?): String =
        listOfNotNull(metaId?.let { "v|$it" }, "s|${word(s.title, s.matchKey)}|${s.year ?: ""}").joinToString(" ")

    /** Episode keys: each parent-show key + season/episode. */
    fun episode(s: Series, metaId: Long?, e: Episode): String =
        episode(series(s, metaId), e.season, e.episode)

    /** Channel keys: the name (`c|name`) and, when present, the tvg-id (`g|id`) after it. */
    fun channel(c: Channel): String = channel(c.name, c.tvgId)

    // ---- String forms, sharing the same word normalization as the model forms.

    fun movie(title: String, year: Int?, metaId: Long?): String =
        listOfNotNull(metaId?.let { "w|$it" }, "m|${word(title)}|${year ?: ""}").joinToString(" ")

    /**
     * Same shape as the movie string form. For example, title "X" with year 2005 and meta id 42
     * gives `v|42 s|<word>|2005`, and a null year leaves a trailing empty year field.
     */
    fun series(title: String, year: Int?, metaId: Long?): String =
        listOfNotNull(metaId?.let { "v|$it" }, "s|${word(title)}|${year ?: ""}").joinToString(" ")

    /**
     * Episode keys over an already-formed [seriesKeys] string: each parent-show key becomes
     * `e|<key>|<season>|<episode>`.
     */
    fun episode(seriesKeys: String, season: Int, episode: Int): String =
        seriesKeys.split(' ').joinToString(" ") { "e|$it|$season|$episode" }

    /**
     * A channel's keys: `c|` with the name's word form, and `g|` with the trimmed, lowercased tvg-id
     * (spaces replaced) when it isn't blank.
     */
    fun channel(name: String, tvgId: String?): String {
        // For example, a tvg-id of " BBC One " becomes `g|bbc_one`, and a null or blank id yields
        // no g key at all.
        val g = tvgId?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { "g|${it.replace(' ', '_')}" }
        // The name key always comes first, and the tvg-id key follows only when it exists.
        return listOfNotNull("c|${word(name)}", g).joinToString(" ")
    }

    /** The normalized, space-free word form (spaces would break the space-separated keys).
     *  [folded] is the caller's already-computed `matchKey`, used instead of folding [title] again. */
    private fun word(title: String, folded: String? = null): String =
        (folded ?: TextFold.matchKey(title)).replace(' ', '_')

    /**
     * Map [catalog]'s entries among [ids] to their portable keys. [movieMeta] / [seriesMeta] supply
     * each entry's meta id (null when unknown → name + year only).
     */
    fun keysOf(
        catalog: Catalog, ids: Set<String>,
        movieMeta: (Movie) -> Long?, seriesMeta: (Series) -> Long?,
    ): Map<String, String> {
        val out = HashMap<String, String>()
        // With no ids nothing can match, so the catalog walk is skipped.
        if (ids.isEmpty()) return out
        for (c in catalog.channels) if (c.id in ids) out[c.id] = channel(c)
        for (m in catalog.movies) if (m.id in ids) out[m.id] = movie(m, movieMeta(m))
        for (s in catalog.series) {
            // Derive the series keys lazily, once for all of its keys.
            var keys: String? = null
            // The cache means seriesMeta runs at most once per series, and only when the show
            // itself or one of its episodes is among the ids.
            fun own() = keys ?: series(s, seriesMeta(s)).also { keys = it }
            if (s.id in ids) out[s.id] = own()
            for (season in s.seasons) for (e in season.episodes)
                // Episode keys are built from the show's keys. A show with meta 7 and year 2010 at
                // season 2, episode 5 gives `e|v|7|2|5 e|s|<word>|2010|2|5`.
                if (e.id in ids) out[e.id] = episode(own(), e.season, e.episode)
        }
        return out
    }

    /** The keys of every show that has sources but no loaded seasons. */
    fun unloadedShows(catalog: Catalog, seriesMeta: (Series) -> Long?): Map<String, String> {
        val out = HashMap<String, String>()
        for (s in catalog.series) {
            // Only shows with sources but no seasons are included, since their episodes, and so
            // their episode keys, are not known yet.
            if (s.sources.isNotEmpty() && s.seasons.isEmpty()) out[s.id] = series(s, seriesMeta(s))
        }
        return out
    }

    /** Every catalog entry that holds one of the [wanted] keys: its id → its keys. */
    fun holders(catalog: Catalog, wanted: Set<String>, movieMeta: (Movie) -> Long?, seriesMeta: (Series) -> Long?): Map<String, String> {
        // A linked map keeps scan's report order: channels, then movies, then each series followed
        // by its reported episodes.
        val out = LinkedHashMap<String, String>()
        scan(catalog, wanted, movieMeta, seriesMeta, null) { id, keys, _ -> out[id] = keys }
        return out
    }

    /**
     * Every key of each entry of [catalog] that holds one of the [wanted] keys → that entry. The first
     * entry to claim a key keeps it. [minutes] gives a movie's length; [idWords], when given, turns the
     * wanted meta ids into word forms first.
     */
    fun found(
        catalog: Catalog, wanted: Set<String>,
        movieMeta: (Movie) -> Long?, seriesMeta: (Series) -> Long?,
        minutes: (Movie) -> Int? = { null },
        idWords: IdWords? = null,
    ): Map<String, Found> {
        val out = HashMap<String, Found>()
        scan(catalog, wanted, movieMeta, seriesMeta, idWords) { id, keys, m ->
            var f: Found? = null
            // A key already claimed is left alone, so the first entry in scan order keeps it. The
            // Found is created lazily, once per entry, and shared by all of that entry's unclaimed
            // keys; minutes is applied only when a movie is passed.
            for (k in keys.split(' ')) if (k !in out)
                (f ?: Found(id, keys, m?.let(minutes)).also { f = it }).let { out[k] = it }
        }
        return out
    }

    /** Does an entity match this key class — by its meta id, or by its word form within its year?
     *  [meta] is null when no id of that class is wanted. */
    private fun matches(ids: Set<Long>, words: Map<Int?, Set<String>>, meta: Long?, year: Int?, word: () -> String): Boolean =
        (meta != null && meta in ids) || word() in (words[year] ?: return false)

    /**
     * Walks the catalog and reports every entry that satisfies a wanted key, with its keys (and the
     * movie, for movies). Meta ids are looked up only when an id of that class is wanted.
     */
    private fun scan(
        catalog: Catalog, wanted: Set<String>,
        movieMeta: (Movie) -> Long?, seriesMeta: (Series) -> Long?, idWords: IdWords? = null,
        hit: (String, String, Movie?) -> Unit,
    ) {
        // An empty wanted set reports nothing.
        if (wanted.isEmpty()) return
        val w = Wanted(wanted)
        // After this call the wanted meta ids live only as word forms, so the id sets are empty
        // and the meta lookups below are skipped.
        if (idWords != null) w.byWords(idWords)
        if (w.channels) for (c in catalog.channels) {
            val keys = channel(c)   // no meta — a channel never asks for an id lookup
            // Channels are matched by testing their own keys directly against the wanted set
            // rather than through the Wanted index.
            if (keys.splitToSequence(' ').any { it in wanted }) hit(c.id, keys, null)
        }
        if (w.anyFilm) for (m in catalog.movies) {
            val meta = if (w.films.isEmpty()) null else movieMeta(m)
            // The word form is computed only when the movie's year has wanted words. A null year
            // is matched only against year-less wanted keys.
            if (!matches(w.films, w.filmWords, meta, m.year) { word(m.title, m.matchKey) }) continue
            hit(m.id, movie(m, meta ?: movieMeta(m)), m)
        }
        if (w.anyShow) for (s in catalog.series) {
            // One lookup serves both the own-key test and the followed-key test.
            val meta = if (w.shows.isEmpty() && w.followed.isEmpty()) null else seriesMeta(s)
            val own = matches(w.shows, w.showWords, meta, s.year) { word(s.title, s.matchKey) }
            val followed = matches(w.followed, w.followedWords, meta, s.year) { word(s.title, s.matchKey) }
            if (!own && !followed) continue
            val keys = series(s, meta ?: seriesMeta(s))
            // A show that matches both ways is still reported only once.
            hit(s.id, keys, null)
            // A followed show's episodes are reported when one of their keys is wanted.
            if (followed) for (season in s.seasons) for (e in season.episodes) {
                val ek = episode(keys, e.season, e.episode)
                // Each episode is reported only when one of its own keys is wanted. A wanted
                // `e|v|7|2|5` therefore reports only season 2, episode 5.
                if (ek.splitToSequence(' ').any { it in wanted }) hit(e.id, ek, null)
            }
        }
    }

    /** Which of [ids] are present in [catalog]. An id with a `#` is kept when the part before its
     *  last `#` is a series id in the catalog. */
    fun idsIn(catalog: Catalog, ids: Set<String>): Set<String> {
        val out = HashSet<String>()
        if (ids.isEmpty()) return out
        // Ids containing `#` are grouped by the text before their last `#`; for example,
        // `show1#e9` falls under `show1`.
        val byShow = ids.filter { '#' in it }.groupBy { it.substringBeforeLast('#') }
        for (c in catalog.channels) if (c.id in ids) out += c.id
        for (m in catalog.movies) if (m.id in ids) out += m.id
        for (s in catalog.series) {
            if (s.id in ids) out += s.id
            // The whole group is kept when its show exists, whether or not a matching episode is
            // loaded.
            byShow[s.id]?.let(out::addAll)   // leaves follow their show's id
            for (season in s.seasons) for (e in season.episodes) if (e.id in ids) out += e.id
        }
        return out
    }

    // ---- Reattachment.

    /** The keys of [keys] without empty ones and without year-less movie word forms. */
    fun strong(keys: String?): List<String> =
        keys?.split(' ')?.filter { it.isNotEmpty() && !WEAK_FILM.matches(it) } ?: emptyList()

    /** The [strong] keys without year-less series word forms. */
    fun reattachable(keys: String?): List<String> =
        strong(keys).filterNot { WEAK_SHOW.matches(it) }

    /** A movie word form with an empty year. */
    private val WEAK_FILM = Regex("""^m\|[^|]*\|$""")

    /** A series word form with an empty year: whole-show (`s|name|`) or episode (`e|s|name||n|n`). */
    private val WEAK_SHOW = Regex("""^(e\|)?s\|[^|]*\|(\|\d+\|\d+)?$""")


    /**
     * Resolves saved [ids]: one [present] keeps its current keys; otherwise its [known] keys are
     * matched against [found] ([pick]) and it moves to that entry; failing that it is an orphan and
     * keeps its stored keys.
     */
    fun reattach(
        ids: Collection<String>, known: Map<String, String>,
        present: Map<String, String>, found: Map<String, Found>,
        minutes: Map<String, Int> = emptyMap(),
    ): Reattached {
        val moved = HashMap<String, String>()       // stored id → the entry it follows
        val keys = HashMap<String, String>()        // id → its current keys
        val orphans = HashSet<String>()
        // Duplicate ids are processed once.
        for (id in ids.toSet()) {
            // A present id keeps its current keys and is never added to moved.
            present[id]?.let { keys[id] = it; continue }
            val stored = known[id]
            // Matching is attempted only when stored keys exist. An absent id with no stored keys
            // becomes an orphan with no keys entry.
            val now = stored?.let { pick(it, found, minutes[id]) }
            if (now != null) {
                moved[id] = now.id
                // When the target entry is itself present, its current keys take precedence over
                // the keys recorded in Found.
                keys[now.id] = present[now.id] ?: now.keys
            } else { orphans.add(id); stored?.let { keys[id] = it } }
        }
        return Reattached(moved, keys, orphans)
    }

    /**
     * The first id-based key of [keys] (`w|`, `v|`, `e|w|`, `e|v|`), with an episode key's
     * season/episode suffix dropped; null when there is none.
     */
    internal fun work(keys: List<String>): String? {
        val first = keys.firstOrNull {
            it.startsWith("w|") || it.startsWith("v|") || it.startsWith("e|w|") || it.startsWith("e|v|")
        }
        // Two suffix cuts drop the season and episode numbers: `e|v|7|2|5` becomes `e|v|7`, which
        // keeps its `e|` prefix.
        return first?.let { if (it.startsWith("e|")) it.substringBeforeLast('|').substringBeforeLast('|') else it }
    }

    /**
     * The entry [found] holds for the first reattachable key of [stored] that can bind. An id key binds
     * directly; a word key is skipped when both sides carry differing ids ([work]), or, for a movie,
     * when the lengths say it is a different work.
     */
    private fun pick(stored: String, found: Map<String, Found>, minutes: Int?): Found? {
        // All stored keys, weak ones included, are kept for the work comparison, while only
        // reattachable keys are tried as bindings.
        val mine = stored.split(' ')
        // Keys are tried in stored order, so a strong id key, which comes first, is tried before
        // the word keys.
        for (k in reattachable(stored)) {
            val f = found[k] ?: continue
            if (k.startsWith("w|") || k.startsWith("v|") || k.startsWith("e|w|") || k.startsWith("e|v|")) return f
            val a = work(mine)
            val b = work(f.keys.split(' '))
            // A word key is rejected when both sides carry id keys that differ; for example,
            // stored `w|5` against a found `w|9` is skipped.
            if (a != null && b != null && a != b ||
                k.startsWith("m|") && SameWork.length(minutes, f.minutes) == SameWorkVerdict.DIFFERENT) continue
            return f
        }
        // No binding key was found, so reattach records the id as an orphan.
        return null
    }

    /** The [refs] that were [removed] and are not in [rest]. */
    fun retire(removed: Set<String>, rest: Set<String>, refs: Set<String>): Set<String> =
        refs.filterTo(HashSet()) { it in removed && it !in rest }

    /** A catalog entry holding a wanted key: its current [id], its [keys] and, for a movie, its
     *  [minutes]. */
    data class Found(val id: String, val keys: String, val minutes: Int? = null)

    /** [reattach]'s answer. */
    data class Reattached(
        /** Stored id → the current id of the entry it followed. */
        val moved: Map<String, String>,
        /** Id → its current keys. */
        val keys: Map<String, String>,
        /** Ids no key of which found an entry. */
        val orphans: Set<String>,
    )

    /** Looks up the word forms, by year, of the given meta ids. */
    fun interface IdWords {
        /**
         * The films flag selects the movie or the series id class. The result maps each year to a
         * set of word forms.
         */
        fun words(ids: Set<Long>, films: Boolean): Map<Int?, Set<String>>
    }

    /**
     * The wanted keys split by class: meta ids and word forms (by year) for films, shows and followed
     * shows (those named by episode keys), and whether any channel key is wanted.
     */
    private class Wanted(wanted: Set<String>) {
        val films = HashSet<Long>(); val filmWords = HashMap<Int?, HashSet<String>>()
        val shows = HashSet<Long>(); val showWords = HashMap<Int?, HashSet<String>>()
        val followed = HashSet<Long>(); val followedWords = HashMap<Int?, HashSet<String>>()
        /**
         * Channels need only a flag, because scan matches their keys directly.
         */
        val channels = wanted.any { it.startsWith("c|") || it.startsWith("g|") }

        init {
            for (k in wanted) when {
                // An id that does not parse as a number is dropped without error.
                k.startsWith("w|") -> k.substring(2).toLongOrNull()?.let(films::add)
                k.startsWith("m|") -> word(filmWords, k.substring(2))
                k.startsWith("v|") -> k.substring(2).toLongOrNull()?.let(shows::add)
                k.startsWith("s|") -> word(showWords, k.substring(2))
                k.startsWith("e|") -> {
                    // The show part of an episode key is recovered by cutting the season and
                    // episode fields: `e|s|name|2010|2|5` becomes `s|name|2010`.
                    val show = k.substring(2).substringBeforeLast('|').substringBeforeLast('|')
                    when {
                        show.startsWith("v|") -> show.substring(2).toLongOrNull()?.let(followed::add)
                        show.startsWith("s|") -> word(followedWords, show.substring(2))
                    }
                }
            }
        }

        private fun word(into: HashMap<Int?, HashSet<String>>, rest: String) {
            // The year is the text after the last `|`, so `name|1999` files `name` under 1999. An
            // empty year, as in `name|`, files under null.
            val key = rest.substringAfterLast('|').toIntOrNull()
            into.getOrPut(key) { HashSet() }.add(rest.substringBeforeLast('|'))
        }

        /** Replaces the wanted meta ids with the word forms [idWords] returns for them. */
        fun byWords(idWords: IdWords) {
            fun move(ids: HashSet<Long>, words: HashMap<Int?, HashSet<String>>, films: Boolean) {
                // When no ids are wanted, idWords is never called.
                if (ids.isEmpty()) return
                for ((year, set) in idWords.words(ids, films))
                    words.getOrPut(year) { HashSet() }.addAll(set)
                // Clearing the ids is what makes scan skip meta lookups and id matching once word
                // forms are in place.
                ids.clear()
            }
            move(films, filmWords, true)
            move(shows, showWords, false)
            move(followed, followedWords, false)
        }

        /**
         * Computed on each read, so the flag reflects the sets as byWords left them, and it stays
         * true when ids were replaced by words.
         */
        val anyFilm get() = films.isNotEmpty() || filmWords.isNotEmpty()
        val anyShow get() = shows.isNotEmpty() || showWords.isNotEmpty() ||
            followed.isNotEmpty() || followedWords.isNotEmpty()
    }
}

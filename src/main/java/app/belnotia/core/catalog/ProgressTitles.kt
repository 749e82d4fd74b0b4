/*
 * Matches progress entries that are the same title by their key lists, portable work ids and
 * runtimes, then uses that test to spread the newest progress across matching entries, list
 * matches for one entry, pick the matches it has passed, and keep a rail to one card per title.
 * Every caller goes through same, so its rules hold for all of them.
 */
package app.belnotia.core.catalog

import app.belnotia.core.metadata.SameWork
import app.belnotia.core.metadata.SameWorkVerdict

/**
 * Decides whether progress entries belong to the same title.
 *
 * Identity travels in [keys]; same work means a key in common, no
 * conflicting portable work ids, and runtimes that [SameWork] does not
 * judge different.
 */
object ProgressTitles {

    /** Runtime in whole minutes, or null when it is unknown or not
     *  positive. */
    fun minutes(durationMs: Long?): Int? =
        durationMs?.takeIf { it > 0L }?.let { (it / 60_000L).toInt() }

    /** Whether the items with keys [a] and [b] and runtimes [aMs] and
     *  [bMs] are the same work. */
    fun same(
        a: List<String>,
        aMs: Long?,
        b: List<String>,
        bMs: Long?,
    ): Boolean {
        // An entry with no keys never matches anything, not even another keyless entry.
        if (a.isEmpty() || b.isEmpty()) return false
        if (a.none { it in b }) return false
        // A shared key is not enough when both sides carry a portable
        // work id and those ids differ.
        val pa = PortableIds.work(a)
        val pb = PortableIds.work(b)
        // A missing portable id on either side never vetoes a match; only two present, different
        // ids do.
        if (pa != null && pb != null && pa != pb) return false
        // Runtimes are compared in truncated minutes, so 150_000 ms and 179_999 ms both become 2.
        // Only a DIFFERENT verdict rejects, so unknown runtimes still match.
        return SameWork.length(minutes(aMs), minutes(bMs)) != SameWorkVerdict.DIFFERENT
    }

    /**
     * Gives each entry in [keys] the most recently updated progress of
     * any entry that is the same title, when that one is newer than its
     * own.
     */
    fun <P> share(
        progress: Map<String, P>,
        keys: Map<String, List<String>>,
        updatedAt: (P) -> Long,
        durationMs: (P) -> Long,
    ): Map<String, P> {
        if (keys.isEmpty() || progress.isEmpty()) return progress
        val byKey = HashMap<String, MutableList<String>>()
        // Each key's list is filled newest first, which the break in the inner loop relies on.
        progress.keys.sortedByDescending { updatedAt(progress.getValue(it)) }
            .forEach { id -> keys[id].orEmpty().forEach { byKey.getOrPut(it) { mutableListOf() } += id } }
        // Entries with no list in keys pass through unchanged.
        val out = HashMap(progress)
        for ((id, mine) in keys) {
            // When id has no progress of its own, the first matching candidate wins.
            var best = progress[id]
            for (k in mine) {
                for (other in byKey[k].orEmpty()) {
                    if (other == id) continue
                    val v = progress.getValue(other)
                    // Later candidates under this key are no newer, so the scan moves on to the
                    // next key.
                    if (best != null && updatedAt(v) <= updatedAt(best)) break
                    if (same(mine, progress[id]?.let(durationMs), keys[other].orEmpty(), durationMs(v))) {
                        best = v
                        break
                    }
                }
            }
            // Replaces an entry only when another entry's progress object was chosen.
            if (best != null && best !== progress[id]) out[id] = best
        }
        return out
    }

    /**
     * The other progress entries that are the same title as [id].
     */
    fun <P> sameTitle(
        progress: Map<String, P>,
        id: String,
        keys: (String) -> List<String>,
        durationMs: (P) -> Long,
        ownMs: Long?,
    ): List<String> {
        val mine = keys(id)
        if (mine.isEmpty()) return emptyList()
        return progress.keys.filter { other ->
            other != id && same(mine, ownMs, keys(other), durationMs(progress.getValue(other)))
        }
    }

    /** The entries of [others] that have progress no further than
     *  [positionMs]. */
    fun <P> superseded(
        progress: Map<String, P>,
        others: List<String>,
        positionMs: Long,
        position: (P) -> Long,
    ): List<String> = others.filter { other -> progress[other]?.let(position)?. let { it <= positionMs } ?: false }

    /**
     * Keeps a rail to one card per title: each card is admitted once,
     * and no card is admitted whose title [same] matches one already
     * kept.
     */
    class OnePerTitle {
        private val cards = HashSet<String>()
        private val kept = ArrayList<Pair<List<String>, Long?>>()

        fun admit(card: String, keys: List<String>, durationMs: Long?): Boolean {
            // The card check comes before the title check, so a repeated card is refused even if
            // it matches nothing already kept.
            if (card in cards) return false
            if (kept.any { (k, ms) -> same(k, ms, keys, durationMs) }) return false
            cards += card
            kept += keys to durationMs
            return true
        }
    }
}

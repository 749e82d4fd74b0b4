/*
 * Prepares each entry once into a ready Hit and three folded token arrays (name, words, more),
 * then ranks entries against a folded query. find splits the query into words and asks score to
 * grade each entry; score asks best for each word's strongest token grade per tier, and best asks
 * match for a grade from 0 to 3. The lowest tier that every counted word reaches sets a base of
 * 300, 200 or 100, and the word grades are added to it. Ties keep the entries' input order, and
 * duplicate ids are dropped.
 */
package app.belnotia.core.settings

import app.belnotia.core.text.TextFold
import kotlin.math.abs

/**
 * The settings search: it finds settings by their **effect** (or their name),
 * folding accents and punctuation, matching by word and tolerating a single
 * typo (one insertion, deletion, substitution or transposed pair). Plain
 * fold+compare. It consumes the same [SettingsEntry] as Settings.
 *
 * The ranking: a name hit dominates a words hit which dominates a deeper one;
 * within one, an exact token beats a prefix hit, which beats a one-typo hit.
 * Every query word must reach some token. In a query of more than one word,
 * words of two or fewer characters count only on an exact token and are
 * skipped otherwise; a single-word query is matched normally.
 */
class SettingsSearch(
    entries: List<SettingsEntry>,
    translate: (String) -> String,
    sectionLabel: (String) -> String,
) {
    /** One ready result. The breadcrumb is the section, plus the group when
     *  the group is not the setting's own name. */
    class Hit(
        val entry: SettingsEntry,
        val name: String,
        val path: String,
    )

    /**
     * order is the entry's index in the input list and breaks equal scores so results keep the
     * given order.
     */
    private class Doc(
        val hit: Hit,
        val name: Array<String>,
        val words: Array<String>,
        val more: Array<String>,
        val order: Int,
    )

    /**
     * Tokens are taken from both the translated and the untranslated label and words, so a query
     * in either form can reach the entry.
     */
    private val docs = entries.mapIndexed { i, e ->
        val name = translate(e.label)
        val section = translate(sectionLabel(e.section))
        val group = e.group?.let(translate)
        /**
         * For example, section "Sound", group "Subtitles" and name "Size" give "Sound ›
         * Subtitles"; a group equal to the name leaves just "Sound".
         */
        val path = if (group != null && group != name) "$section › $group" else section
        val hit = Hit(e, name, path)
        Doc(
            hit = hit,
            name = tokens(listOf(name, e.label)),
            words = tokens(phrases(e.words.substringBefore('|')) + phrases(translate(e.words))),
            more = tokens(listOfNotNull(e.hint?.let(translate), e.hint, section, group)),
            order = i,
        )
    }

    /** The finished result for an entry id. */
    fun hit(id: String): Hit? = docs.firstOrNull { it.hit.entry.id == id }?.hit

    fun find(query: String, max: Int = MAX): List<Hit> {
        // The query is folded the same way as the tokens, so the comparisons below are plain
        // string equality and prefix checks.
        val q = TextFold.matchKey(query).split(' ').filter { it.isNotEmpty() }
        if (q.isEmpty()) return emptyList()
        val scored = buildList {
            for (d in docs) score(q, d).takeIf { it > 0 }?.let { add(d to it) }
        }
        // Sorting runs before distinctBy, so each id keeps its highest-scoring copy, and take(max)
        // counts only distinct entries.
        return scored.sortedWith(compareByDescending<Pair<Doc, Int>> { it.second }.thenBy { it.first.order })
            .asSequence().map { it.first.hit }.distinctBy { it.entry.id }.take(max).toList()
    }

    private fun score(q: List<String>, d: Doc): Int {
        var inName = true
        var inWords = true
        var quality = 0
        var used = 0
        for (t in q) {
            val n = best(t, d.name)
            // The tiers add up: w is the best grade in name or words, and m is the best grade
            // anywhere. A grade of 3 already in name skips scanning the later tiers.
            val w = if (n == 3) 3 else maxOf(n, best(t, d.words))
            val m = if (w == 3) 3 else maxOf(w, best(t, d.more))
            // In a multi-word query a short word counts only on an exact token
            // and is skipped otherwise; it keeps the name or words tier only
            // where it matches exactly.
            if (t.length <= 2 && q.size > 1) {
                if (m < 3) continue
                if (n < 3) inName = false
                if (w < 3) inWords = false
                quality += m
                used++
                continue
            }
            // A normal word that reaches no tier at all rejects the entry outright; only short
            // words in multi-word queries may be skipped.
            if (m == 0) return 0 // every query word must reach somewhere
            if (n == 0) inName = false
            if (w == 0) inWords = false
            quality += m
            used++
        }
        // Every word was a skipped short word: no match.
        if (used == 0) return 0
        // With two words exact in the name the score is 300+3+3=306. If one of them is only a
        // prefix found in more, it is 100+3+2=105.
        return (if (inName) 300 else if (inWords) 200 else 100) + quality
    }

    private fun best(q: String, tokens: Array<String>): Int {
        var best = 0
        for (t in tokens) {
            val m = match(q, t)
            if (m > best) {
                best = m
                // 3 is the highest grade, so the scan stops early.
                if (best == 3) return best
            }
        }
        return best
    }

    companion object {
        const val MAX = 8

        /**
         * Distance grade between two *folded* tokens: 3 exact, 2 prefix,
         * 1 a single Damerau error against a prefix of [t], 0 nothing.
         */
        internal fun match(q: String, t: String): Int {
            if (t == q) return 3
            if (t.startsWith(q)) return 2
            // Queries under five characters, or tokens under four, get no typo tolerance, which
            // keeps short words from matching loosely.
            if (q.length < 5 || t.length < 4) return 0
            // Compare against prefixes of t within one character of the query's length.
            for (k in q.length - 1..q.length + 1) {
                if (k < 4 || k > t.length) continue
                if (oneOff(q, t.substring(0, k))) return 1
            }
            return 0
        }

        /** Optimal string alignment at most 1: one insertion, deletion,
         *  substitution, or a transposed pair. */
        private fun oneOff(a: String, b: String): Boolean {
            if (a == b) return true
            val la = a.length
            val lb = b.length
            if (abs(la - lb) > 1) return false
            var i = 0
            // i ends at the first differing position, or at the shorter length.
            while (i < la && i < lb && a[i] == b[i]) i++
            if (la == lb) {
                if (a.regionMatches(i + 1, b, i + 1, la - i - 1)) return true // one substitution
                return i + 1 < la && a[i] == b[i + 1] && a[i + 1] == b[i] &&
                    a.regionMatches(i + 2, b, i + 2, la - i - 2)              // one transposition
            }
            // One insertion/deletion: the longer one skips a character.
            return if (la > lb) a.regionMatches(i + 1, b, i, lb - i)
            else b.regionMatches(i + 1, a, i, la - i)
        }

        /** The curated synonyms, split while they are still human readable. */
        private fun phrases(list: String): List<String> =
            list.split(',').map(String::trim).filter(String::isNotEmpty)

        private fun tokens(texts: List<String>): Array<String> =
            texts.flatMap { TextFold.matchKey(it).split(' ') }
                .filter(String::isNotEmpty).distinct().toTypedArray()
    }
}

/*
 * Finds upcoming programmes whose titles contain a wishlist word as a whole word, comparing
 * TextFold.matchKey forms of both sides. matches checks one title against one word. pick makes a
 * single pass over a sequence: it applies the start-time window, takes the first matching word,
 * then drops airings whose key is in done or was already found. Callers can keep the returned
 * Alert keys and pass them back as done to stop repeat alerts.
 */
package app.belnotia.core.epg

import app.belnotia.core.text.TextFold

/**
 * Matches wishlist words against programme titles and picks the upcoming
 * programmes to alert about.
 */
object KeywordAlerts {
    /** Normalizes a wishlist entry the same way titles are keyed for matching. */
    fun normalize(word: String): String = TextFold.matchKey(word)

    /** Whole-word match: both the title key and the word are padded with a
     *  space, so only complete words match. */
    fun matches(title: String, word: String): Boolean {
        val w = normalize(word)
        return w.isNotEmpty() && (" ${TextFold.matchKey(title)} ").contains(" $w ")
    }

    /** A schedule entry reduced to exactly what matching needs. */
    data class Programme(
        val channelId: String,
        val title: String,
        val startMs: Long,
        val stopMs: Long,
    )

    /**
     * The key joins folded title and start time, without channel, so identical airings on two
     * channels share one key.
     */
    data class Alert(
        val programme: Programme,
        /** The wishlist word as given, not normalized. */
        val word: String,
    ) {
        /** Identity of an airing, used for de-duplication. */
        val key: String get() = "${TextFold.matchKey(programme.title)}|${programme.startMs}"
    }

    /**
     * Pick the [Alert]s to surface for [programmes]: only programmes starting
     * after [nowMs] and no later than [nowMs] + [horizonMs], skipping keys
     * already in [done]. Each airing yields at most one alert; the result is
     * ordered by start time.
     */
    fun pick(
        programmes: Sequence<Programme>,
        words: List<String>,
        nowMs: Long,
        horizonMs: Long,
        done: Set<String> = emptySet(),
    ): List<Alert> {
        // Pairs keep the original word for Alert.word; words whose key is empty are dropped.
        val normalized = words.map { it to normalize(it) }.filter { it.second.isNotEmpty() }
        if (normalized.isEmpty()) return emptyList()
        val found = linkedMapOf<String, Alert>()
        for (p in programmes) {
            // With now 1000 and horizon 500, starts of 1000 and 1501 are skipped and 1500 is kept.
            if (p.startMs <= nowMs || p.startMs > nowMs + horizonMs) continue
            val key = " ${TextFold.matchKey(p.title)} "
            // The title key is built once per programme and reused for every word.
            val hit = normalized.firstOrNull { (_, w) -> key.contains(" $w ") } ?: continue
            val a = Alert(p, hit.first)
            // putIfAbsent keeps the first airing seen when keys repeat.
            if (a.key !in done) found.putIfAbsent(a.key, a)
        }
        // sortedBy is stable, so equal start times keep their scan order.
        return found.values.sortedBy { it.programme.startMs }
    }
}

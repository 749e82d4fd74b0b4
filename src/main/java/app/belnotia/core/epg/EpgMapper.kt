/*
 * Pairs playlist channels with schedule channels. It first indexes schedule channels by exact id,
 * by folded id and by normalized display name. It then applies the manual, exact-id and folded-id
 * rules to each playlist channel in that order. Channels left over are grouped by name key and
 * paired in a second pass. A channel that is unmatched or ambiguous produces no EpgMapping.
 */
package app.belnotia.core.epg

import app.belnotia.core.normalize.Tags
import app.belnotia.core.text.TextFold
import java.util.Locale

/**
 * Deterministic playlist↔schedule matching.
 *
 * Order: manual override → exact `tvg-id` → exact unambiguous folded `tvg-id` → provider name
 * (unique on both sides). Ambiguous matches are omitted until the user chooses (refuse, don't
 * guess).
 */
class EpgMapper {

    fun map(
        channels: List<MappableChannel>,
        epgChannels: List<EpgChannel>,
        manualOverrides: Map<String, String> = emptyMap(),
    ): List<EpgMapping> {
        val exactIds = epgChannels.associateBy { it.id }
        val foldedIds = HashMap<String, MutableList<String>>()
        val byName = HashMap<String, MutableSet<String>>()
        for (ch in epgChannels) {
            // Each id is stored under its folded form. When two ids fold to the same key, the list
            // grows past one and the folded rule skips that key.
            foldedIds.getOrPut(TextFold.fold(ch.id)) { ArrayList(1) }.add(ch.id)
            for (name in ch.displayNames) {
                val key = nameKey(name.text)
                if (key.isNotEmpty()) byName.getOrPut(key) { LinkedHashSet() }.add(ch.id)
            }
        }
        val result = ArrayList<EpgMapping>()
        val pendingByName = HashMap<String, MutableList<MappableChannel>>()
        for (ch in channels) {
            val manual = manualOverrides[ch.stableId]
            val tvg = ch.tvgId?.trim()?.takeIf(String::isNotEmpty)
            when {
                manual != null -> result += EpgMapping(ch.stableId, manual, EpgMatchMethod.MANUAL)
                tvg != null && tvg in exactIds -> result += EpgMapping(ch.stableId, tvg, EpgMatchMethod.TVG_ID)
                tvg != null && foldedIds[TextFold.fold(tvg)]?.size == 1 ->
                    result += EpgMapping(
                        ch.stableId,
                        foldedIds.getValue(TextFold.fold(tvg)).single(),
                        EpgMatchMethod.TVG_ID_FOLDED,
                    )
                else -> {
                    // The name from tvgName is tried first; if it normalizes to an empty key, for
                    // example a bare quality word like "HD", the key comes from cleanTitle.
                    val key = (nameKey(ch.tvgName ?: ch.cleanTitle).ifEmpty { nameKey(ch.cleanTitle) })
                    if (key.isNotEmpty()) pendingByName.getOrPut(key) { ArrayList(1) } += ch
                }
            }
        }
        for ((key, playlistChannels) in pendingByName) {
            val candidates = byName[key] ?: continue
            // A match needs one channel on each side. Two playlist channels sharing a key, or a
            // key naming two schedule channels, yields nothing.
            if (candidates.size == 1 && playlistChannels.size == 1) {
                result += EpgMapping(playlistChannels.single().stableId, candidates.single(), EpgMatchMethod.NAME)
            }
        }
        return result
    }

    /** Normalized provider name: match key, quality tokens dropped, and a leading region code
     *  dropped when more than one token remains. */
    private fun nameKey(name: String): String {
        val tokens = TextFold.matchKey(name).split(' ')
            .filter { it.isNotEmpty() && it !in QUALITY_WORDS }
        // The region code is kept when it is the only token, so a name reduced to just that code
        // still has a key.
        val stripped = if (tokens.size > 1 && tokens[0].uppercase(Locale.ROOT) in Tags.region) {
            tokens.drop(1)
        } else tokens
        return stripped.joinToString(" ")
    }

    private companion object {
        val QUALITY_WORDS: Set<String> = setOf("hd", "fhd", "uhd", "sd", "4k", "hevc", "1080p", "720p")
    }
}

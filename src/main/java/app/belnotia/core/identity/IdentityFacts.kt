/*
 * Builds an entry's identity record by combining a hash of its URL and normalized tvg-id and group
 * keys with the fields already derived by title analysis.
 */
package app.belnotia.core.identity

import app.belnotia.core.normalize.ContentKind
import app.belnotia.core.normalize.TITLE_ANALYZER_VERSION
import app.belnotia.core.normalize.TitleAnalysis
import app.belnotia.core.playlist.RawEntry
import app.belnotia.core.text.TextFold

/**
 * Identity facts computed from a [RawEntry]'s [RawEntry.url] /
 * [RawEntry.tvgId] / [RawEntry.groupTitle] and its [TitleAnalysis]. Pure (no
 * DB).
 *
 * [matchKey] IS [TitleAnalysis.matchKey]; [year] prefers [TitleAnalysis.year]
 * and falls back to [TitleAnalysis.yearCandidate].
 *
 * [qualityRank] is the quality's ordinal + 1, or 0 when no quality is declared.
 */
data class IdentityFacts(
    val analyzerVersion: Int,
    val kind: ContentKind,
    val providerKey: String?,
    val urlKey: String,
    val tvgId: String?,
    val matchKey: String,
    val groupKey: String,
    val season: Int?,
    val episode: Int?,
    val year: Int?,
    val countries: Set<String>,
    val languages: Set<String>,
    /** Quality ordinal + 1, 0 = none declared. */
    val qualityRank: Int,
) {
    companion object {
        /**
         * urlKey hashes the URL exactly as given, so a change in spacing or case yields a
         * different key. A missing tvgId stays null, while a missing groupTitle is keyed as an
         * empty string. year uses the analysed year and falls back to the candidate only when that
         * is null, e.g. null and 1999 give 1999. The first quality constant ranks 1, leaving 0 to
         * mean none.
         */
        fun of(entry: RawEntry, analysis: TitleAnalysis, analyzerVersion: Int = TITLE_ANALYZER_VERSION): IdentityFacts =
            IdentityFacts(
                analyzerVersion = analyzerVersion,
                kind = analysis.kind,
                providerKey = XtreamUrls.providerKey(entry.url),
                urlKey = Fnv1a64.hex(entry.url),
                tvgId = entry.tvgId?.let { TextFold.fold(it.trim()) },
                matchKey = analysis.matchKey,
                groupKey = TextFold.matchKey(entry.groupTitle.orEmpty()),
                season = analysis.season,
                episode = analysis.episode,
                year = analysis.year ?: analysis.yearCandidate,
                countries = analysis.countries,
                languages = analysis.languages,
                qualityRank = analysis.quality?.let { it.ordinal + 1 } ?: 0,
            )
    }
}

/*
 * Adapts panel rows to the pipeline an M3U parse feeds. item builds a RawEntry with a running
 * ordinal and line number 0, runs the title analyzer, derives identity facts and passes all three
 * to ListAssembly.add. show analyzes a synthetic first-episode title and calls addShow. Ordinals
 * count up from 0 for each instance.
 */
package app.belnotia.core.playlist

import app.belnotia.core.identity.IdentityFacts
import app.belnotia.core.normalize.ContentKind
import app.belnotia.core.normalize.TitleAnalyzer
import app.belnotia.core.normalize.TitleContext
import app.belnotia.core.text.TextFold

/**
 * Turns panel rows into entries for the same streaming assembly an M3U parse uses: each row is
 * analyzed, fact-projected and added. Attributes are synthesized with the M3U attribute names.
 */
class PanelRows(private val analyzer: TitleAnalyzer, private val assembly: ListAssembly) {

    private var ordinal = 0

    fun item(
        title: String,
        group: String,
        logo: String?,
        tvgId: String?,
        url: String,
        film: Boolean = false,
    ) {
        // Only a non-empty logo or tvg id becomes an attribute; with neither, the entry carries an
        // empty attribute map.
        var attrs: Map<String, String> = emptyMap()
        if (!logo.isNullOrEmpty()) attrs = mapOf("tvg-logo" to logo)
        if (!tvgId.isNullOrEmpty()) attrs = attrs + ("tvg-id" to tvgId)
        val entry =
            RawEntry(
                ordinal = ordinal++,
                lineNumber = 0,
                url = url,
                title = title,
                durationSeconds = null,
                attributes = attrs,
                groupTitle = group,
                vlcOptions = emptyMap(),
                kodiProperties = emptyMap(),
                extraDirectives = emptyList(),
            )
        var analysis = analyzer.analyze(TitleContext(title, group, url, entry.tvgId, null))
        // A film row whose title reads as an episode stays a movie, named by the title without
        // its trailing " (...)" part.
        if (film && (analysis.season != null || analysis.episode != null)) {
            // "Show S02E03 (2019)" is named "Show S02E03". A title whose text before " (" trims to
            // nothing falls back to the full title.
            analysis =
                analysis.copy(
                    cleanTitle = title.substringBeforeLast(" (").trim().ifEmpty { title },
                    matchKey = TextFold.matchKey(title.substringBeforeLast(" (").ifBlank { title }),
                    kind = ContentKind.MOVIE,
                    season = null,
                    episode = null,
                    episodeEnd = null,
                )
        }
        assembly.add(entry, analysis, IdentityFacts.of(entry, analysis))
    }

    fun show(title: String, group: String, cover: String?, source: String) {
        // Appending " S01E01" presents the plain show title to the analyzer in episode form. An
        // empty cover is passed on as null.
        val analysis = analyzer.analyze(TitleContext("$title S01E01", group, null, null, null))
        assembly.addShow(analysis, title, group, cover?.ifEmpty { null }, source)
    }
}

/*
 * Turns each home-server video into a RawEntry, a title analysis and identity facts, and hands all
 * three to the shared assembly. One counter per instance gives entries increasing ordinals, so
 * call order sets list order. Every video is forced to be either a series episode or a movie. Its
 * identity key is replaced with one built from the server prefix and the video's own key.
 */
package app.belnotia.core.home

import app.belnotia.core.identity.IdentityFacts
import app.belnotia.core.normalize.ContentKind
import app.belnotia.core.normalize.TitleAnalysis
import app.belnotia.core.normalize.TitleAnalyzer
import app.belnotia.core.normalize.TitleContext
import app.belnotia.core.playlist.ListAssembly
import app.belnotia.core.playlist.RawEntry
import app.belnotia.core.text.TextFold

/**
 * Convierte los vídeos de Casa en filas para [ListAssembly]. La clave de identidad es
 * `<prefijo>/<key del vídeo>`, con prefijo `dlna:` salvo en fuentes `smb:` y `bhome:`,
 * y no depende de la URL del vídeo.
 */
class HomeRows(
    private val analyzer: TitleAnalyzer,
    private val assembly: ListAssembly,
    private val udn: String,
    private val fallbackGroup: String,
) {
    /**
     * For example, udn "uuid:abc" gives "dlna:abc", while "smb:" and "bhome:" udns are used whole.
     */
    private val keyPrefix =
        if (udn.startsWith("smb:") || udn.startsWith("bhome:")) udn else "dlna:${udn.removePrefix("uuid:")}"
    private var ordinal = 0

    fun video(v: HomeVideo) {
        // Un folder que nombra una sección genérica («Pelis», «Series») no sirve de
        // grupo: en ese caso, o si viene vacío, se usa el grupo de respaldo.
        val group = v.group.takeIf { TextFold.matchKey(it) !in SECTION_NAMES }.orEmpty().ifEmpty { fallbackGroup }
        val raw = RawEntry(
            ordinal = ordinal++,
            lineNumber = 0,
            url = v.url,
            title = v.title,
            durationSeconds = v.seconds?.toDouble(),
            attributes = buildMap { (v.poster ?: v.art)?.takeIf { it.isNotEmpty() }?.let { put("tvg-logo", it) } },
            groupTitle = group,
            emptyMap(),
            emptyMap(),
            emptyList(),
        )
        val context = TitleContext(v.title, group, v.url, null, v.seconds?.toDouble())
        val base = analyzer.analyze(context)
        // Any season or episode number makes the video an episode, and a missing season becomes 1.
        // Everything else is treated as a movie.
        val hasEpisodeNumbers = base.season != null || base.episode != null
        val analyzed = if (hasEpisodeNumbers) {
            base.copy(kind = ContentKind.SERIES_EPISODE, season = base.season ?: 1)
        } else {
            if (base.kind == ContentKind.MOVIE) base else base.copy(kind = ContentKind.MOVIE)
        }
        // This key overrides whatever IdentityFacts derived, so the same video found at another
        // URL keeps its identity.
        val facts = IdentityFacts.of(raw, analyzed).copy(providerKey = "$keyPrefix/${v.key}")
        assembly.add(raw, analyzed, facts)
    }

    private companion object {
        /** Folders genéricos que nombran una sección, no un grupo. */
        val SECTION_NAMES = setOf(
            "peliculas", "pelis", "movies", "movie", "films", "film", "cine", "filmes", "filme",
            "filmy", "filmek", "elokuvat",
            "series", "serie", "tv shows", "tv", "shows", "series tv", "tv series", "serien", "seriale",
            "sorozatok", "sarjat",
            "videos", "video", "media", "multimedia", "all", "todo", "todas",
        )
    }
}

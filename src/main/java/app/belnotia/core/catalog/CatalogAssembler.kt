/*
 * Turns analyzed playlist entries into catalog steps and pushes each step to the sink as it
 * happens. Live and unknown entries become numbered channels, movies pass straight through, and
 * episodes are grouped into shows keyed by a folded series key. A show row is sent once, when it
 * is created; later poster or language changes go out as showDetails, addressed by the show's
 * creation-order index. Logo use is tracked across shows so that a logo shared by many shows stops
 * being a poster. Input order decides channel numbers, show indices and the numbering of
 * unnumbered episodes.
 */
package app.belnotia.core.catalog

import app.belnotia.core.normalize.ContentKind
import app.belnotia.core.normalize.CopyLanguage
import app.belnotia.core.normalize.TitleAnalysis
import app.belnotia.core.playlist.RawEntry
import app.belnotia.core.text.TextFold

/**
 * La lógica de construcción de un catálogo, separada de DÓNDE acaban sus pasos:
 * cada paso se entrega a un [CatalogSink]. [CatalogBuilder] la usa para llenar un
 * [Catalog] en RAM.
 *
 * Un mismo logo compartido por [PLACEHOLDER_SHOWS] series o más se trata como logo
 * de grupo: deja de ser póster de cualquiera de ellas.
 */
class CatalogAssembler(private val sink: CatalogSink) {

    /** Estado vivo de una serie: su fila y lo necesario para deduplicar. */
    private class Show(val index: Int) {
        var poster: String? = null
        var language: String? = null
        var size = 0                 // episodios admitidos (numera los que no traen número)
        val seen = HashSet<Int>()    // season*EPISODE_SPAN+episode (deduplicar)
    }

    /**
     * Maps the folded series key to the live state of the show; the map's size is the index of the
     * next new show, so indices run 0, 1, 2… in creation order.
     */
    private val shows = HashMap<String, Show>()
    private val logoShows = HashMap<String, ArrayList<Show>>() // url de logo → dueños
    private val placeholders = HashSet<String>()               // logos de grupo ya marcados
    private val foldedKeys = HashMap<String, String>()         // clave real → plegada (cacheada)
    private var channelNumber = 0
    private var movieCount = 0

    // Caché grupo → idioma: muchas entradas comparten un puñado de grupos.
    private val groupLanguage = HashMap<String, String?>()
    /**
     * The group language is computed once per group string, the empty group included;
     * CopyLanguage.of then decides from the entry's own analysis and title, with that group result
     * passed in alongside them.
     */
    private fun languageOf(a: TitleAnalysis, title: String, group: String): String? {
        val fromGroup = if (group in groupLanguage) groupLanguage[group]
            else CopyLanguage.ofGroup(group).also { groupLanguage[group] = it }
        return CopyLanguage.of(a, title, fromGroup)
    }

    /** Contadores vivos. */
    val channels: Int get() = channelNumber
    val movies: Int get() = movieCount
    val series: Int get() = shows.size

    /** Registra una fuente de una serie, creando la serie si aún no existe. */
    fun show(a: TitleAnalysis, title: String, group: String, cover: String?, source: String) {
        val key = seriesKey(a)
        // A show first seen here takes the cover as its poster with no logo bookkeeping; for an
        // existing show, cover, title and group are ignored and only the source is added.
        val show = shows.getOrPut(key) {
            Show(shows.size).apply {
                poster = cover
                language = languageOf(a, title, group)
                sink.show(index, "series:$key", a.cleanTitle, a.year, group, poster, language, a.matchKey)
            }
        }
        sink.showSource(show.index, source)
    }

    fun add(input: CatalogInput) {
        val e = input.entry
        val a = input.analysis
        // A null group becomes the empty string, so channels, movies and shows always carry a
        // non-null group.
        val group = e.groupTitle?.trim().orEmpty()
        when (a.kind) {
            ContentKind.SEPARATOR -> Unit
            ContentKind.LIVE, ContentKind.UNKNOWN -> {
                // The counter is incremented before the name is chosen, so the first channel is
                // number 1, and a channel with no title at all is named "Canal 1".
                channelNumber++
                val name = a.cleanTitle.ifEmpty { e.title.ifEmpty { "Canal $channelNumber" } }
                sink.channel(Channel(
                    id = input.stableId, number = channelNumber, name = name,
                    group = group, logoUrl = e.tvgLogo, tvgId = e.tvgId,
                    quality = a.quality, url = e.url,
                    userAgent = e.vlcOptions["http-user-agent"] ?: e.attributes["user-agent"],
                    referrer = e.vlcOptions["http-referrer"] ?: e.vlcOptions["http-referer"],
                    catchupDays = CatalogBuilder.catchupDays(e),
                    // Plantilla de catchup-source sin espacios; vacía cuenta como ausente.
                    catchupSource = e.attributes["catchup-source"]?.trim()?.takeIf(String::isNotEmpty),
                ))
            }
            ContentKind.MOVIE -> {
                movieCount++
                val name = a.cleanTitle.ifEmpty { e.title }
                sink.movie(Movie(input.stableId, name, a.year, group, e.tvgLogo, a.quality, e.url,
                    languageOf(a, e.title, group), a.matchKey.ifEmpty { null }))
            }
            ContentKind.SERIES_EPISODE -> episode(input.stableId, e, a, group)
        }
    }

    /** Registra que un mismo logo sirve a un show más; al llegar a [PLACEHOLDER_SHOWS] pasa a logo de grupo. */
    private fun noteLogo(url: String, show: Show) {
        // Once a url is marked, later shows using it are neither tracked nor counted.
        if (url in placeholders) return
        val users = logoShows.getOrPut(url) { ArrayList(2) }
        if (show in users) return // el mismo show trae el logo en cada episodio
        users.add(show)
        // With PLACEHOLDER_SHOWS at 8, the eighth distinct show using a url marks it; the owner
        // list is then dropped because it is no longer consulted.
        if (users.size < PLACEHOLDER_SHOWS) return
        placeholders.add(url)
        logoShows.remove(url)
        // Only shows whose poster is still this url are cleared and re-sent; a show that already
        // has a different poster is left as it is.
        for (s in users) if (s.poster == url) {
            s.poster = null
            sink.showDetails(s.index, null, s.language)
        }
    }

    /** Logo propio de un episodio, o null si ese logo está marcado como logo de grupo. */
    private fun ownLogo(url: String?): String? =
        if (url != null && url !in placeholders) url else null

    private fun episode(id: String, e: RawEntry, a: TitleAnalysis, group: String) {
        val key = seriesKey(a)
        val existing = shows[key]
        // A new show takes the episode logo as its poster unless that logo is already a group
        // logo; only here, at creation, does the show count toward that logo's users.
        val show = existing ?: Show(shows.size).also {
            shows[key] = it
            it.poster = ownLogo(e.tvgLogo)
            it.language = languageOf(a, e.title, group)
            sink.show(it.index, "series:$key", a.cleanTitle, a.year, group, it.poster, it.language, a.matchKey)
            e.tvgLogo?.let { url -> noteLogo(url, it) }
        }
        // Una serie ya conocida completa el póster o el idioma que le falten.
        if (existing != null && (show.poster == null || show.language == null)) {
            val poster = show.poster ?: ownLogo(e.tvgLogo)
            val language = show.language ?: languageOf(a, e.title, group)
            // showDetails is sent only when a missing field was actually filled, so repeated
            // episodes that bring no logo produce no extra steps.
            if (poster != show.poster || language != show.language) {
                show.poster = poster
                show.language = language
                sink.showDetails(show.index, poster, language)
            }
        }
        val season = a.season ?: 1
        // An unnumbered episode takes the next position: in a show with 2 admitted episodes it
        // becomes number 3, keyed 1*100003+3 = 100006 in season 1.
        val number = a.episode ?: (show.size + 1)
        // A repeated season and number is reported as a variant; it is neither counted nor sent as
        // an episode.
        if (!show.seen.add(season * EPISODE_SPAN + number)) { sink.variant(show.index, season, number); return }
        show.size++
        val own = ownLogo(e.tvgLogo)
        sink.episode(show.index, Episode(id, season, number, e.url,
            if (own != null && own != show.poster) own else null, 0))
    }
    /** Clave de serie: nombre + año + idioma + país como identidad. */
    private fun seriesKey(a: TitleAnalysis): String {
        // Cacheada: muchos episodios comparten la misma clave.
        val raw = "${a.matchKey}|${a.year ?: ""}|${joined(a.languages)}|${joined(a.countries)}"
        // Folding runs once per distinct raw key; languages {es,en} join as "en,es" in either set
        // order, so set order never splits a series.
        return foldedKeys.getOrPut(raw) { TextFold.fold(raw) }
    }

    /** Conjunto estable en una sola clave (vacío → "", uno → él, varios → ordenados). */
    private fun joined(codes: Set<String>): String = when (codes.size) {
        0 -> ""
        1 -> codes.first()
        else -> codes.sorted().joinToString(",")
    }
}

/*
 * Removes locked categories from a catalog and, when the adult flag is set, also removes adult
 * categories and the adult titles inside mixed ones. Category names are judged by a broad pattern,
 * and titles by a stricter one. filter applies the same rules to channel, movie and series groups,
 * each read through its own title accessor.
 */
package app.belnotia.core.parental

import app.belnotia.core.catalog.Catalog
import app.belnotia.core.catalog.Group
import java.util.Locale

/**
 * Identifica conteúdo adulto por nome de categoria e oculta tudo — categoria e
 * títulos do miolo — quando o controle “esconder conteúdo adulto” está ligado.
 */
object AdultContent {
    /**
     * The lookahead keeps "Adult Swim" from matching; broad words like "hot" are used only for
     * category names.
     */
    private val GROUP = Regex(
        """\+ ?18\b|\b18 ?\+|\b(xxx|adult(?!\s*swim)[oa]?s?|for adults|porn\w*|erotic\w*|er[oó]tic[oa]s?|hot|sex[oy]?|playboy|brazzers|hustler|dorcel|penthouse|redlight)\b""",
        RegexOption.IGNORE_CASE,
    )

    // Título sem palavras genéricas ("Adult Swim", "hot ...") — exige marcador inconfundível.
    private val TITLE = Regex(
        """\+ ?18\b|\b18 ?\+|\b(xxx|porn\w*|playboy|brazzers|hustler|dorcel|penthouse|redlight|vivid ?(tv|red)|private ?(tv|spice)|blue ?hustler)\b""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Every alternative of TITLE contains one of these lowercase substrings, so a title lacking
     * all of them skips the regex.
     */
    private val TITLE_WORDS = arrayOf("18", "xxx", "porn", "playboy", "brazzers", "hustler", "dorcel", "penthouse", "redlight", "vivid", "private")

    fun isAdultGroup(name: String) = GROUP.containsMatchIn(name)

    /** Título adulto dentro do miolo do catálogo (padrões fortes apenas). */
    fun isAdultTitle(title: String): Boolean {
        val t = title.lowercase(Locale.ROOT)
        // For example, "Private Practice" passes the substring check but fails TITLE, since
        // "private" must be followed by tv or spice.
        return TITLE_WORDS.any { it in t } && TITLE.containsMatchIn(title)
    }

    /** Remove categorias trancadas e, se [adult], as adultas e títulos adultos do miolo. */
    fun filter(catalog: Catalog, locked: Set<String>, adult: Boolean): Catalog = Catalog(
        keep(catalog.channelGroups, locked, adult) { it.name },
        keep(catalog.movieGroups, locked, adult) { it.title },
        keep(catalog.seriesGroups, locked, adult) { it.title },
    )

    private inline fun <T> keep(groups: List<Group<T>>, locked: Set<String>, adult: Boolean, title: (T) -> String): List<Group<T>> =
        groups.mapNotNull { g ->
            when {
                // Locked names are dropped whether or not the adult flag is set.
                g.name in locked -> null
                adult && isAdultGroup(g.name) -> null
                // With the flag off, titles are never scanned.
                !adult -> g
                // Categoria mista: tira só os títulos adultos, mantendo o resto.
                g.items.none { isAdultTitle(title(it)) } -> g
                else -> g.items.filterNot { isAdultTitle(title(it)) }
                    .let { if (it.isEmpty()) null else Group(g.name, it) }
            }
        }
}

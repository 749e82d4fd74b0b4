/*
 * Groups movie copies into works and picks which copy to play. Each copy gets a natural key: a
 * metadata id, the folded title plus year, or its own id. Join and split overrides then move
 * copies between keys before they are placed in buckets. group stores each id's final key and the
 * insertion-ordered buckets in Works. Works answers lookups, and its buckets supply joinCandidates
 * and the version lists that ordered, pick and fallbacks sort by preferred id, language score for
 * the requested audio and then rank.
 */
package app.belnotia.core.catalog

import app.belnotia.core.normalize.CopyLanguage
import app.belnotia.core.normalize.VideoQuality
import app.belnotia.core.text.TextFold

/**
 * Agrupa as cópias (edições/idiomas) de um mesmo filme numa OBRA.
 *
 * Função PURA sobre a lista de filmes + metaId (consultado fora daqui e
 * entregue por `metaIdOf`).
 *
 * Tentativas para a chave natural, nesta ordem:
 *  1. tem `metaId` → `w|<metaId>`.
 *  2. senão, tem ano → `t|matchKey|ano`.
 *  3. sem ano → identidade do próprio item (`id|<id>`): vira obra de uma cópia só.
 *
 * Os overrides têm precedência sobre as chaves naturais, em duas direções:
 * `joins` força a mesma obra mesmo com chaves naturais diferentes, `split`
 * força uma obra separada mesmo com a mesma chave natural.
 */
object MovieWorks {

    /**
     * Overrides de agrupamento: [split] são ids que ficam numa obra só deles;
     * [joins] aponta um id para outro cuja obra ele deve seguir. Por padrão
     * vazios: nenhuma interferência no agrupamento natural.
     */
    data class Overrides(
        val split: Set<String> = emptySet(),
        val joins: Map<String, String> = emptyMap(),
    )

    /**
     * A "chave natural" de agrupamento que os registros sugerem (metaId,
     * ou `matchKey` + ano) — sem a interferência dos overrides. A chave de
     * agrupar com overrides é a que [group] devolve.
     */
    fun naturalKey(m: Movie, metaId: Long?): String = when {
        metaId != null -> "w|$metaId"
        /**
         * A stored matchKey is used as it is; otherwise the title is folded here, so differently
         * spelled titles that fold alike and share a year end up in one work.
         */
        m.year != null -> "t|${m.matchKey ?: TextFold.matchKey(m.title)}|${m.year}"
        else -> "id|${m.id}"
    }

    /** Agrupa a lista inteira de uma vez, aplicando os overrides. */
    fun group(movies: List<Movie>, metaIdOf: (Movie) -> Long?, overrides: Overrides = Overrides()): Works {
        val byId = movies.associateBy { it.id }
        // Sized at twice the list so that filling one entry per movie does not make the map
        // resize.
        val natural = HashMap<String, String>(movies.size * 2)
        for (m in movies) {
            // The split marker only replaces the natural key, so a joins entry on the same id is
            // still followed in resolve.
            natural[m.id] = if (m.id in overrides.split) "id|${m.id}" else naturalKey(m, metaIdOf(m))
        }
        // Keys are resolved only after every natural key exists, because a join target may come
        // later in the list than the id that points to it.
        val keyById = movies.associate { it.id to resolve(overrides, natural, byId, it.id) }
        val byKey = LinkedHashMap<String, MutableList<Movie>>()
        // The LinkedHashMap keeps works in the order of each work's first copy, and copies keep
        // input order inside a bucket, so no bucket is ever empty.
        for (m in movies) byKey.getOrPut(keyById.getValue(m.id)) { ArrayList() }.add(m)
        return Works(keyById, byKey)
    }

    /**
     * Follows joins until an id has no target in the list. With a→b and b→c all present, a gets
     * natural[c]. A target missing from the list ends the chain at the current id. With a cycle
     * a→b→a, a falls back to natural[a].
     */
    private fun resolve(
        overrides: Overrides,
        natural: Map<String, String>,
        byId: Map<String, Movie>,
        id: String,
    ): String {
        var cur = id
        val seen = HashSet<String>()
        while (true) {
            val next = overrides.joins[cur]
            if (next != null && next in byId) {
                // anti-ciclo: se já passamos por aqui, o override está quebrado
                // (cur→x→cur) — cai para a chave natural em vez de girar.
                if (!seen.add(cur)) return natural.getValue(id)
                cur = next
            } else return natural.getValue(cur)
        }
    }

    class Works(
        private val keyById: Map<String, String>,
        val byKey: Map<String, List<Movie>>,
    ) {
        /**
         * Returns null for ids that were not in the grouped list, and versionsOf turns that into
         * an empty list.
         */
        fun keyOf(movieId: String): String? = keyById[movieId]
        fun versionsOf(movieId: String): List<Movie> =
            keyById[movieId]?.let { byKey[it] } ?: emptyList()
    }

    /** Ranking de qualidade: maior é melhor; sem qualidade conhecida vale 0. */
    fun rank(q: VideoQuality?): Int = when (q) {
        // Only the order of these numbers matters: they are compared in ordered, pick and
        // fallbacks and never stored.
        VideoQuality.UHD -> 4
        VideoQuality.FHD -> 3
        VideoQuality.HD -> 2
        VideoQuality.SD -> 1
        null -> 0
    }

    /**
     * A ordem de tentativa: primeiro a cópia `preferred`, depois a ordem de
     * idioma de [CopyLanguage.comparator] para `audio`, depois [rank]
     * decrescente.
     */
    fun ordered(versions: List<Movie>, preferred: String?, audio: String = CopyLanguage.ANY, languageOf: (Movie) -> String? = { it.language }): List<Movie> =
        versions.sortedWith(
            compareByDescending<Movie> { it.id == preferred }
                .then(CopyLanguage.comparator(audio, languageOf))
                .thenByDescending { rank(it.quality) }
        )

    /**
     * Que cópia abrir: a `preferred`, se estiver no grupo; em `any`, a [opened];
     * senão a melhor do grupo pelo idioma (desempate por [rank]) — e ela só
     * substitui a aberta se for estritamente melhor quanto ao idioma.
     */
    fun pick(versions: List<Movie>, preferred: String?, opened: Movie, audio: String, languageOf: (Movie) -> String? = { it.language }): Movie {
        // The preferred copy wins outright, whatever its language or quality.
        versions.firstOrNull { it.id == preferred }?.let { return it }
        if (audio == CopyLanguage.ANY) return opened
        // Language score decides first and rank breaks ties, so a lower-quality copy in the right
        // language beats a better-quality copy in another.
        val best = versions.maxWithOrNull(compareBy<Movie> { CopyLanguage.score(languageOf(it), audio) }.thenBy { rank(it.quality) })
            ?: return opened
        // The comparison is strict, so a copy with an equal language score but higher rank never
        // replaces the opened one.
        return if (CopyLanguage.score(languageOf(best), audio) > CopyLanguage.score(languageOf(opened), audio)) best else opened
    }

    /**
     * Cópias alternativas à que está tocando, na ordem de [ordered], com as do
     * mesmo idioma da [playing] na frente.
     */
    fun fallbacks(versions: List<Movie>, playing: Movie, audio: String, languageOf: (Movie) -> String? = { it.language }): List<Movie> =
        ordered(versions.filter { it.id != playing.id }, null, audio, languageOf)
            .sortedByDescending { languageOf(it) == languageOf(playing) }

    /**
     * Candidatos para JUNTAR a uma obra: um representante de cada outra obra
     * (exceto `exceptKey`) cujo título compartilha palavras de 3+ letras com
     * `title`, ordenados por quantas palavras compartilham, até `limit`.
     */
    fun joinCandidates(
        title: String,
        works: Works,
        exceptKey: String?,
        titleOf: (Movie) -> String,
        limit: Int = 30,
    ): List<Movie> {
        // Words come from the folded title, and only those with three or more letters are kept, so
        // short words never create a match on their own.
        val words = TextFold.matchKey(title).split(' ').filter { it.length >= 3 }.toSet()
        if (words.isEmpty()) return emptyList() // nenhuma palavra de 3+ letras: nada a casar
        return works.byKey.asSequence()
            .filter { it.key != exceptKey }
            .mapNotNull { (_, copies) ->
                val m = copies.first()
                // Each work's first copy stands for it, and its title comes from titleOf. Repeated
                // words in that title count once per occurrence. The sort is stable, so works with
                // equal counts keep bucket order.
                val shared = TextFold.matchKey(titleOf(m)).split(' ').count { it in words }
                if (shared == 0) null else m to shared
            }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
            .toList()
    }
}

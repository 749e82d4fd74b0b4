/*
 * Chooses which copy of a movie plays automatically and builds a readable label for each copy.
 * originOf classifies a URL, and picture and place turn quality and origin into numeric keys.
 * order chains those keys with the language score and list position into a stable sort, and pick
 * takes the head of that sort. labels works separately from Parts: it builds a base label, adds
 * the group only when the group tells copies apart, and numbers whatever labels still repeat.
 */
package app.belnotia.core.catalog

import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.HomeSource
import app.belnotia.core.home.SmbSource
import app.belnotia.core.normalize.CopyLanguage
import app.belnotia.core.normalize.VideoQuality

// Qué copia de una película se elige sola, de dónde sale y qué etiqueta lleva.

object VersionChoice {

    /** De dónde viene una copia: la lista del usuario, la casa o el propio dispositivo. */
    enum class Origin { LIST, HOME, DEVICE }

    /**
     * Origen de una copia según su URL: los items de casa (propios, del servidor de casa o SMB) son HOME,
     * `content:` y `file:` son DEVICE, y todo lo demás sale de la lista.
     */
    fun originOf(url: String): Origin =
        when {
            // The home checks come first, so a URL recognized as a home item is HOME even if it
            // also starts with one of the schemes below.
            BelnotiaHome.isItem(url) || HomeSource.isHome(url) || SmbSource.isItem(url) -> Origin.HOME
            url.startsWith("content:") || url.startsWith("file:") -> Origin.DEVICE
            else -> Origin.LIST
        }

    /**
     * @param listOrder posición de la copia en la lista, el penúltimo desempate de [order]. Las copias sin
     *   `listOrder` quedan todas en `MAX_VALUE` y empatan; entonces decide el orden de entrada.
     */
    data class Copy(
        val id: String,
        val quality: VideoQuality?,
        val language: String?,
        val origin: Origin,
        val listOrder: Int = Int.MAX_VALUE,
    )

    /** Lugar de cada origen según se esté en casa o no: menor = más arriba. */
    fun place(origin: Origin, atHome: Boolean): Int =
        when (origin) {
            /**
             * This is an ascending key in order, so DEVICE always ranks ahead, and being at home
             * only swaps LIST and HOME.
             */
            Origin.LIST -> if (atHome) 2 else 1
            Origin.HOME -> if (atHome) 1 else 2
            Origin.DEVICE -> 0
        }

    /**
     * Puntaje de imagen de una copia: mayor = mejor. Sin calidad conocida vale 3 si la copia es local
     * (del dispositivo, o de casa estando en casa) y 0 si no; por encima de `best` vale 1.
     */
    fun picture(
        quality: VideoQuality?,
        origin: Origin,
        atHome: Boolean,
        best: VideoQuality = VideoQuality.UHD,
    ): Int {
        if (quality == null) {
            // hasBottom holds only for home copies while at home, so a home copy with unknown
            // quality scores 0 away from home, just like a list copy.
            val hasBottom = atHome && origin == Origin.HOME
            return if (hasBottom || origin == Origin.DEVICE) 3 else 0
        }
        // Enum comparison follows declaration order, so any quality above best drops to 1, which
        // is below every known quality within range.
        if (quality > best) return 1
        return when (quality) {
            // On this scale a local copy of unknown quality (3) beats an SD copy (2) but loses to
            // HD (4).
            VideoQuality.SD -> 2
            VideoQuality.HD -> 4
            VideoQuality.FHD -> 6
            VideoQuality.UHD -> 8
        }
    }

    /**
     * Ordena por (1) la copia elegida, (2) coincidencia con el audio preferido, (3) mejor imagen,
     * (4) origen, (5) orden de la lista y (6) orden de entrada.
     */
    fun order(
        copies: List<Copy>,
        chosen: String?,
        audio: String,
        atHome: Boolean,
        best: VideoQuality = VideoQuality.UHD,
    ): List<Copy> = copies
        .withIndex()
        .sortedWith(
            compareByDescending<IndexedValue<Copy>> { it.value.id == chosen }
                .thenByDescending { CopyLanguage.score(it.value.language, audio) }
                .thenByDescending { picture(it.value.quality, it.value.origin, atHome, best) }
                .thenBy { place(it.value.origin, atHome) }
                .thenBy { it.value.listOrder }
                .thenBy { it.index },
        ).map { it.value }

    /**
     * Takes the head of order, so it returns null only when copies is empty.
     */
    fun pick(
        copies: List<Copy>,
        chosen: String?,
        audio: String,
        atHome: Boolean,
        best: VideoQuality = VideoQuality.UHD,
    ): Copy? = order(copies, chosen, audio, atHome, best).firstOrNull()

    /** Etiqueta de calidad. null = calidad desconocida. */
    fun qualityLabel(quality: VideoQuality?): String? = when (quality) {
        null -> null
        VideoQuality.SD -> "SD"
        VideoQuality.HD -> "720p"
        VideoQuality.FHD -> "1080p"
        VideoQuality.UHD -> "4K"
    }

    /** Las partes de una copia para su etiqueta: de dónde sale, sus detalles y su grupo. */
    data class Parts(val source: String, val details: List<String>, val group: String? = null)

    /**
     * Etiqueta de cada copia en orden de entrada. Si varias partes comparten etiqueta y sus grupos no son
     * todos iguales, se les agrega el grupo. Las etiquetas que aún se repiten llevan un número propio de
     * `numbered`, contando desde 1.
     */
    fun labels(
        parts: List<Parts>,
        numbered: (Int) -> String,
    ): List<String> {
        val base = parts.map { p -> joinLabels(listOf(p.source) + p.details) }
        /**
         * For each label, this gathers every index that has the same base label. A missing or
         * blank group counts as the empty string, so an ungrouped copy next to a grouped one still
         * makes the groups differ.
         */
        val discriminated = base.mapIndexed { i, b ->
            val acoplado = base.indices.filter { base[it] == b }
            val grupos = acoplado.map { parts[it].group?.trim().orEmpty() }.toSet()
            val separable = acoplado.size > 1 && grupos.size > 1
            // The copy's own group is appended, and joinLabels drops a blank group, so that copy
            // keeps the plain base label. Example: base labels all "List · 1080p" with groups X, Y
            // and X give "List · 1080p · X", "List · 1080p · Y" and "List · 1080p · X".
            if (separable) joinLabels(listOf(b, parts[i].group)) else b
        }
        val seen = HashMap<String, Int>()
        return discriminated.map { b ->
            if (discriminated.count { it == b } < 2) {
                b
            } else {
                // Continuing the example, the two "… · X" labels get numbered(1) and numbered(2)
                // in input order, while "… · Y" stays as it is.
                val n = (seen[b] ?: 0) + 1
                seen[b] = n
                joinLabels(listOf(b, numbered(n)))
            }
        }
    }

    /**
     * Trims each item and drops null or empty ones, so a separator never appears doubled or at
     * either end.
     */
    private fun joinLabels(items: List<String?>): String = items
        .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
        .joinToString(" · ")
}

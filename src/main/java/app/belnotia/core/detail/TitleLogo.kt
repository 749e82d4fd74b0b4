/*
 * Ranks a work's title-logo images and checks how the chosen one will display. candidates keeps
 * only usable logos and returns the first group that is not empty: logos in the app language, then
 * original-language or language-less logos when the shown title is the original, then logos whose
 * language has a title equal to the shown one. pick takes the head of that list, and needsTitles
 * calls pick without the title map to tell whether the map is worth supplying. readable, box,
 * shadowRoom and roomIn vet and size an image separately from the ranking. roomIn divides by 1.24,
 * which is 1 + 2 × 0.12, so a 124-pixel picture gives the same 12 that shadowRoom(100) gives.
 */
package app.belnotia.core.detail

import app.belnotia.core.text.TextFold
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Elige el logo con el **título** de la obra: primero el del idioma de la
 * app, luego el del idioma **original** (o uno sin idioma) cuando el título
 * mostrado es el original, y por último los logos cuyo idioma tiene un título
 * igual al que muestra la app.
 */
object TitleLogo {
    /** Tipo del logo de título de una serie. */
    const val SERIES_TYPE = 23
    /** Tipo del logo de título de una película. */
    const val MOVIE_TYPE = 25

    /** Margen para la sombra, como fracción del alto. */
    const val SHADOW_ROOM = 0.12

    /** Desenfoque de la sombra. */
    const val SHADOW_BLUR = 0.035

    /** Caída de la sombra. */
    const val SHADOW_DROP = 0.015

    /** Opacidad de la sombra. */
    const val SHADOW_ALPHA = 0.5

    /** Luminancia relativa desde la que un píxel visible cuenta como claro. */
    const val READABLE_LUMINANCE = 0.12

    /** Cuota de píxeles visibles claros que el logo debe alcanzar para leerse. */
    const val READABLE_SHARE = 0.40

    /** Máximo de intentos. */
    const val MAX_TRIED = 3

    /**
     * El primero de [candidates], o null si no hay ninguno.
     */
    fun pick(
        logos: List<Logo>,
        appLanguage: String?,
        shownTitle: String,
        originalTitle: String?,
        originalLanguage: String?,
        titles: Map<String, String> = emptyMap(),
    ): Logo? = candidates(logos, appLanguage, shownTitle, originalTitle, originalLanguage, titles).firstOrNull()

    /**
     * Logos utilizables en orden de preferencia: app → original → los que
     * llevan un título igual al que muestra la app. Cada grupo va ordenado por
     * puntuación descendente.
     */
    fun candidates(
        logos: List<Logo>,
        appLanguage: String?,
        shownTitle: String,
        originalTitle: String?,
        originalLanguage: String?,
        titles: Map<String, String> = emptyMap(),
    ): List<Logo> {
        // Every later group draws from this filtered list, so a portrait logo or one with a blank
        // URL is never returned.
        val usable = usable(logos)
        if (appLanguage != null) {
            // Matching ignores case, so logos tagged "ES" and "es" both match an app language of
            // "es".
            val traducido = candidatesOf(usable, appLanguage)
            if (traducido.isNotEmpty()) return traducido
        }
        // El original vale solo cuando el título que muestra la app ES ese
        // original sin traducir.
        val noHayTraduccion = originalTitle != null &&
            originalTitle.isNotBlank() && sameTitle(shownTitle, originalTitle)
        // For example, a shown "Amélie" and an original "Amélie (2001)" count as the same title
        // once the year is stripped, so this branch runs.
        if (noHayTraduccion) {
            val original = originalLanguage?.let { candidatesOf(usable, it) } ?: emptyList()
            if (original.isNotEmpty()) return original
            // Sin logo en el idioma original: los logos sin idioma.
            val sinIdioma = usable
                .filter { it.language.isNullOrBlank() }
                .sortedByDescending { it.score }
            // If there are no language-less logos either, control falls through to the title-map
            // search instead of returning an empty list.
            if (sinIdioma.isNotEmpty()) return sinIdioma
        }
        // Último recurso: solo los logos cuyo idioma tiene un título igual al
        // que muestra la app.
        return usable
            .filter { logo ->
                val language = logo.language ?: return@filter false
                // With the default empty map this group is always empty, so without titles the
                // method can only return app-language or original-language logos.
                titles.any { (lang, rotulo) ->
                    lang.equals(language, ignoreCase = true) && sameTitle(shownTitle, rotulo)
                }
            }
            .sortedByDescending { it.score }
    }

    /**
     * ¿Se lee el logo? Entre los píxeles visibles (alfa por encima de 128),
     * la cuota de claros debe llegar a [READABLE_SHARE].
     */
    fun readable(argb: IntArray): Boolean {
        var visible = 0
        var bright = 0
        for (p in argb) {
            // The top byte is alpha, and ushr keeps it unsigned so an opaque pixel reads 255 and
            // not a negative number.
            if ((p ushr 24) > 128) {
                visible++
                val l = 0.2126 * LINEAR[(p shr 16) and 0xFF] +
                    0.7152 * LINEAR[(p shr 8) and 0xFF] +
                    0.0722 * LINEAR[p and 0xFF]
                // l is the relative luminance of the channels linearised through LINEAR, using the
                // Rec. 709 weights.
                if (l >= READABLE_LUMINANCE) bright++
            }
        }
        // For example, 10 visible pixels with 4 bright gives 4 >= 4.0, so the logo is readable,
        // while 3 bright is not. A fully transparent image has no visible pixels and is never
        // readable.
        return visible > 0 && bright >= visible * READABLE_SHARE
    }

    /**
     * Margen de sombra en píxeles para un alto dado.
     */
    fun shadowRoom(height: Int): Int = (height * SHADOW_ROOM).roundToInt()

    /**
     * Margen de sombra como parte del alto total de la imagen, que ya incluye
     * el margen a ambos lados (⁄1.24).
     */
    fun roomIn(pictureHeight: Float): Float = pictureHeight * SHADOW_ROOM.toFloat() / 1.24f

    /**
     * ¿Hacen falta los títulos por idioma? Solo cuando no hay logo elegido sin
     * ellos y algún logo utilizable está en un idioma distinto al de la app y
     * al original.
     */
    fun needsTitles(
        logos: List<Logo>,
        appLanguage: String?,
        shownTitle: String,
        originalTitle: String?,
        originalLanguage: String?,
    ): Boolean =
        pick(logos, appLanguage, shownTitle, originalTitle, originalLanguage) == null &&
            usable(logos).any { l ->
                val lang = l.language
                // Logos without a language never count here, because the title-map stage skips
                // them too.
                lang != null &&
                    !lang.equals(appLanguage, ignoreCase = true) &&
                    !lang.equals(originalLanguage, ignoreCase = true)
            }

    /**
     * Square and landscape logos pass, but a 100×200 portrait logo does not.
     */
    private fun usable(logos: List<Logo>): List<Logo> =
        logos.filter { it.url.isNotBlank() && it.width > 0 && it.height > 0 && it.width >= it.height }

    /** Tabla sRGB → lineal. */
    private val LINEAR = DoubleArray(256) { i ->
        val c = i / 255.0
        // This is standard sRGB decoding: a linear segment up to 0.04045 and a 2.4 power curve
        // above it.
        if (c <= 0.04045) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    }

    /** Año entre paréntesis al final del título. */
    private val YEAR = Regex("""\s*\((19|20)\d\d\)\s*$""")

    /**
     * "Dune (2021)" and "Dune" compare equal when their TextFold.matchKey keys match, because only
     * a trailing year from 1900 to 2099 in parentheses is removed.
     */
    internal fun sameTitle(a: String, b: String): Boolean =
        TextFold.matchKey(stripYear(a)) == TextFold.matchKey(stripYear(b))

    private fun stripYear(s: String): String = s.replace(YEAR, "")

    /**
     * Tamaño que encaja `width`×`height` en `maxW`×`maxH` conservando la
     * proporción; sin medidas válidas, la caja entera.
     */
    fun box(
        width: Int,
        height: Int,
        maxW: Int,
        maxH: Int,
    ): Pair<Int, Int> {
        // A zero or negative size gives no aspect ratio, so the whole box is returned.
        if (width <= 0 || height <= 0) return maxW to maxH
        // The smaller ratio keeps both sides inside the box: fitting 400×100 into 300×300 gives
        // min(0.75, 3) = 0.75, so the result is 300×75.
        val scale = min(maxW.toDouble() / width, maxH.toDouble() / height)
        // For very thin images rounding can reach zero, and the floor of 1 keeps each side at
        // least one pixel.
        val fitW = (width * scale).roundToInt().coerceAtLeast(1)
        val fitH = (height * scale).roundToInt().coerceAtLeast(1)
        return fitW to fitH
    }

    /**
     * The highest-scored logo in the language comes first.
     */
    private fun candidatesOf(usable: List<Logo>, lang: String): List<Logo> =
        usable
            .filter { it.language.equals(lang, ignoreCase = true) }
            .sortedByDescending { it.score }

    /**
     * width and height are the image's pixel size; usable reads them to reject portrait logos, and
     * box reads them to fit a frame.
     */
    data class Logo(
        val url: String,
        val language: String?,
        val score: Long,
        val width: Int,
        val height: Int,
    )
}

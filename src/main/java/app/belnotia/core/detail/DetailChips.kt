/*
 * Builds the detail chip list with quality first and then language, leaving out each one that is
 * null or blank.
 */
package app.belnotia.core.detail

/**
 * Chips shown on the detail: only the quality and the language pass, each
 * dropped when null or blank.
 */
object DetailChips {
    fun of(quality: String?, language: String?): List<String> =
        listOfNotNull(
            quality?.takeIf { it.isNotBlank() },
            language?.takeIf { it.isNotBlank() },
        )
}

/*
 * Wraps a Suggestion with a value, arguments and flag, exposing its id.
 */
package app.belnotia.core.settings

class SuggestOffer(
    val suggestion: Suggestion,
    val value: String?,
    val args: List<String>,
    val third: Boolean,
) {
    val id: String get() = suggestion.id
}

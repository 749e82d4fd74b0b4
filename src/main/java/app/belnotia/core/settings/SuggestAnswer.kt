package app.belnotia.core.settings

/** One card's trio of answers. */
enum class SuggestAnswer { ACCEPT, LATER, NEVER }

package app.belnotia.core.epg

/** Why a mapping exists. Ordered most-to-least trusted; ambiguous matches are omitted. */
enum class EpgMatchMethod { MANUAL, TVG_ID, TVG_ID_FOLDED, NAME }

package app.belnotia.core.catalog

import app.belnotia.core.identity.IdentityFacts
import app.belnotia.core.normalize.TitleAnalysis
import app.belnotia.core.playlist.RawEntry

/** Una entrada ya analizada: el crudo + su interpretación + su identidad. */
class CatalogInput(
    val stableId: String,
    val entry: RawEntry,
    val analysis: TitleAnalysis,
    /** Hechos de identidad de la entrada. */
    val facts: IdentityFacts,
)

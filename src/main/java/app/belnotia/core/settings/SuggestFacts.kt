package app.belnotia.core.settings

/** Everything the suggestions read, filtered for every card. */
class SuggestFacts(
    val profile: String,
    val kids: Boolean = false,
    val playingMs: Long = -1L,
    val standbyOn: Boolean = true,
    val lowPower: Boolean = true,
    val vpnApp: String? = null,
    val matchRateOn: Boolean = true,
    val rates: Boolean = false,
    val subs: String = "",
    val audio: String = "",
    val versionLang: String = "",
    val phoneUsed: Boolean = true,
    val awayQuality: String = "",
    val hasLists: Boolean = false,
    val saved: Boolean = true,
    val alertWords: List<String> = emptyList(),
    val catchup: Boolean = false,
    val expiring: List<SuggestExpiry> = emptyList(),
    val pcAwayOff: Boolean = false,
)

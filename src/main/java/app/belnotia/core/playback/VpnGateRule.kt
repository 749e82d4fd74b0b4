package app.belnotia.core.playback

import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.HomeSource
import app.belnotia.core.home.SmbSource

/**
 * Whether a load has to wait for the VPN.
 */
object VpnGateRule {
    /**
     * Whether the list or the item comes from the home's own sources.
     */
    fun fromHome(listUrl: String?, itemUrl: String?): Boolean =
        HomeSource.isHomeVideos(listUrl) ||
            itemUrl != null && (BelnotiaHome.isItem(itemUrl) || SmbSource.isItem(itemUrl))

    /**
     * Waits when playback is VPN-only, the VPN is not active, it was not
     * waited for once already, and the item does not come from the home.
     */
    fun waits(
        only: Boolean,
        active: Boolean,
        once: Boolean,
        fromHome: Boolean,
    ): Boolean = only && !active && !once && !fromHome
}

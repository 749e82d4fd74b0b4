/*
 * Parses store and source names into enums and picks the renewal wording and allowed web or
 * platform mentions for each channel. Callers parse both names first and then pass the enums to
 * renewal.
 */
package app.belnotia.core.license

/**
 * What an entitlement source may be named as, on each surface where a sentence names it.
 * Kept free of android types.
 */
object AccountWording {

    enum class Channel { PLAY, AMAZON, LG, WEB }

    enum class Source { PLAY, AMAZON, STRIPE, OTHER, UNKNOWN }

    /**
     * Matching ignores case. Anything unrecognized, including null, falls back to PLAY, and both
     * "webos" and "lg" map to LG.
     */
    fun channel(name: String?): Channel = when (name?.lowercase()) {
        "amazon" -> Channel.AMAZON
        "webos", "lg" -> Channel.LG
        "web" -> Channel.WEB
        else -> Channel.PLAY
    }

    /** Which wording the renewal line gets. */
    enum class Renewal { GOOGLE_PLAY, AMAZON, BELNOTIA_WEB, WHERE_BOUGHT, PLAY_OR_WEB }

    fun source(name: String?): Source = when (name?.lowercase()) {
        "play" -> Source.PLAY
        "amazon" -> Source.AMAZON
        "stripe" -> Source.STRIPE
        // Only null or an empty string is UNKNOWN. Any other unrecognized name, such as "gift",
        // becomes OTHER.
        null, "" -> Source.UNKNOWN
        else -> Source.OTHER
    }

    /**
     * Where the renewal is said to happen: a channel names only its own store's source, anything
     * else is "where bought".
     */
    fun renewal(channel: Channel, source: Source): Renewal = when (channel) {
        Channel.PLAY -> if (source == Source.PLAY) Renewal.GOOGLE_PLAY else Renewal.WHERE_BOUGHT
        Channel.AMAZON -> if (source == Source.AMAZON) Renewal.AMAZON else Renewal.WHERE_BOUGHT
        // LG's own source is STRIPE, which gets BELNOTIA_WEB wording. For example, LG with PLAY
        // yields WHERE_BOUGHT.
        Channel.LG -> if (source == Source.STRIPE) Renewal.BELNOTIA_WEB else Renewal.WHERE_BOUGHT
        // The web may name every known source; an unknown one gets the combined wording.
        Channel.WEB -> when (source) {
            Source.PLAY -> Renewal.GOOGLE_PLAY
            Source.AMAZON -> Renewal.AMAZON
            Source.STRIPE -> Renewal.BELNOTIA_WEB
            Source.OTHER, Source.UNKNOWN -> Renewal.PLAY_OR_WEB
        }
    }

    /** May this surface carry a link to the website? Only the web and LG channels. */
    fun mayPointToWeb(channel: Channel): Boolean = channel == Channel.WEB || channel == Channel.LG

    /** May the surface name the platforms a purchase can be renewed on? Only the web. */
    fun mayNamePlatforms(channel: Channel): Boolean = channel == Channel.WEB
}

/*
 * Links one playlist channel to one schedule channel id, recording the match method.
 */
package app.belnotia.core.epg

data class EpgMapping(
    /** Playlist channel `stableId`. */
    val channelStableId: String,
    val epgChannelId: String,
    val method: EpgMatchMethod,
)

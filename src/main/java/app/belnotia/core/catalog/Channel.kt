package app.belnotia.core.catalog

import app.belnotia.core.normalize.VideoQuality

/** One live channel: identity, presentation and the stream URL to open. */
public data class Channel(
    public val id: String,
    public val number: Int,
    public val name: String,
    public val group: String,
    public val logoUrl: String?,
    public val tvgId: String?,
    public val quality: VideoQuality?,
    public val url: String,
    public val userAgent: String?,
    public val referrer: String?,
    /** Catchup window in days, if any. */
    public val catchupDays: Int? = null,
    /** Catchup source template, if any. */
    public val catchupSource: String? = null,
) {
    // Short form: number, name and group only.
    override fun toString(): String = "Channel($number $name, group=$group)"
}

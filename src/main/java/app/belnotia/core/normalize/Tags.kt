/*
 * Maps single title tokens to video quality tiers, region contributions and canonical technical
 * labels, and reports whether a token belongs to any of these tables. All keys are uppercase, so
 * callers must uppercase a token before looking it up, as isTag does. A Region entry writes into
 * sets that the caller owns and passes in.
 */
package app.belnotia.core.normalize

/**
 * The tag vocabulary: quality tiers, region codes, and technical markers.
 * Every token set here is compared after uppercasing.
 */
object Tags {
    /**
     * Several spellings fold into one tier: "2160P" and "4K" both give UHD, and "1080I" counts as
     * FHD just like "1080P".
     */
    val quality: Map<String, VideoQuality> =
        mapOf(
            "4K" to VideoQuality.UHD,
            "UHD" to VideoQuality.UHD,
            "2160P" to VideoQuality.UHD,
            "FHD" to VideoQuality.FHD,
            "1080P" to VideoQuality.FHD,
            "1080I" to VideoQuality.FHD,
            "HD" to VideoQuality.HD,
            "720P" to VideoQuality.HD,
            "SD" to VideoQuality.SD,
            "576P" to VideoQuality.SD,
            "576I" to VideoQuality.SD,
            "480P" to VideoQuality.SD,
        )

    /** Region codes. value = language/country contributions (possibly none, for track labels). */
    class Region(
        val language: String? = null,
        val country: String? = null,
        val audioLabel: String? = null,
    ) {
        // Adds only the non-null fields. Because the targets are sets, applying "ES" and then
        // "ESP" still leaves a single "es" and a single "ES".
        fun apply(
            languages: MutableSet<String>,
            countries: MutableSet<String>,
            audio: MutableSet<String>,
        ) {
            language?.let(languages::add)
            country?.let(countries::add)
            audioLabel?.let(audio::add)
        }
    }

    /**
     * An entry may carry only a language ("SPA" gives es), a language and a country ("MX" gives es
     * and MX), only an audio label ("VOSE"), or nothing at all ("EU"). An empty entry adds nothing
     * on apply but still counts as a tag in isTag.
     */
    val region: Map<String, Region> =
        mapOf(
            "ES" to Region("es", "ES"),
            "ESP" to Region("es", "ES"),
            "SPA" to Region("es"),
            "LAT" to Region("es-419"),
            "LATAM" to Region("es-419"),
            "LATINO" to Region("es-419"),
            "MX" to Region("es", "MX"),
            "ARG" to Region("es", "AR"),
            "COL" to Region("es", "CO"),
            "EN" to Region("en"),
            "ENG" to Region("en"),
            "UK" to Region("en", "GB"),
            "GB" to Region("en", "GB"),
            "US" to Region("en", "US"),
            "USA" to Region("en", "US"),
            "FR" to Region("fr", "FR"),
            "DE" to Region("de", "DE"),
            "GER" to Region("de", "DE"),
            "IT" to Region("it", "IT"),
            "ITA" to Region("it", "IT"),
            "PT" to Region("pt", "PT"),
            "BR" to Region("pt", "BR"),
            "NL" to Region("nl", "NL"),
            "PL" to Region("pl", "PL"),
            "TR" to Region("tr", "TR"),
            "RO" to Region("ro", "RO"),
            "AR" to Region("ar"),
            "ARA" to Region("ar"),
            "EU" to Region(),
            "VOSE" to Region(audioLabel = "VOSE"),
            "VOS" to Region(audioLabel = "VOS"),
            "VO" to Region(audioLabel = "VO"),
            "MULTI" to Region(audioLabel = "MULTI"),
            "DUAL" to Region(audioLabel = "DUAL"),
        )

    /** Technical tags. Value = the canonical label. */
    val technical: Map<String, String> =
        mapOf(
            "HEVC" to "HEVC",
            "H265" to "HEVC",
            "H.265" to "HEVC",
            "X265" to "HEVC",
            "H264" to "AVC",
            "H.264" to "AVC",
            "X264" to "AVC",
            "HDR" to "HDR",
            "HDR10" to "HDR10",
            "HDR10+" to "HDR10+",
            "50FPS" to "50FPS",
            "60FPS" to "60FPS",
        )

    /**
     * Matches the whole token only, so "H.265" is recognised only when the dot stays inside the
     * same token.
     */
    fun isTag(token: String): Boolean {
        // Uppercasing makes the check case-insensitive against the uppercase keys, so "hevc" and
        // "Latino" both match.
        val t = token.uppercase()
        return t in quality || t in technical || t in region
    }
}

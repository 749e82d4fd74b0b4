package app.belnotia.core.settings

/**
 * One offer, with the places it may appear and the platforms it is enabled on.
 */
class Suggestion(
    val id: String,
    val rank: Int,
    val perTv: Boolean,
    val places: Set<SuggestPlace>,
    val text: String,
    val button: String,
    val android: Boolean = true,
    val webos: Boolean = true,
    val kids: Boolean = false,
    val external: Boolean = false,
) {
    /** Android uses the android flag; every other platform uses the webos flag. */
    fun on(platform: SettingsPlatform) =
        if (platform == SettingsPlatform.ANDROID) android else webos
}

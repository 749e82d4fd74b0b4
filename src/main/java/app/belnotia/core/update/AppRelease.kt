package app.belnotia.core.update

/**
 * A release offered by the update pointer.
 *
 * [apk] is the download URL, [sha256] and [size] describe the expected payload,
 * and [minVersionCode] is the lowest installed version that may skip this update.
 *
 * [notes] maps a language code ("es", "en", "pt-br"-style qualified keys allowed)
 * to its release note; an empty map means no note. Look notes up with
 * [UpdatePolicy.notesFor].
 */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val apk: String,
    val sha256: String,
    val size: Long,
    val minVersionCode: Int,
    val notes: Map<String, String> = emptyMap(),
)

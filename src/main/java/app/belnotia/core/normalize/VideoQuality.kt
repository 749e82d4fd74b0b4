package app.belnotia.core.normalize

/**
 * Four quality levels, declared in order from SD to UHD.
 */
enum class VideoQuality { SD, HD, FHD, UHD }

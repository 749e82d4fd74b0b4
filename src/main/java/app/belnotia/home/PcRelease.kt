/*
 * Describes one installer release: version, file, SHA-256 digest, size, minimum version, optional
 * signature.
 */
package app.belnotia.home

data class PcRelease(
    val version: String,
    val installer: String,
    val sha256: String,
    val size: Long,
    val minVersion: String,
    val date: String? = null,
    val notes: Map<String, String> = emptyMap(),
    val signature: String? = null,
)

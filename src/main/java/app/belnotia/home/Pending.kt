/*
 * Holds a from and to string with a server id, fingerprint and timestamp.
 */
package app.belnotia.home

data class Pending(
    val from: String,
    val to: String,
    val serverId: String,
    val fingerprint: String,
    val at: Long,
)

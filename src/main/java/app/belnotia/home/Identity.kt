/*
 * Equality compares serverId and fingerprint together as a data class.
 */
package app.belnotia.home

data class Identity(val serverId: String, val fingerprint: String)

/*
 * Hashes a string with SHA-256 and renders the digest as hex text, visible to Java as StateKt.
 */
@file:JvmName("StateKt")

package app.belnotia.home

import java.security.MessageDigest

/** Lowercase hex SHA-256 of the UTF-8 bytes of [s]. */
fun sha256Hex(s: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
    // Each of the 32 digest bytes becomes two hex digits, so the result is always 64 characters.
    return digest.joinToString("") { "%02x".format(it) }
}

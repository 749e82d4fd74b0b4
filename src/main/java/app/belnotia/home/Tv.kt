/*
 * A paired TV as stored in state.json. Its public id is derived from the token without revealing
 * it: the window sees ids, never tokens.
 */
package app.belnotia.home

data class Tv(
    val name: String,
    val model: String,
    /** The secret the TV sends with each request (64 hex). */
    val token: String,
    val created: Long,
    val lastSeen: Long,
    /** Whether this TV may send the PC to sleep or switch it off. */
    val control: Boolean = false,
) {
    /** Id estable para la página: los 16 primeros hex del SHA-256 del token. */
    val id: String get() = sha256Hex(token).take(16)
}

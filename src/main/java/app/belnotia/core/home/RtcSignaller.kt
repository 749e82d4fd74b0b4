/*
 * Declared fun, so a plain lambda from offer to answer implements it.
 */
package app.belnotia.core.home

/** Exchanges an offer for the server's answer. */
fun interface RtcSignaller {
    fun exchange(offer: String): String
}

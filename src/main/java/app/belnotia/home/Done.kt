/*
 * Holds from and to strings, a Long at, and a kept flag.
 */
package app.belnotia.home

data class Done(val from: String, val to: String, val at: Long, val kept: Boolean)

/*
 * An email and a token held together, compared by both fields.
 */
package app.belnotia.home

data class Linked(val email: String, val token: String)

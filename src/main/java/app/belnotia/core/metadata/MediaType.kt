/*
 * The kinds of work a metadata lookup can target.
 */
package app.belnotia.core.metadata

enum class MediaType { MOVIE, SERIES }

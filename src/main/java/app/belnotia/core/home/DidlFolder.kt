/*
 * Immutable folder entry holding an identifier, display title, class string and child count.
 */
package app.belnotia.core.home

data class DidlFolder(val id: String, val title: String, val upnpClass: String, val childCount: Int)

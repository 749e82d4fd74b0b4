/*
 * Groups one page's folder entries and video entries into two separate lists.
 */
package app.belnotia.core.home

data class DidlPage(val folders: List<DidlFolder>, val videos: List<DidlVideo>)

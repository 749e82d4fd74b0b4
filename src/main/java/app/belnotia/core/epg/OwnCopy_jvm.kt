package app.belnotia.core.epg

// JVM strings are immutable, so the same instance is returned.
internal fun String.ownCopy(): String = this

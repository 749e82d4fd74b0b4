package app.belnotia.core.epg

// JVM strings are immutable, so the same instance is returned.
internal actual fun ownCopy(s: String): String = s

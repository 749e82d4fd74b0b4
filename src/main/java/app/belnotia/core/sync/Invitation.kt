/*
 * Turns a JSON text into an Invitation, or null, and helps show it through the address's host and
 * a code split into threes. read takes "from" from the root object and "name" and "url" from its
 * nested "list" object. Only the address can reject the text; a missing sender or name just
 * becomes empty.
 */
package app.belnotia.core.sync

/**
 * An invitation to subscribe to a list, read from a scanned or pasted JSON text.
 */
data class Invitation(
    val from: String, // who invites (nickname)
    val name: String, // the list
    val url: String,  // its address
) {
    /** Domain for the confirmation, without user or port. */
    val domain: String
        get() = url.substringAfter("://").substringBefore('/').substringBefore('?')
            .substringAfterLast('@').substringBefore(':')

    companion object {
        private val WEB = Regex("^https?://", RegexOption.IGNORE_CASE)
        // Loopback addresses are never accepted.
        private val LOCAL = Regex("^https?://([^/?#]*@)?(127\\.|localhost([:/?#]|$)|\\[::1\\])", RegexOption.IGNORE_CASE)

        /**
         * Parses [text] as an invitation, or null when it is not one. The
         * address must be a web URL that is not loopback, at most 4096
         * characters and without whitespace; the sender is cut to 30
         * characters and the list name to 60.
         */
        fun read(text: String?): Invitation? {
            // A null text, any exception while parsing, or a root that is not a map all give null.
            val root = runCatching { MiniJson.parse(text ?: return null) }
                .getOrNull() as? Map<*, *> ?: return null
            val list = root["list"] as? Map<*, *> ?: return null
            val url = (list["url"] as? String)?.trim().orEmpty()
            // The URL is trimmed before these checks, so only whitespace inside it is rejected
            // below.
            if (!WEB.containsMatchIn(url) || LOCAL.containsMatchIn(url) || url.length > 4096) return null
            // Any whitespace inside the URL rejects it.
            if (url.any { it.isWhitespace() }) return null
            return Invitation(
                from = (root["from"] as? String)?.trim()?.take(30).orEmpty(),
                name = (list["name"] as? String)?.trim()?.take(60).orEmpty(),
                url = url,
            )
        }

        /** Splits a code into groups of three for reading, e.g. "123 456". */
        fun grouped(code: String): String = code.chunked(3).joinToString(" ")
    }
}

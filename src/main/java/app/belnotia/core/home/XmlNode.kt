/*
 * Holds one element of a parsed XML tree. The builder appends character data to textBuilder and
 * child nodes to children. Every lookup compares only the local name, ignoring case.
 */
package app.belnotia.core.home

/**
 * A namespace-insensitive XML node: children and attributes are looked up by
 * their local name (the part after any `prefix:`), ignoring case.
 */
class XmlNode(
    val name: String,
    val attributes: Map<String, String>,
) {
    val children: ArrayList<XmlNode> = ArrayList()
    internal val textBuilder: StringBuilder = StringBuilder()
    val text: String get() = textBuilder.toString().trim()
    val local: String get() = name.substringAfter(':')

    fun child(local: String): XmlNode? = children.firstOrNull { it.local.equals(local, ignoreCase = true) }

    fun children(local: String): List<XmlNode> = children.filter { it.local.equals(local, ignoreCase = true) }

    /**
     * Searches all descendants depth-first and pre-order, excluding this node itself, so a match
     * is listed before any matches nested inside it.
     */
    fun all(local: String): List<XmlNode> {
        val out = ArrayList<XmlNode>()
        fun walk(n: XmlNode) {
            for (c in n.children) {
                if (c.local.equals(local, ignoreCase = true)) out += c
                walk(c)
            }
        }
        walk(this)
        return out
    }

    fun textOf(local: String): String? = child(local)?.text?.takeIf { it.isNotEmpty() }

    /**
     * An exact, case-sensitive key wins; otherwise the first attribute whose local name matches,
     * in map iteration order.
     */
    fun attr(local: String): String? =
        attributes[local] ?: attributes.entries.firstOrNull { it.key.substringAfter(':').equals(local, ignoreCase = true) }?.value
}

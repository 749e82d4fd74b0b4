/*
 * Decides whether the provider tags in front of category names should be stripped, judging a whole
 * list at once rather than one name at a time. The list version finds each name's tag with one
 * regex and strips only the most common tag. It keeps the names unchanged when evidence is thin or
 * stripping would blur them. The two-list version applies that check separately within each list.
 */
package app.belnotia.core.catalog

/**
 * Removes the tag providers put before a category name.
 *
 * The tag is found in each name, and the shape of the rest of the list decides
 * whether it is stripped.
 */
object GroupNames {
    /**
     * A tag: an optional code of two or three capitals and a space, then one or
     * more such codes each followed by `|`, then optionally one more code and
     * whitespace.
     */
    private val TAG = Regex("""^(?:[A-Z]{2,3} )?(?:[A-Z]{2,3}\|)+(?:[A-Z]{2,3}\s+|\s*)""")

    /** Below this, the list is not tagged: the regex is reading ordinary names. */
    private const val MIN_TAGGED = 3

    /**
     * The tag a name carries and the name without it.
     *
     * `null` when there is no tag or the extraction would leave nothing.
     */
    fun splitTag(name: String): Pair<String, String>? {
        // For example, "UK|FR Drama" matches "UK|FR ", leaving "Drama" and returning ("UK|FR",
        // "Drama").
        val tag = TAG.find(name)?.value ?: return null
        val stripped = name.removePrefix(tag).trim()
        if (stripped.isEmpty()) return null
        return tag.trim() to stripped
    }

    /**
     * Category names to show in place of [names], in the same order.
     *
     * Only the most common tag is stripped, and only when the result keeps every
     * name non-empty and distinct; otherwise [names] is returned unchanged.
     */
    fun display(names: List<String>): List<String> {
        // Kept index-aligned with names, with null for untagged names, so stripping can reuse each
        // name's raw match.
        val tags = names.map { TAG.find(it)?.value }
        val tagged = tags.filterNotNull()

        if (tagged.size < MIN_TAGGED) return names

        // Counts by trimmed tag, so matches that differ only in trailing whitespace count as one
        // tag.
        val (winner, count) = tagged.groupingBy { it.trim() }.eachCount().maxBy { it.value }

        // The most common tag must cover at least half of the tagged names.
        if (count * 2 < tagged.size) return names

        // Names whose tag differs from the winner pass through untouched.
        val out = names.mapIndexed { i, name ->
            tags[i]?.takeIf { it.trim() == winner }?.let { name.removePrefix(it).trim() } ?: name
        }

        // Give up if stripping empties a name or merges two distinct names.
        if (out.any { it.isEmpty() } || out.toSet().size != names.toSet().size) return names

        return out
    }

    /**
     * [names] with the tag stripped separately within each of the lists in
     * [lists], which must line up with [names].
     */
    fun display(names: List<String>, lists: List<String>): List<String> {
        require(lists.size == names.size)
        val out = names.toMutableList()
        // Groups row indices by their list value, then writes each group's result back by index,
        // so the output keeps the order of names.
        names.indices.groupBy { lists[it] }.values.forEach { rows ->
            val shown = display(rows.map { names[it] })
            rows.forEachIndexed { i, row -> out[row] = shown[i] }
        }
        return out
    }
}

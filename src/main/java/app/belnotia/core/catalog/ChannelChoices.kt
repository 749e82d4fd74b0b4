/*
 * Gives each catalogue entry a Row saying what, if anything, must be shown beside its name so that
 * namesakes can be told apart. rows drops repeated urls, cuts to the limit and buckets the rest by
 * folded name; a bucket of one gets a bare Row, and larger buckets go to tell. tell finds the
 * first Dimension whose keys differ within a bucket, stamps that component on every member, and
 * recurses on each sub-bucket with the later dimensions only. groupsShown may strip a tag shared
 * by all groups.
 */
package app.belnotia.core.catalog

import app.belnotia.core.normalize.VideoQuality
import app.belnotia.core.text.TextFold

/**
 * Tells apart catalogue entries that share a name. Entries with the same folded
 * name are separated, in this order, by the quality, the list of origin and the
 * group tag; entries still identical after all of these get an option number.
 */
object ChannelChoices {

    class Entry(
        val name: String,
        val url: String,
        val quality: VideoQuality?,
        val list: String?,
        val group: String?,
    )

    /**
     * How one entry is told apart from others of the same name. A component is
     * set only when it separates this entry from some other entry of that name;
     * [option] numbers the entries that remain identical after every comparison.
     */
    data class Row(
        val index: Int,
        val quality: VideoQuality? = null,
        val list: String? = null,
        val group: String? = null,
        val option: Int? = null,
    ) {
        /** True when no distinguishing component is set. */
        val isBare: Boolean
            get() = quality == null && list == null && group == null && option == null
    }

    /** The compared properties, tried in declaration order. */
    private enum class Dimension { QUALITY, LIST, GROUP }

    /**
     * A null or blank list or group gives a null key, and null counts as its own value, so an
     * entry lacking the property still splits from one that has it.
     */
    private fun keyOf(e: Entry, d: Dimension): String? = when (d) {
        Dimension.QUALITY -> e.quality?.name
        Dimension.LIST -> e.list?.trim()?.takeIf { it.isNotEmpty() }
        Dimension.GROUP -> e.group?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Rows for the entries with distinct urls, at most [limit] of them, in
     * input order.
     */
    fun rows(entries: List<Entry>, limit: Int = Int.MAX_VALUE): List<Row> {
        val unique = distinct(entries.map { it.url })
        val kept = if (unique.size > limit) unique.take(limit) else unique
        // Buckets hold indexes into entries; an empty fold key falls back to the raw name, so such
        // entries only bucket by exact name.
        val groups = kept.groupBy { TextFold.matchKey(entries[it].name).ifEmpty { entries[it].name } }
        val said = HashMap<Int, Row>()
        for (same in groups.values) {
            if (same.size == 1) {
                said[same[0]] = Row(same[0])
                continue
            }
            // Every member starts with an empty Row, and tell adds components as it descends.
            val seed = same.associateWith { Row(it) }
            tell(entries, same, DIMENSIONS, seed, said)
        }
        // tell writes every member of each bucket it gets, and single buckets are written above,
        // so every kept index has a row here.
        return kept.map { said.getValue(it) }
    }

    /**
     * Indexes of [urls] whose trimmed value has not appeared at an earlier
     * index.
     */
    fun distinct(urls: List<String>): List<Int> {
        val seen = HashSet<String>()
        // HashSet.add returns false for a repeat, so only the first index of each trimmed url
        // survives.
        return urls.indices.filter { seen.add(urls[it].trim()) }
    }

    /** One sorting step: [same] are not yet told apart by [rows]; the first
     * dimension in [dims] that splits them is recorded for each of them, and
     * every part that still holds several entries recurses on the remaining
     * dimensions. Results go to [out]. */
    private fun tell(
        entries: List<Entry>,
        same: List<Int>,
        dims: List<Dimension>,
        rows: Map<Int, Row>,
        out: MutableMap<Int, Row>,
    ) {
        // Gives -1 when no remaining dimension yields at least two different keys among the
        // entries in same.
        val at = dims.indexOfFirst { d ->
            same.map { keyOf(entries[it], d) }.toSet().size > 1
        }
        if (at < 0) {
            // Nothing splits them: the first keeps its row, the others are
            // numbered from 2 on.
            same.forEachIndexed { n, i ->
                out[i] = if (n == 0) rows.getValue(i) else rows.getValue(i).copy(option = n + 1)
            }
            return
        }
        val d = dims[at]
        val shownGroups = if (d == Dimension.GROUP) groupsShown(same.map { keyOf(entries[it], d) }) else null
        // Example: three entries named News with qualities HD, HD and SD: QUALITY splits them, all
        // three get their quality, the two HD entries recurse on LIST and GROUP, and SD is
        // finished.
        val said = same.mapIndexed { n, i ->
            i to rows.getValue(i).let { r ->
                when (d) {
                    // The entry's quality is copied even when null, so an entry without one shows
                    // no quality while its namesakes do.
                    Dimension.QUALITY -> r.copy(quality = entries[i].quality)
                    Dimension.LIST -> r.copy(list = keyOf(entries[i], d))
                    // shownGroups lines up with same by position n.
                    Dimension.GROUP -> r.copy(group = shownGroups!![n])
                }
            }
        }.toMap()
        // Within each part the key for d is equal, so only later dimensions can split it further.
        val rest = dims.drop(at + 1)
        // Parts keep the input order of their entries.
        val parts = same.groupBy { keyOf(entries[it], d) }
        for (part in parts.values) {
            if (part.size == 1) {
                out[part[0]] = said.getValue(part[0])
                continue
            }
            // said, not rows, is passed down so that components already set stay on the rows.
            tell(entries, part, rest, said, out)
        }
    }

    /**
     * When every group is present and all carry the same tag, the groups are
     * shown without it - unless dropping it makes distinct groups collide.
     */
    private fun groupsShown(groups: List<String?>): List<String?> {
        val split = groups.map { g ->
            g?.let { GroupNames.splitTag(it) }
        }
        val tags = split.map { it?.first }.toSet()
        // Stripping applies only when no group is null and every group splits to the same non-null
        // tag.
        if (groups.none { it == null } && tags.size == 1 && tags.first() != null) {
            val shown = split.map { it!!.second }
            // If distinct groups reduce to the same shown name, the distinct counts differ and the
            // full groups are kept.
            return if (shown.toSet().size == groups.toSet().size) shown else groups
        }
        return groups
    }

    /**
     * Dimension.entries keeps declaration order, which fixes the trial order quality, list, group.
     */
    private val DIMENSIONS = Dimension.entries.toList()
}

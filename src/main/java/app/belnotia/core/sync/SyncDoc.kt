/*
 * Converts between a device backup and the neutral sync document, and merges sync documents.
 * canonical parses a backup, strips device fields and demo or loopback sources, renames lists to
 * url hashes and rewrites each profile's refs to portable keys. It records in own which local id
 * each key came from. localize reverses this through find and that record, so it relies on
 * canonical having run earlier in the same process. merge normalizes all three inputs the same
 * way, then walks them recursively, with kindOf choosing the rule per path; joining and serverNow
 * are object-wide state set before that walk.
 */
package app.belnotia.core.sync

import app.belnotia.core.catalog.PortableIds

/**
 * Three-way merge and canonical form for the synced backup document. A field
 * changed on only one side wins; kind-specific rules settle the cases where both
 * sides changed it.
 *
 * [merge] has a three-way and a two-way mode. Three-way (a base document is known)
 * uses the base to tell "removed on one side" from "added on the other". Two-way
 * (no base) lets the remote value win plain conflicts.
 */
object SyncDoc {
    /**
     * canonical writes FORMAT and VERSION into every document it emits; localize swaps in the
     * backup format.
     */
    const val FORMAT = "vela-sync"
    const val VERSION = 1

    /** Prefix of a stored ref that already is a plain id. */
    private const val RAW = "id|"

    /** Base URL of the demo source; demo lists never leave the device. */
    const val DEMO_BASE = "https://demo.streamcatalog.example/"

    private val WEB = Regex("^https?://", RegexOption.IGNORE_CASE)
    private val LOCAL = Regex("^https?://([^/?#]*@)?(127\\.|localhost([:/?#]|$)|\\[::1\\])", RegexOption.IGNORE_CASE)

    /** Per profile: portable key -> local id, remembered by the last [canonical] for [localize]. */
    private var own: Map<String, Map<String, String>> = emptyMap()

    /** True when [url] is a demo source's URL — it lives on the device only. */
    fun isDemo(url: String?): Boolean = url != null && url.trim().startsWith(DEMO_BASE)

    /** True when [url] is a web address that is not a loopback host, so it can travel. */
    fun travels(url: String?): Boolean =
        url != null && WEB.containsMatchIn(url) && !LOCAL.containsMatchIn(url)

    /**
     * Remove demo and non-travelling guides and lists from the document, along
     * with the references to the removed lists in profiles and list views.
     */
    private fun dropDemo(doc: MutableMap<String, Any?>) {
        // True for a url that has to stay on this device.
        fun stays(url: Any?) = (url as? String)?.let { isDemo(it) || !travels(it) } == true
        // Guides are plain url strings, and the list is only rewritten when something has to go.
        val guides = doc["guides"] as? List<*>
        if (guides != null && guides.any { stays(it) }) doc["guides"] = guides.filterNot { stays(it) }
        // With no lists array nothing can reference a removed list, so profiles and list views are
        // left alone, as they are when no list stays.
        val lists = doc["lists"] as? List<*> ?: return
        val demo = lists.filter { stays((it as? Map<String, Any?>)?.get("url")) }
        if (demo.isEmpty()) return
        // Ids are compared as strings, so numeric and string ids match alike in the filters below.
        val gone = demo.mapTo(HashSet()) { (it as Map<String, Any?>)["id"].toString() }
        doc["lists"] = lists - demo.toSet()
        fun keep(x: Any?) = (x as? List<*>)?.filterNot { gone.contains(it.toString()) }
        // Profiles without a lists key, and entries that are not maps, pass through unchanged.
        doc["profiles"] = (doc["profiles"] as? List<*>)?.map { p ->
            val m = p as? Map<String, Any?> ?: return@map p
            if (m.containsKey("lists")) m + ("lists" to keep(m["lists"])) else m
        } ?: doc["profiles"]
        // Each profile's listView gets the same filtering as the profile lists.
        val data = doc["data"] as? Map<String, Any?>
        if (data != null) doc["data"] = data.mapValues { (_, d) ->
            val m = d as? Map<String, Any?> ?: return@mapValues d
            if (m.containsKey("listView")) m + ("listView" to keep(m["listView"])) else m
        }
    }

    /**
     * False when [doc] holds a list whose url could travel and is not a demo;
     * true otherwise, including when it cannot be parsed or has no lists.
     */
    fun keepsDemo(doc: String?): Boolean {
        // A parse failure counts as having no lists, so a broken document gives true.
        val o = doc?.let { runCatching { MiniJson.parse(it) }.getOrNull() }
        val lists = (o as? Map<String, Any?>)?.get("lists") as? List<*> ?: return true
        // Example: one loopback list and one demo list give true; adding one plain https list
        // gives false.
        return lists.none {
            val u = (it as? Map<String, Any?>)?.get("url") as? String
            u != null && travels(u) && !isDemo(u)
        }
    }

    /**
     * Put the demo sources of [own] back into [backup]. Additive: lists, list
     * memberships and per-profile data only gain what [backup] lacks, and values
     * already in [backup] win. [demo] tells which refs belong to a demo source.
     */
    fun keepDemo(backup: String, own: String, demo: (String) -> Boolean): String {
        // Unlike own, a backup that is not a JSON object is an error and not a no-op.
        val doc = (MiniJson.parse(backup) as? Map<String, Any?>)?.toMutableMap()
            ?: throw IllegalArgumentException("not a backup")
        // If own does not parse as an object, the backup is returned untouched.
        val mine = MiniJson.parse(own) as? Map<String, Any?> ?: return backup
        val demoLists = ((mine["lists"] as? List<*>) ?: emptyList<Any?>())
            .mapNotNull { it as? Map<String, Any?> }.filter { isDemo(it["url"]?.toString()) }
        // These ids decide below which list memberships are restored.
        val ids = demoLists.mapTo(LinkedHashSet()) { it["id"].toString() }
        val lists = (doc["lists"] as? List<*>) ?: emptyList<Any?>()
        val have = lists.mapNotNullTo(HashSet()) { (it as? Map<String, Any?>)?.get("id")?.toString() }
        // A demo list the backup already holds by id is not added again, so the backup's version
        // stays.
        if (demoLists.isNotEmpty()) doc["lists"] = lists + demoLists.filter { !have.contains(it["id"].toString()) }
        // Adds the demo list ids of [had] to the list [v].
        val again: (Any?, Any?) -> List<Any?>? = { v, had ->
            val back = ((had as? List<*>) ?: emptyList<Any?>()).map { it.toString() }.filter { ids.contains(it) }
            (v as? List<*>)?.let { (it + back).distinct() }
        }
        val ownProfiles = ((mine["profiles"] as? List<*>) ?: emptyList<Any?>())
            .mapNotNull { it as? Map<String, Any?> }.associateBy { it["id"].toString() }
        doc["profiles"] = (doc["profiles"] as? List<*>)?.map { p ->
            val m = p as? Map<String, Any?> ?: return@map p
            // Only profiles present in both documents and having a lists key gain memberships;
            // profiles found only in own are not added.
            val had = ownProfiles[m["id"].toString()]?.get("lists")
            if (had != null && m.containsKey("lists"))
                m + ("lists" to again(m["lists"], had)) else m
        } ?: doc["profiles"]
        val ownData = mine["data"] as? Map<String, Any?> ?: emptyMap()
        doc["data"] = (doc["data"] as? Map<String, Any?>)?.mapValues { (profile, d) ->
            val m = (d as? Map<String, Any?>)?.toMutableMap() ?: return@mapValues d
            // A profile with no data in own is kept as it is, as a mutable copy.
            val profileData = ownData[profile] as? Map<String, Any?> ?: return@mapValues m
            val listView = profileData["listView"] as? List<*>
            if (listView != null && m.containsKey("listView")) m["listView"] = again(m["listView"], listView)
            // Only the refs that belong to a demo source are carried over.
            val theirs = mapRefs(profileData) { if (demo(it)) it else null }
            // Example: backup favorites [a] and theirs [d, a] give [a, d]; backup order comes
            // first and duplicates drop.
            for (k in listOf("favorites", "hidden", "recentChannels", "split")) {
                val add = (theirs[k] as? List<*>) ?: emptyList<Any?>()
                if (add.isEmpty()) continue
                val cur = (m[k] as? List<*>) ?: emptyList<Any?>()
                m[k] = (cur + add).distinct()
            }
            // lastChannel is only filled when the backup has none.
            if (m["lastChannel"] == null) (theirs["lastChannel"] as? String)?.let { m["lastChannel"] = it }
            for (k in listOf("progress", "preferredVersion", "joins")) {
                val add = theirs[k] as? Map<String, Any?> ?: emptyMap()
                if (add.isEmpty()) continue
                val cur = m[k] as? Map<String, Any?> ?: emptyMap()
                // In add + cur the backup's entries override own's on equal keys, so only missing
                // demo entries are added.
                m[k] = add + cur
            }
            // Portable keys of demo refs follow the same backup-wins rule.
            val keys = strings(profileData["portable"]).filterKeys { demo(it) }
            if (keys.isNotEmpty()) m["portable"] = keys + strings(m["portable"])
            m
        } ?: doc["data"]
        return MiniJson.write(doc)
    }

    /**
     * Emit [backup] in the neutral form the server keeps: refs replaced by
     * portable keys, list ids derived from their urls, and demo and local
     * sources dropped. [demo] tells which refs belong to a demo source.
     */
    fun canonical(
        backup: String,
        demo: (String) -> Boolean = { false },
    ): String {
        // Input that is not a JSON object throws, so no partial output is produced.
        val doc = (MiniJson.parse(backup) as? Map<String, Any?>)?.toMutableMap()
            ?: throw IllegalArgumentException("not a backup")
        doc["format"] = FORMAT
        doc["version"] = VERSION
        // Device-specific fields are removed so that two devices holding the same data produce the
        // same document.
        doc.remove("createdAt")
        doc.remove("from")
        doc.remove("active")
        doc.remove("lang")
        // This must precede renameLists so that dropped lists are never renamed or remapped.
        dropDemo(doc) // demo sources and local lists never travel
        renameLists(doc) { _, url -> listId(url) }
        // Per profile, the portable key each local id was exported under, so
        // `localize` can map them back.
        val mine = HashMap<String, Map<String, String>>()
        doc["data"] = mapProfiles(doc["data"]) { profile, all ->
            val data = mapRefs(all) { if (demo(it)) null else it }
            // Portable keys of demo refs are dropped with them.
            val portable = strings(data["portable"]).filterKeys { !demo(it) }
            val ids = HashMap<String, String>()
            // Example: id "42" with portable "w|7 v|9" becomes "v|9"; without a portable entry it
            // becomes "id|42"; "x|y" matches no VALID_REF shape, maps to null and is dropped.
            val refFor: (String) -> String? = { id ->
                // The last word of the ref's portable key, or the id itself.
                val portableKey = portable[id]?.split(' ')?.lastOrNull()?.takeIf(String::isNotEmpty)
                val canonical = portableKey ?: if ('|' in id) id else "$RAW$id"
                val key = canonical.takeIf { k -> VALID_REF.matches(k) }
                if (key != null && key != id && !ids.containsKey(key)) ids[key] = id
                key
            }
            // Refs that refFor rejects drop out of lists and maps; colliding progress entries keep
            // the later at.
            val out = mapRefs(data, refFor).toMutableMap()
            // Where several ids share a key, the most recently watched one is kept.
            (data["progress"] as? Map<String, Any?>)?.entries
                ?.sortedBy { num((it.value as? Map<*, *>)?.get("at")) }
                ?.forEach { (id, _) ->
                    val key = portable[id]?.split(' ')?.lastOrNull() ?: return@forEach
                    if (key in ids) ids[key] = id
                }
            // The map object itself is stored, so later refFor calls for this profile still add to
            // it.
            mine[profile] = ids
            // Each remaining ref keeps its original portable key when every part
            // of that key is a valid ref, otherwise the ref itself.
            out["portable"] = refsIn(out).associateWith { kept ->
                portable.entries.firstOrNull { refFor(it.key) == kept }?.value
                    ?.takeIf { it.split(' ').all(VALID_REF::matches) } ?: kept
            }
            out
        }
        // own is replaced only after every profile is done, so localize sees the result of the
        // latest canonical call.
        own = mine
        return MiniJson.write(doc)
    }

    /**
     * Make an incoming sync document restorable on this device. [find] resolves
     * a portable key to a local id, or null; [listId] gives the local id of the
     * list with the given url, or null to keep the document's id.
     */
    fun localize(sync: String, find: (String) -> String?, listId: (String) -> String? = { null }): String {
        val doc = (MiniJson.parse(sync) as? Map<String, Any?>)?.toMutableMap()
            ?: throw IllegalArgumentException("not a sync document")
        doc["format"] = "vela-backup"
        // A list keeps the document's id unless listId knows its url locally.
        renameLists(doc) { id, url -> listId(url) ?: id }
        doc["data"] = mapProfiles(doc["data"]) { profile, data ->
            val keys = strings(data["portable"])
            val ids = HashMap<String, String>()
            // This is empty when canonical has not run for this profile, which leaves only find
            // and the plain-id rule.
            val had = own[profile] ?: emptyMap()
            // A plain-id ref loses its prefix; any other resolves through its key,
            // then through the id it was exported from when the key cannot be
            // reattached, and otherwise stays as it is.
            val refFor: (String) -> String = { r ->
                ids.getOrPut(r) {
                    // Example: "id|42" becomes "42" without calling find.
                    if (r.startsWith(RAW)) r.removePrefix(RAW)
                    else find(keys[r] ?: r)
                        ?: had[r]?.takeIf { PortableIds.reattachable(keys[r] ?: r).isEmpty() }
                        ?: r
                }
            }
            val out = mapRefs(data, refFor).toMutableMap()
            // The keys follow their refs so the next export still knows them.
            out["portable"] = keys.entries.associate { (r, k) -> refFor(r) to k }
            out
        }
        return MiniJson.write(doc)
    }

    /** The cross-device list id: an FNV-1a hash of the trimmed url. */
    fun listId(url: String): String {
        // Each UTF-16 char code is xored in before the multiply, and Long overflow wraps as the
        // hash requires.
        var h = -3750763034362895579L // 14695981039346656037 as a signed 64-bit
        for (c in url.trim()) h = (h xor c.code.toLong()) * 1099511628211L
        // The hash is printed unsigned in hex without padding after "u", so ids can differ in
        // length.
        return "u" + h.toULong().toString(16)
    }

    /**
     * Give every list the id [rename] returns for it, drop later lists that end
     * up with an id already taken, and remap the list ids in profiles and list
     * views.
     */
    private fun renameLists(doc: MutableMap<String, Any?>, rename: (String, String) -> String) {
        // List entries that are not maps are dropped from the result.
        val lists = (doc["lists"] as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: return
        val renamed = HashMap<String, String>()
        val newLists = lists.map { l ->
            val id = l["id"].toString()
            // A list without a url is renamed from the empty string.
            val next = rename(id, l["url"]?.toString() ?: "")
            renamed[id] = next
            l + ("id" to next)
        }
        // On an id collision the first list keeps the slot; later duplicates are removed, but
        // their old ids still map to the shared new id.
        doc["lists"] = newLists.distinctBy { it["id"] }
        // Ids that were not renamed stay as they are, nulls drop and repeats collapse; for
        // example, [a, b] where both became u1 gives [u1].
        fun ref(x: Any?) = (x as? List<*>)?.mapNotNull { renamed[it.toString()] ?: it?.toString() }?.distinct()
        doc["profiles"] = (doc["profiles"] as? List<*>)?.map { p ->
            val m = p as? Map<String, Any?> ?: return@map p
            if (m.containsKey("lists")) m + ("lists" to ref(m["lists"])) else m
        } ?: doc["profiles"]
        val data = doc["data"] as? Map<String, Any?>
        if (data != null) doc["data"] = data.mapValues { (_, d) ->
            val m = d as? Map<String, Any?> ?: return@mapValues d
            if (m.containsKey("listView")) m + ("listView" to ref(m["listView"])) else m
        }
    }

    /** Two synced documents decode to the same data. */
    fun same(a: String?, b: String?): Boolean =
        a != null && b != null && MiniJson.parse(a) == MiniJson.parse(b)

    /**
     * Three-way merge [local] and [remote] against their common [base] (null when
     * there is no previous document). [now] is handed to the server clock when
     * two progress entries conflict.
     */
    fun merge(
        base: String?, local: String, remote: String, now: Long = 0L,
    ): String {
        // All three inputs are normalized the same way so that list ids and dropped sources line
        // up before comparison; input that is not an object becomes null.
        val norm = { s: String ->
            (MiniJson.parse(s) as? Map<String, Any?>)?.toMutableMap()?.also { dropDemo(it); renameLists(it) { _, url -> listId(url) } }
        }
        // Both values must be set before the recursive walk reads them; no base means two-way
        // mode.
        joining = base == null
        serverNow = now
        return MiniJson.write(
            merge(base?.let { norm(it) }, norm(local), norm(remote), emptyList()),
        )
    }

    /** True while merging without a base document. */
    private var joining = false

    /** Server clock of the merge in progress. */
    private var serverNow: Long = 0L

    /** Marks a key absent on one side, as distinct from a null value. */
    private object Missing

    /**
     * A null base becomes Missing, so a merge without a base treats the whole base as absent
     * rather than as a null value.
     */
    private fun merge(b: Any?, l: Any?, r: Any?, path: List<String>): Any? {
        val v = mergeOrMissing(b ?: Missing, l, r, path)
        return if (v === Missing) null else v
    }

    /**
     * A value changed on one side only wins. When both sides changed it, the
     * kind of the field decides; plain values keep the local one, or the remote
     * one when merging without a base.
     */
    private fun mergeOrMissing(b: Any?, l: Any?, r: Any?, path: List<String>): Any? {
        // Example: base 1, local 1, remote 2 gives 2; base 1, local 3, remote 1 gives 3; a key
        // deleted on one side against an unchanged other side gives Missing.
        if (l == b) return r
        if (r == b) return l
        // Past this point both sides changed the value, so equal changes simply agree.
        if (l == r) return l
        // When one side deleted a key that the other side changed, the changed value is kept.
        if (l === Missing) return r
        if (r === Missing) return l
        val kind = kindOf(path)
        if (kind == Kind.ById && l is List<*> && r is List<*>) return byId(b, l, r, path)
        if (kind == Kind.Progress && l is Map<*, *> && r is Map<*, *>)
            // ServerClock.keepsLocal decides between the two at values, given the server clock.
            return if (app.belnotia.core.sync.ServerClock.keepsLocal(num(l["at"]), num(r["at"]), serverNow)) l else r
        if (kind == Kind.Recent && l is List<*> && r is List<*>) return recent(b as? List<*>, l, r)
        if (kind == Kind.Set && l is List<*> && r is List<*>) return set(b as? List<*>, l, r)
        // Maps of any other kind merge key by key.
        if (l is Map<*, *> && r is Map<*, *>)
            return obj(b as? Map<String, Any?>, l as Map<String, Any?>, r as Map<String, Any?>, path)
        // In a plain conflict the remote value wins without a base unless it is null; with a base
        // the local value wins.
        if (joining && r != null) return r
        return l
    }

    private fun obj(b: Map<String, Any?>?, l: Map<String, Any?>, r: Map<String, Any?>, path: List<String>):
        Map<String, Any?> {
        // Keys come in this order: remote keys first, then local-only keys, then base-only keys.
        val out = LinkedHashMap<String, Any?>()
        val keys = LinkedHashSet<String>().apply { addAll(r.keys); addAll(l.keys); b?.let { addAll(it.keys) } }
        for (k in keys) {
            // A key absent on a side is passed as Missing, so a deletion differs from a stored
            // null.
            val m = mergeOrMissing(
                if (b?.containsKey(k) == true) b[k] else Missing,
                if (l.containsKey(k)) l[k] else Missing,
                if (r.containsKey(k)) r[k] else Missing,
                path + k,
            )
            // Keys deleted on both sides, or deleted on one side and untouched on the other, come
            // back Missing and are left out.
            if (m !== Missing) out[k] = m
        }
        return out
    }

    /** Merges lists of records by their `id`; top-level lists are also deduplicated by url. */
    private fun byId(b: Any?, l: List<*>, r: List<*>, path: List<String>): List<Any?> {
        // Records are keyed by id and merged as a map, so each record merges field by field below
        // a "*" path segment.
        val merged = obj(byIds(b as? List<*>), byIds(l), byIds(r), path + "*").values.toList()
        // For the top-level lists, the first record per url is kept; a record without a url is
        // compared as itself.
        return if (path == listOf("lists")) merged.distinctBy { (it as? Map<String, Any?>)?.get("url") ?: it } else merged
    }

    /**
     * A later record with the same string id replaces an earlier one; entries that are not maps
     * are skipped.
     */
    private fun byIds(x: List<*>?): Map<String, Map<String, Any?>> =
        (x ?: emptyList<Any?>()).mapNotNull { it as? Map<String, Any?> }.associateBy { it["id"].toString() }

    /**
     * Example: base [a, b], local [b, c], remote [a, b, d] gives removed {a}, added [c] and the
     * result [b, d, c].
     */
    private fun set(b: List<*>?, l: List<*>, r: List<*>): List<Any?> {
        val base0 = (b ?: emptyList<Any?>()).toSet()
        val removed = base0 - l.toSet()
        val added = l.filter { it !in base0 }
        return (r.filter { it !in removed } + added).distinct()
    }

    /**
     * Anything that is not a Number counts as 0.0, so an entry without a time loses to any
     * positive one.
     */
    internal fun num(v: Any?): Double = (v as? Number)?.toDouble() ?: 0.0

    private val SET_FIELDS = setOf("favorites", "hidden", "split", "alertWords", "alertsDone")
    private const val RECENT_MAX = 20

    /**
     * Example: base [x, y], local [z, x], remote [y, x, w] gives removed {y} and the result [z, x,
     * w]; local order leads and the result is cut to RECENT_MAX.
     */
    private fun recent(b: List<*>?, l: List<*>, r: List<*>): List<Any?> {
        val removed = (b ?: emptyList<Any?>()).toSet() - l.toSet()
        return (l + r.filter { it !in removed }).distinct().take(RECENT_MAX)
    }

    /** The ref shapes a portable key may have. */
    private val VALID_REF =
        Regex("^(w|v)\\|\\d+$|^(m|s)\\|[^ |]*\\|\\d*$|^e\\|[^ ]+\\|\\d+\\|\\d+$|^(c|g)\\|[^ ]*$|^id\\|[^ ]+$")

    /**
     * A path is the chain of field names from the root, with profile names and record ids as
     * segments; only exact shapes match, such as data, profile, favorites.
     */
    private fun kindOf(path: List<String>): Kind {
        val p = path.joinToString(".")
        if (p == "profiles" || p == "lists") return Kind.ById
        // Progress applies to a single entry one level below the progress map, so the map itself
        // merges key by key.
        if (path.size == 4 && path[0] == "data" && path[2] == "progress") return Kind.Progress
        if (path.size == 3 && path[0] == "data" && path[2] == "recentChannels") return Kind.Recent
        if (path.size == 3 && path[0] == "data" && path[2] in SET_FIELDS) return Kind.Set
        if (p == "guides" || p == "parental.locked" || (path.size == 4 && path[1] == "*" && path[3] == "guides")) return Kind.Set
        return Kind.Other
    }

    private enum class Kind { ById, Set, Recent, Progress, Other }

    /** Every ref named in one profile's data. */
    private fun refsIn(data: Map<String, Any?>): Set<String> = buildSet {
        // Maps contribute in different ways: progress by key, preferredVersion by value, and joins
        // by both.
        for (f in listOf("favorites", "hidden", "recentChannels", "split")) {
            (data[f] as? List<*>)?.forEach { add(it.toString()) }
        }
        (data["lastChannel"] as? String)?.let(::add)
        (data["progress"] as? Map<String, Any?>)?.keys?.forEach(::add)
        (data["preferredVersion"] as? Map<String, Any?>)?.values?.forEach { add(it.toString()) }
        (data["joins"] as? Map<String, Any?>)?.let { j -> j.forEach { (k, v) -> add(k); add(v.toString()) } }
    }

    /**
     * Applies [f] to every ref in one profile's data; refs it maps to null are
     * dropped. Progress entries that collide keep the one with the later `at`.
     */
    private fun mapRefs(data: Map<String, Any?>, f: (String) -> String?): Map<String, Any?> {
        // Fields that are absent or of another type are copied through unchanged.
        val out = data.toMutableMap()
        for (k in listOf("favorites", "hidden", "recentChannels", "split")) {
            (data[k] as? List<*>)?.let { out[k] = it.mapNotNull { refId -> f(refId.toString()) }.distinct() }
        }
        (data["lastChannel"] as? String)?.let { out["lastChannel"] = f(it) }
        (data["progress"] as? Map<String, Any?>)?.let { p ->
            val merged = LinkedHashMap<String, Any?>()
            for ((k, v) in p) {
                // A ref that maps to null loses its progress entry.
                val id = f(k) ?: continue
                val old = merged[id] as? Map<String, Any?>
                // Example: a at 5 and b at 9 both mapping to K keep b's entry; on an equal at the
                // first one stays.
                if (old == null || num((v as? Map<String, Any?>)?.get("at")) > num(old["at"])) {
                    merged[id] = v
                }
            }
            out["progress"] = merged
        }
        (data["preferredVersion"] as? Map<String, Any?>)?.let { v ->
            out["preferredVersion"] = v.entries.mapNotNull { (k, id) -> f(id.toString())?.let { k to it } }.toMap()
        }
        (data["joins"] as? Map<String, Any?>)?.let { j ->
            out["joins"] = j.entries.mapNotNull { (k, v) ->
                val nk = f(k); val nv = f(v.toString())
                // A join survives only when both its key and its value map to a ref.
                if (nk != null && nv != null) nk to nv else null
            }.toMap()
        }
        return out
    }

    /**
     * Data that is not a map gives an empty result, and a profile value that is not a map reaches
     * f as an empty map.
     */
    private fun mapProfiles(data: Any?, f: (String, Map<String, Any?>) -> Map<String, Any?>): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return ((data as? Map<*, *>) ?: emptyMap<Any?, Any?>()).entries.associate { (k, v) ->
            k.toString() to f(k.toString(), v as? Map<String, Any?> ?: emptyMap())
        }
    }

    /**
     * Entries whose value is not a string are dropped.
     */
    private fun strings(v: Any?): Map<String, String> {
        @Suppress("UNCHECKED_CAST")
        return ((v as? Map<String, Any?>) ?: emptyMap()).mapNotNull { (k, x) -> (x as? String)?.let { k to it } }.toMap()
    }
}

/*
 * Rebuilds an identity index by carrying stable ids from a previous snapshot over to new
 * candidates while keeping only compact hashes of the previous lines in memory. The first pass
 * indexes each previous line into parallel int columns and then, on sealing, links them into
 * provider-key and URL-key bucket chains. Candidates whose payload hash matches their paired entry
 * take its stable id at once; the rest get a fresh id and are parked. A second pass decodes only
 * the unclaimed previous lines, and finish hands the parked candidates and those lines to
 * IdentityReconciler, so the calls must run addPrevious, assign, resolve, finish in that order.
 */
package app.belnotia.core.identity

/**
 * A streaming, memory-lean variant of [IdentityReconciler] for rebuilding a large identity index.
 *
 * Previous entries are not kept as objects: per entry only the stable id (packed into two ints
 * where possible), two hashes of the provider key, two hashes of the URL key and a fingerprint
 * hash of the whole facts payload are stored in flat parallel arrays, chained into hash buckets.
 *
 * [assign] pairs each candidate with a previous entry by provider key (or URL key when there is
 * none). When the candidate's facts line hashes to the previous entry's fingerprint, the previous
 * stable id is returned directly without decoding anything. Otherwise a fresh id is minted and the
 * candidate is parked as a [Pending]. In the second pass [resolve] decodes only the previous lines
 * that were not claimed directly, and [finish] resolves the parked candidates against them with
 * [IdentityReconciler].
 *
 * Usage: [addPrevious] every previous line, then [assign] every candidate; when [needsPrevious] is
 * `true`, [resolve] the previous lines again in the same order. [finish] returns the
 * `fresh id -> stable id` map.
 */
class StreamingReconciler(private val newId: () -> String) {

    // A candidate that got a fresh id in [assign]: its facts, the index of the previous entry it was
    // paired with (-1 for none), and whether it was looked up by URL key for lack of a provider key.
    private class Pending(val freshId: String, val facts: IdentityFacts, val candidate: Int, val triedAddress: Boolean)

    // ── Previous-index columns, one slot per previous entry ─────────────────────────────────────
    private var count = 0
    // Stable ids of up to 16 lowercase hex digits without a leading zero are packed into two ints:
    // the low 8 digits in idLo, the rest in idHi. Any other id is kept verbatim in otherIds.
    private var idHi = IntArray(0); private var idLo = IntArray(0)
    /**
     * Keyed by entry index; an id stored here takes precedence over the packed halves in idOf.
     */
    private val otherIds = HashMap<Int, String>()
    /**
     * A provider1 value of 0 marks an entry with no provider key; hash never returns 0, so a real
     * key can never look absent.
     */
    private var provider1 = IntArray(0); private var provider2 = IntArray(0)
    // Two independent hashes per key; a match needs both to agree.
    private var url1 = IntArray(0); private var url2 = IntArray(0)
    /**
     * Hashes use multiplier 17, which differs from the 31 and 131 used for the keys.
     */
    private var fingerprints = IntArray(0)

    // ── Previous-index buckets, sized on seal() ────────────────────────────────────────────────
    private var mask = 0
    /**
     * Chain heads per bucket; -1 marks an empty bucket.
     */
    private var providerHead = IntArray(0); private var urlHead = IntArray(0)
    /**
     * Per-entry links to the next index in the same bucket, or -1 at the chain end.
     */
    private var providerNext = IntArray(0); private var urlNext = IntArray(0)
    /**
     * Set once an entry's stable id has gone to a candidate, so no entry is handed out twice.
     */
    private var claimed = BooleanArray(0)

    // ── Pass 2 ──────────────────────────────────────────────────────────────────────────────────
    private var sealed = false
    private var otherVersion = false
    /**
     * Kept in the order assign was called, which sets priority in finish.
     */
    private val pending = ArrayList<Pending>()
    // Previous entries decoded by [resolve], keyed by their line index; entries already claimed in
    // [assign] are skipped.
    private val decoded = HashMap<Int, PreviousEntry>()
    /**
     * Counts the lines with all six tabs that resolve has seen; it gives each line its entry index,
     * so lines must come in the same order.
     */
    private var resolved = 0

    /** True when there are previous entries and [assign] has parked at least one candidate. */
    val needsPrevious: Boolean
        get() {
            // Reading this property seals the index, so addPrevious fails after it.
            seal()
            return count > 0 && pending.isNotEmpty()
        }

    /** The number of previous entries indexed. */
    val previousCount: Int get() = count

    /**
     * Indexes one previous [IdentitySnapshotCodec] line, keeping only the id and the hashes described
     * above. A line of a version other than "5" latches [otherVersion], which discards the whole
     * previous index when it is sealed.
     */
    fun addPrevious(line: String) {
        // Sealing, triggered by assign or needsPrevious, freezes the columns and buckets.
        check(!sealed) { "addPrevious() after assign()" }
        if (line.isEmpty()) return
        // t0 to t5 are the positions of the first six tabs; -1 propagates once a tab is missing.
        val t0 = line.indexOf('\t'); val t1 = if (t0 < 0) -1 else line.indexOf('\t', t0 + 1)
        val t2 = if (t1 < 0) -1 else line.indexOf('\t', t1 + 1); val t3 = if (t2 < 0) -1 else line.indexOf('\t', t2 + 1)
        val t4 = if (t3 < 0) -1 else line.indexOf('\t', t3 + 1); val t5 = if (t4 < 0) -1 else line.indexOf('\t', t4 + 1)
        if (t5 < 0) return // too few fields
        // Field 1, between the first two tabs, carries the format version.
        if (line.substring(t0 + 1, t1) != "5") { otherVersion = true; return }
        // Columns start at 1024 slots and double when full.
        if (count == idHi.size) grow()
        val i = count++
        setId(i, line.substring(0, t0))
        // Only the facts payload (line[t0+1..]) is fingerprinted, so it can be compared with the
        // candidate's own facts line; the stable id prefix is excluded.
        fingerprints[i] = hash(line, t0 + 1, line.length, 17)
        // Provider key = field between separators 2 and 3; the wire null marker `\N` means none.
        val providerEmpty = t3 - t2 - 1 == 2 && line[t2 + 1] == '\\' && line[t2 + 2] == 'N'
        provider1[i] = if (providerEmpty) 0 else hash(line, t2 + 1, t3, 31)
        provider2[i] = if (providerEmpty) 0 else hash(line, t2 + 1, t3, 131)
        // Every entry gets a URL hash, with or without a provider key.
        url1[i] = hash(line, t3 + 1, t4, 31)
        url2[i] = hash(line, t3 + 1, t4, 131)
    }

    /** Convenience: [addPrevious] every newline-separated line of [text]. */
    fun addPreviousLines(text: String) = forEachLine(text, ::addPrevious)

    /**
     * Only the column arrays grow here; bucket arrays are sized once in seal, when count is final.
     */
    private fun grow() {
        val cap = if (idHi.isEmpty()) 1024 else idHi.size * 2
        idHi = idHi.copyOf(cap); idLo = idLo.copyOf(cap)
        provider1 = provider1.copyOf(cap); provider2 = provider2.copyOf(cap)
        url1 = url1.copyOf(cap); url2 = url2.copyOf(cap)
        fingerprints = fingerprints.copyOf(cap)
    }

    // Packs a lowercase hex id of at most 16 digits without a leading zero into the two halves;
    // any other id is stored verbatim in otherIds so it round-trips regardless.
    private fun setId(i: Int, id: String) {
        // For example "0abc" or "ABC" does not fit and goes to otherIds.
        val fits = id.isNotEmpty() && id.length <= 16 && id[0] != '0' &&
            id.all { it in '0'..'9' || it in 'a'..'f' }
        if (!fits) { otherIds[i] = id; return }
        val split = maxOf(0, id.length - 8)
        // Each half holds at most 8 hex digits, which fit an unsigned 32-bit value; "ffffffff" is
        // stored as the Int -1.
        idHi[i] = if (split == 0) 0 else id.substring(0, split).toUInt(radix = 16).toInt()
        idLo[i] = id.substring(split).toUInt(radix = 16).toInt()
    }
    private fun idOf(i: Int): String {
        otherIds[i]?.let { return it }
        val hi = idHi[i].toUInt()
        val lo = idLo[i].toUInt().toString(16)
        // The low half is zero-padded only under a high half: "1000000005" splits into hi 0x10 and
        // lo 0x5 and rebuilds as "10" + "00000005".
        return if (hi == 0u) lo else hi.toString(16) + lo.padStart(8, '0')
    }

    // Polynomial hash over [from, to), seeded with the length; never 0, which marks "no provider key".
    private fun hash(s: String, from: Int, to: Int, multiplier: Int): Int {
        // Int arithmetic wraps on overflow; the length seed keeps empty and short ranges apart.
        var h = (to - from) * 16777619
        for (i in from until to) h = h * multiplier + s[i].code
        // An empty range hashes to 0 * 16777619 = 0 and is turned into 1 here.
        return if (h == 0) 1 else h
    }

    // ── Pass 1: index ───────────────────────────────────────────────────────────────────────────
    private fun seal() {
        if (sealed) return
        sealed = true
        if (otherVersion) { count = 0; otherIds.clear() } // a previous index of another version is discarded
        if (count == 0) return
        var cap = 1024
        // The bucket count is a power of two at least twice the entry count: 700 entries give 2048
        // buckets and mask 2047.
        while (cap < count * 2) cap *= 2
        mask = cap - 1
        providerHead = IntArray(cap) { -1 }; urlHead = IntArray(cap) { -1 }
        providerNext = IntArray(count); urlNext = IntArray(count)
        claimed = BooleanArray(count)
        // Insert in reverse so each bucket chain reads in ascending index order and the
        // lowest-index match wins.
        for (i in count - 1 downTo 0) {
            // Only entries with a provider key join the provider chains.
            if (provider1[i] != 0) { val b = provider1[i] and mask; providerNext[i] = providerHead[b]; providerHead[b] = i }
            val b = url1[i] and mask; urlNext[i] = urlHead[b]; urlHead[b] = i
        }
    }

    // Unlinks and returns the first entry on the chain whose two hashes equal (h1, h2), or -1.
    private fun take(
        head: IntArray, next: IntArray, key1: IntArray, key2: IntArray, h1: Int, h2: Int,
    ): Int {
        // The bucket comes from the first hash alone; the second hash only confirms a match.
        val b = h1 and mask
        var prev = -1
        var i = head[b]
        while (i >= 0) {
            if (key1[i] == h1 && key2[i] == h2) {
                // Unlinking means each previous entry can be paired with at most one candidate.
                if (prev < 0) head[b] = next[i] else next[prev] = next[i]
                return i
            }
            prev = i; i = next[i]
        }
        return -1
    }

    /**
     * Returns the id for [facts]. [factsLine] is the candidate's own wire payload; when its hash
     * equals the fingerprint of the previous entry paired by provider key (or URL key), that entry's
     * stable id is returned and the entry is claimed. Otherwise a fresh id is minted and the
     * candidate is parked for [finish].
     */
    fun assign(facts: IdentityFacts, factsLine: String): String {
        seal()
        // Without a usable previous index every candidate keeps a fresh id and nothing is parked.
        if (count == 0) return newId()
        val key = facts.providerKey
        var cand = -1
        if (key != null) {
            cand = take(providerHead, providerNext, provider1, provider2,
                hash(key, 0, key.length, 31), hash(key, 0, key.length, 131))
        } else {
            // The URL key is tried only when there is no provider key.
            val uk = facts.urlKey
            cand = take(urlHead, urlNext, url1, url2, hash(uk, 0, uk.length, 31), hash(uk, 0, uk.length, 131))
        }
        // When no entry was paired, cand is -1 and the fingerprint is never read.
        if (cand >= 0 && fingerprints[cand] == hash(factsLine, 0, factsLine.length, 17)) {
            // Unchanged facts: keep the previous stable id without decoding the entry.
            claimed[cand] = true
            return idOf(cand)
        }
        val fresh = newId()
        // The paired entry stays unlinked, so no later candidate can pair with it in assign.
        pending.add(Pending(fresh, facts, cand, triedAddress = key == null))
        return fresh
    }

    // ── Pass 2: resolve, one previous line at a time ────────────────────────────────────────────

    // Takes the previous lines in index order and decodes each one that was not already claimed.
    fun resolve(line: String) {
        // Lines that addPrevious skips for too few fields take no entry index.
        if (line.isEmpty() || line.count { it == '\t' } < 6) return
        val i = resolved++
        if (i >= count || claimed[i]) return
        // A line that decodeLine rejects leaves no decoded entry, and the candidate paired with it
        // goes on to reconcile.
        IdentitySnapshotCodec.decodeLine(line)?.let { decoded[i] = it }
    }

    /** Convenience: [resolve] every newline-separated line of [text]. */
    fun resolveLines(text: String) = forEachLine(text) { resolve(it) }

    // ── Finish ──────────────────────────────────────────────────────────────────────────────────

    /** Per-candidate `[freshId] -> stableId`; candidates that keep their fresh id are absent. */
    fun finish(): Map<String, String> {
        val out = HashMap<String, String>()
        // With nothing parked or nothing decoded, every candidate keeps its fresh id.
        if (pending.isEmpty() || decoded.isEmpty()) return out
        // Only contradicts and reconcile of this reconciler are used; its id supplier just returns
        // an empty string.
        val oracle = IdentityReconciler { "" }
        val stillPending = ArrayList<Pending>()
        // First, in candidate order, claim the paired previous entry unless its facts contradict.
        for (p in pending) {
            val entry = if (p.candidate >= 0) decoded[p.candidate] else null
            // An entry is taken here only if no earlier step claimed it.
            if (entry != null && !claimed[p.candidate] && !oracle.contradicts(entry.facts, p.facts)) {
                claimed[p.candidate] = true; out[p.freshId] = entry.stableId
            } else stillPending.add(p)
        }
        // Then hand the remaining candidates and the unclaimed previous entries, in ascending index
        // order, to the in-memory reconciler.
        val previous = decoded.keys.sorted().filter { !claimed[it] }.map { decoded.getValue(it) }
        // The predicate skips PROVIDER_KEY matches for all candidates, and EXACT_URL matches
        // only for candidates that were looked up by URL key.
        val result = oracle.reconcile(previous, stillPending.map { it.facts }) { tier, i ->
            tier == MatchTier.PROVIDER_KEY || tier == MatchTier.EXACT_URL && stillPending[i].triedAddress
        }
        for (j in stillPending.indices) {
            val tier = result.tiersUsed[j]
            // A null tier means no match, so that candidate keeps its fresh id and gets no map
            // entry.
            if (tier != null) out[stillPending[j].freshId] = result.assignedIds[j]
        }
        return out
    }

    private inline fun forEachLine(text: String, block: (String) -> Unit) {
        var from = 0
        while (from < text.length) {
            var end = text.indexOf('\n', from); if (end < 0) end = text.length
            // Empty segments are skipped and carriage returns are not stripped, so "a\n\nb\n"
            // yields "a" then "b".
            if (end > from) block(text.substring(from, end))
            from = end + 1
        }
    }
}

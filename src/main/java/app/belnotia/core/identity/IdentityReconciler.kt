/*
 * Gives each item of the current snapshot a stable id by matching it against a previous snapshot
 * through five key tiers, strongest first. Each tier groups the still-unused previous entries and
 * the still-unassigned current indices by a shared key, then binds pairs. The assignment arrays
 * and the used set are shared across tiers, so each later tier sees only what the earlier ones
 * left. Current items that stay unmatched get fresh ids from newId, and previous ids that were
 * never bound are reported as disappeared.
 */
package app.belnotia.core.identity

import app.belnotia.core.normalize.ContentKind

// The later snapshot is current; the earlier snapshot is previous.
class IdentityReconciler(private val newId: () -> String) {

  /**
   * Reconcile [current] against [previous]. A tier runs only over items the higher tiers left
   * unmatched, so a tier outranks every lower one: an identity proved by a provider id is never
   * surrendered to a weaker signal.
   */
  fun reconcile(
    previous: List<PreviousEntry>,
    current: List<IdentityFacts>,
    // True => keep this current index out of the given tier.
    skip: (MatchTier, Int) -> Boolean = { _, _ -> false },
  ): ReconciliationResult {
    // Mismatched versions and duplicate ids are invariants
    val versions =
      (previous.map { it.facts.analyzerVersion } + current.map { it.analyzerVersion }).toSet()
    // Every analyzer version in both lists must be the same; two distinct values throw
    // IllegalArgumentException before any matching.
    require(versions.size <= 1) {
      "recompute previous facts with the current analyzer first; versions=$versions"
    }
    require(previous.map { it.stableId }.toSet().size == previous.size) {
      "duplicate stable ids in previous snapshot"
    }

    // Indexed by current position; null means the item has no binding yet, and tiers skip every
    // non-null slot.
    val assignedByIndex = arrayOfNulls<String>(current.size)
    val tierByIndex = arrayOfNulls<MatchTier>(current.size)
    // Stable ids of previous entries already bound, so no previous entry is handed out twice.
    val usedPreviousById = HashSet<String>()
    var contradiction = 0

    // Strict tiers pair every bucket member in order but reject contradictions; relaxed tiers
    // bind only when the key is unique on both sides.
    fun runTier(
      tier: MatchTier,
      key: (IdentityFacts) -> String?,
      strict: Boolean,
    ) {
      val byKey = HashMap<String, MutableList<PreviousEntry>>()
      for (p in previous) {
        if (p.stableId in usedPreviousById) continue
        // A null key drops the entry from this tier only; the continue inside the elvis skips it.
        byKey.getOrPut(key(p.facts) ?: continue) { ArrayList(1) }.add(p)
      }
      val collected = HashMap<String, MutableList<Int>>()
      for (index in current.indices) {
        if (assignedByIndex[index] != null || skip(tier, index)) continue
        collected.getOrPut(key(current[index]) ?: continue) { ArrayList(1) }.add(index)
      }
      for ((tk, ids) in collected) {
        val vs = byKey[tk] ?: continue
        // A relaxed tier skips any key without exactly one entry per side, for example two
        // previous entries and one current index, and leaves them all to lower tiers.
        if (!strict && (vs.size != 1 || ids.size != 1)) continue
        for ((i, ci) in ids.withIndex()) {
          // Strict tiers pair by position, so with three current indices and two previous entries
          // the third index stays unassigned. A contradicting pair only bumps the conflict count
          // and leaves both sides free for later tiers.
          val v = vs.getOrNull(i) ?: break
          if (strict && contradicts(v.facts, current[ci])) {
            contradiction++
          } else {
            assignedByIndex[ci] = v.stableId
            tierByIndex[ci] = tier
            usedPreviousById.add(v.stableId)
          }
        }
      }
    }

    // Rank 1: provider id.
    runTier(MatchTier.PROVIDER_KEY, { it.providerKey }, true)

    // Rank 1.5: exact normalized URL.
    runTier(MatchTier.EXACT_URL, { it.urlKey }, true)

    // Rank 2: EPG channel id + exact title + season + episode + year + quality, unique on both
    // sides.
    runTier(MatchTier.EPG_AND_TITLE, { f ->
      f.tvgId?.takeIf { it.isNotEmpty() && f.matchKey.isDistinctive() }?.let {
        "${f.kind}|$it|${f.matchKey}|${f.season}|${f.episode}|${f.year}|${f.qualityRank}"
      }
    }, false)

    // Rank 3: same ProviderGroup + exact title.
    runTier(MatchTier.TITLE_IN_GROUP, { f ->
      f.matchKey.takeIf { it.isDistinctive() }?.let { "${f.groupKey}|${weakKey(f)}" }
    }, false)

    // Rank 4: exact title + season + episode + year + country + language + quality, globally
    // unique on both sides. A bare matching title is not enough.
    runTier(MatchTier.UNIQUE_TITLE, { f ->
      f.matchKey.takeIf { it.isDistinctive() }?.let { weakKey(f) }
    }, false)

    // newId is called once for each unassigned index, in index order.
    val ids = List(current.size) { assignedByIndex[it] ?: newId() }
    val miss = previous
      .map { it.stableId }
      .filter { it !in usedPreviousById }
    return ReconciliationResult(
      assignedIds = ids,
      tiersUsed = tierByIndex.toList(),
      disappearedIds = miss,
      conflicts = contradiction,
    )
  }

  // Key shared by ranks 3 and 4. Quality is part of the key.
  private fun weakKey(f: IdentityFacts): String =
    "${f.kind}|${f.matchKey}|${f.season}|${f.episode}|${f.year}|${f.countries.sorted()}|" +
      "${f.languages.sorted()}|${f.qualityRank}"

  // True when two facts cannot describe the same item: differing EPG ids, clashing known kinds,
  // differing season/episode, or too little title overlap.
  internal fun contradicts(old: IdentityFacts, new: IdentityFacts): Boolean {
    // When both sides have an EPG id, the answer rests on those ids alone; the other checks run
    // only when either id is null.
    old.tvgId?.let { a ->
      new.tvgId?.let { b -> return a != b }
    }
    if (
      old.kind != new.kind &&
      old.kind != ContentKind.UNKNOWN &&
      new.kind != ContentKind.UNKNOWN
    ) {
      return true
    }
    if (old.season != new.season || old.episode != new.episode) return true
    // Example: "the news" against "news tonight" shares 1 of 3 tokens, about 0.333, which is below
    // 0.34 and so counts as a contradiction.
    return tokenSimilarity(old.matchKey, new.matchKey) < MIN_TITLE_SIMILARITY
  }

  // Jaccard similarity of the space-separated tokens; 1.0 when either side is empty.
  private fun tokenSimilarity(a: String, b: String): Double {
    // An empty title on either side never causes a contradiction.
    if (a.isEmpty() || b.isEmpty()) return 1.0
    val ta = a.split(' ').toSet()
    val tb = b.split(' ').toSet()
    return (ta intersect tb).size.toDouble() / (ta union tb).size
  }

  // A title is distinctive when it holds at least two letters (surrogate units count as letters).
  private fun String.isDistinctive(): Boolean =
    count { it.isLetter() || it.isSurrogate() } >= 2

  private companion object {
    // Minimum title token similarity below which two facts contradict each other.
    @Deprecated("Internal threshold")
    const val MIN_TITLE_SIMILARITY = 0.34
  }
}

package app.belnotia.core.identity

/**
 * Outcome of [IdentityReconciler.reconcile], index-aligned with the current list.
 *
 * [tiersUsed] holds the tier that bound each item, or null when the item got a fresh id.
 * [disappearedIds] are previous ids that were never bound; [conflicts] counts pairs the strict
 * tiers rejected as contradictory.
 */
data class ReconciliationResult(
    val assignedIds: List<String>,
    val tiersUsed: List<MatchTier?>,
    val disappearedIds: List<String>,
    val conflicts: Int,
)

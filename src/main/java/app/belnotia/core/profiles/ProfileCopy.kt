/*
 * Decides what copying one profile onto another carries over. A kids target receives preferences
 * and categories but keeps its own list, and its hidden categories are merged with the source's
 * rather than replaced.
 */
package app.belnotia.core.profiles

import app.belnotia.core.catalog.CategoryLayout

object ProfileCopy {
    enum class Part { PREFERENCES, CATEGORIES, LISTS }

    /** `kids` no copia `Mi lista`. */
    fun parts(targetKids: Boolean): Set<Part> =
        if (targetKids) setOf(Part.PREFERENCES, Part.CATEGORIES) else setOf(Part.PREFERENCES, Part.CATEGORIES, Part.LISTS)

    /**
     * Sin kids se copia el origen entero. Con kids el orden lo MANDA el origen y
     * los ocultos se suman de origen y destino.
     */
    fun categories(targetKids: Boolean, source: CategoryLayout, target: CategoryLayout): CategoryLayout {
        if (!targetKids) return source
        // Example: source hidden {a:{x}} and target {a:{y}, b:{z}} merge to {a:{x,y}, b:{z}}. The
        // union of keys keeps kinds that are hidden only in the target.
        val kinds = source.hidden.keys + target.hidden.keys
        val hidden =
            kinds.associateWith { kind -> (source.hidden[kind] ?: emptySet()) + (target.hidden[kind] ?: emptySet()) }
        return CategoryLayout(source.order, hidden)
    }

    /**
     * Sin `LISTS` se conserva la del destino; una lista de origen vacía se
     * copia como null.
     */
    fun lists(targetKids: Boolean, source: Set<String>?, target: Set<String>?): Set<String>? {
        // A kids target gets back its own list, whatever the source holds.
        if (!parts(targetKids).contains(Part.LISTS)) return target
        return if (source.isNullOrEmpty()) null else source
    }

    /** Kids del destino = kids guardado OR bandera tocada. */
    fun kidsTarget(stored: Boolean, editing: Boolean): Boolean = stored || editing
}

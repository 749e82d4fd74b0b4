/*
 * Turns facts about a movie or series into two ordered action lists, the visible row and the
 * overflow page. MORE appears in the row only when the overflow is to be shown.
 */
package app.belnotia.core.detail

/**
 * The decision of which actions the detail shows: the visible row and the
 * content of the overflow page, for movies and series alike. Pure, so it is
 * testable off-device.
 */
object DetailActions {

    enum class Action { PLAY, RESTART, MY_LIST, VERSIONS, MORE, CREDITS, SAGA, CORRECT }

    enum class Kind { MOVIE, SERIES }

    /** Raw facts from which the [Plan] is derived. */
    data class Facts(
        val kind: Kind,
        val playable: Boolean,
        val resumable: Boolean,
        val versions: Int,
        val saga: Boolean,
        val credits: Boolean,
        val canCorrect: Boolean,
        val synopsis: Boolean,
    )

    /**
     * @property row the visible row, in order (PLAY is omitted when the
     *   content has nothing to play).
     * @property more the overflow page content; empty when the overflow
     *   itself is not shown.
     */
    data class Plan(val row: List<Action>, val more: List<Action>) {
        /** The primary action if the row leads with PLAY, else null. */
        val primary: Action? get() = row.firstOrNull()?.takeIf { it == Action.PLAY }
    }

    fun plan(f: Facts): Plan {
        val more = buildList {
            if (f.credits) add(Action.CREDITS)
            if (f.saga && f.kind == Kind.MOVIE) add(Action.SAGA)
            // VERSIONS always lands in exactly one list: here for 0 or 1 versions, and in the row
            // for 2 or more. So this list can be empty only when versions exceeds 1.
            if (f.versions <= 1) add(Action.VERSIONS)   // with more versions it goes to the row
            if (f.canCorrect) add(Action.CORRECT)
        }
        // The overflow is also offered when there is a synopsis and the content is playable.
        val withMore = more.isNotEmpty() || (f.synopsis && f.playable)
        val row = buildList {
            if (f.playable) add(Action.PLAY)
            // RESTART is offered for movies only.
            if (f.playable && f.resumable && f.kind == Kind.MOVIE) add(Action.RESTART)
            add(Action.MY_LIST)
            if (f.versions > 1) add(Action.VERSIONS)
            if (withMore) add(Action.MORE)
        }
        // `more` is never empty when withMore: empty means "overflow not to be shown".
        return Plan(row, if (more.isEmpty() && withMore) listOf(Action.PLAY) else more)
    }
}

/*
 * Packages one router dispatch's verdict as a list of outcomes plus whether the key is spent. The
 * companion supplies shared empty results and a factory that always marks the key consumed, so
 * these helpers never produce outcomes on an unconsumed key.
 */
package app.belnotia.core.input

/**
 * What the router did with one dispatch. [consumed] tells the host whether the key is spent
 * (`true`, it must not travel on to the platform) or should pass (`false`).
 *
 * [outcomes] is what to perform. It may be empty while [consumed] is still true: the key is spent
 * but there is nothing to do for it.
 */
class RouteResult(
    val outcomes: List<InputOutcome>,
    val consumed: Boolean,
) {
    /**
     * NotConsumed and Swallowed are single shared instances, handed out unchanged on every
     * dispatch.
     */
    companion object {
        /** Not ours: pass it on, nothing to perform. */
        val NotConsumed: RouteResult = RouteResult(emptyList(), consumed = false)

        /** Spent by this very dispatch: nothing to perform, the key must still not travel on. */
        val Swallowed: RouteResult = RouteResult(emptyList(), consumed = true)

        /** Spent by this dispatch AND performs these. */
        fun of(vararg outcomes: InputOutcome): RouteResult =
            RouteResult(outcomes.toList(), consumed = true)
    }
}

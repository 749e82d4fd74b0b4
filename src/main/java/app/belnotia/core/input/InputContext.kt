package app.belnotia.core.input

/**
 * Where input lands, for binding resolution.
 */
enum class InputContext {

    /** Browse shells and full-screen stacks. The baseline context. */
    Browse,

    /** The programme guide, where fast-forward/rewind seek. */
    Guide,

    /** Full-screen live TV with no panel open. Up/down change channel. */
    LivePlayerFullscreen,

    /** Full-screen VOD with no controls open. Left/right seek. */
    VodPlayerFullscreen,

    /** The lightweight watch controls. */
    PlayerOverlay,

    /** A focused text field. Only vertical navigation, back and confirm are bound. */
    TextEntry,

    /** A modal dialog. Only navigation and dismissal apply. */
    Dialog,
}

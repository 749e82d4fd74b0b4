/*
 * Lists the actions that handlers receive in place of raw key events: navigation, confirm and
 * back, panels, playback and channel stepping, text deletion, overlay dismissal and color keys.
 */
package app.belnotia.core.input

/**
 * The vocabulary. Handlers consume these, never a KeyEvent.
 */
enum class SemanticAction {
    // Directional
    NavigateUp, NavigateDown, NavigateLeft, NavigateRight,

    Confirm,
    Back,

    OpenMenu, OpenSearch, OpenGuide, OpenPlayerControls, OpenContextMenu,
    OpenFavorites, OpenInfo,
    // The channel list / category panel.
    OpenChannels,
    /**
     * PlayPause toggles, while Play and Pause are separate actions.
     */
    PlayPause, Play, Pause, Stop, SeekForward, SeekBackward,
    NextChannel, PreviousChannel, LastChannel, PageUp, PageDown, JumpToStart, JumpToEnd,

    /** Backspace on a focused text field. */
    DeleteBackward,

    /** Dismiss the innermost overlay. */
    DismissOverlay,

    // The four color keys.
    ColorRed, ColorGreen, ColorYellow, ColorBlue,
}

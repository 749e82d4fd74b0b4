package app.belnotia.core.input

/**
 * Canonical keys independent of any platform keycode; see [Keymaps] for platform mappings.
 */
enum class LogicalKey {
    // Directional pad
    Up, Down, Left, Right, Ok,
    // Navigation / system
    Back, Menu, Info, Guide, Search,
    // Media
    PlayPause, Play, Pause, Stop, FastForward, Rewind, Next, Previous,
    // Channel
    ChannelUp, ChannelDown, LastChannel,
    // Colored / function
    Red, Green, Yellow, Blue,
    // Numeric
    Digit0, Digit1, Digit2, Digit3, Digit4, Digit5, Digit6, Digit7, Digit8, Digit9,
    // Keyboard control
    Escape, Tab, Home, End, PageUp, PageDown, Backspace,
    // Gamepad
    GamepadA, GamepadB, GamepadX, GamepadY, GamepadStart, GamepadSelect, GamepadL1, GamepadR1,
}

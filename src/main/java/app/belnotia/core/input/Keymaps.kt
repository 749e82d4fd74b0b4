/*
 * Keymaps turns raw platform key codes into LogicalKey values through one lookup table per
 * platform. A caller picks the table that matches the event source and looks the code up; an
 * unmapped code gives null. The same number means different things across tables: 8 is Digit1 in
 * the Android table but Backspace in the web baseline. So a code is only meaningful alongside its
 * own table. Android also sends three codes (23, 66, 160) to Ok, so several physical keys can act
 * the same way.
 */
package app.belnotia.core.input

/**
 * Maps raw platform key codes to [LogicalKey]s.
 */
object Keymaps {

    // Android `KeyEvent.KEYCODE_*` numeric values.
    val android: Map<Int, LogicalKey> = mapOf(
        19 to LogicalKey.Up, 20 to LogicalKey.Down, 21 to LogicalKey.Left, 22 to LogicalKey.Right,
        23 to LogicalKey.Ok, 66 to LogicalKey.Ok, 160 to LogicalKey.Ok, 109 to LogicalKey.GamepadSelect,
        4 to LogicalKey.Back, 111 to LogicalKey.Escape, 82 to LogicalKey.Menu,
        165 to LogicalKey.Info, 172 to LogicalKey.Guide, 84 to LogicalKey.Search,
        85 to LogicalKey.PlayPause, 126 to LogicalKey.Play, 127 to LogicalKey.Pause,
        86 to LogicalKey.Stop, 90 to LogicalKey.FastForward, 89 to LogicalKey.Rewind,
        87 to LogicalKey.Next, 88 to LogicalKey.Previous,
        166 to LogicalKey.ChannelUp, 167 to LogicalKey.ChannelDown, 229 to LogicalKey.LastChannel,
        183 to LogicalKey.Red, 184 to LogicalKey.Green, 185 to LogicalKey.Yellow, 186 to LogicalKey.Blue,
        7 to LogicalKey.Digit0, 8 to LogicalKey.Digit1, 9 to LogicalKey.Digit2, 10 to LogicalKey.Digit3, 11 to LogicalKey.Digit4,
        12 to LogicalKey.Digit5, 13 to LogicalKey.Digit6, 14 to LogicalKey.Digit7, 15 to LogicalKey.Digit8, 16 to LogicalKey.Digit9,
        61 to LogicalKey.Tab, 122 to LogicalKey.Home, 123 to LogicalKey.End,
        92 to LogicalKey.PageUp, 93 to LogicalKey.PageDown, 67 to LogicalKey.Backspace,
        96 to LogicalKey.GamepadA, 97 to LogicalKey.GamepadB, 99 to LogicalKey.GamepadX, 100 to LogicalKey.GamepadY,
        108 to LogicalKey.GamepadStart, 102 to LogicalKey.GamepadL1, 103 to LogicalKey.GamepadR1,
    )

    // Web / common `KeyboardEvent.which` / `keyCode` (shared baseline for WebOS and Tizen).
    private val webCommon: Map<Int, LogicalKey> = mapOf(
        38 to LogicalKey.Up, 40 to LogicalKey.Down, 37 to LogicalKey.Left, 39 to LogicalKey.Right,
        13 to LogicalKey.Ok, 27 to LogicalKey.Escape, 8 to LogicalKey.Backspace, 9 to LogicalKey.Tab,
        36 to LogicalKey.Home, 35 to LogicalKey.End, 33 to LogicalKey.PageUp, 34 to LogicalKey.PageDown,
        48 to LogicalKey.Digit0, 49 to LogicalKey.Digit1, 50 to LogicalKey.Digit2, 51 to LogicalKey.Digit3, 52 to LogicalKey.Digit4,
        53 to LogicalKey.Digit5, 54 to LogicalKey.Digit6, 55 to LogicalKey.Digit7, 56 to LogicalKey.Digit8, 57 to LogicalKey.Digit9,
        403 to LogicalKey.Red, 404 to LogicalKey.Green, 405 to LogicalKey.Yellow, 406 to LogicalKey.Blue,
        415 to LogicalKey.Play, 19 to LogicalKey.Pause, 413 to LogicalKey.Stop,
        417 to LogicalKey.FastForward, 412 to LogicalKey.Rewind,
    )

    /**
     * Map `+` builds a new map in which right-hand entries win on duplicate keys. Neither 461 nor
     * 457 is in webCommon, so the baseline stays whole and gains only Back and Info.
     */
    val webOs: Map<Int, LogicalKey> = webCommon + mapOf(461 to LogicalKey.Back, 457 to LogicalKey.Info)

    /**
     * Tizen adds Back, PlayPause, channel, Info, Guide and Menu codes to the shared baseline. None
     * of them clash with webCommon keys. 457 maps to Info here as it does for webOS.
     */
    val tizen: Map<Int, LogicalKey> = webCommon + mapOf(
        10009 to LogicalKey.Back, 10252 to LogicalKey.PlayPause,
        427 to LogicalKey.ChannelUp, 428 to LogicalKey.ChannelDown, 10190 to LogicalKey.LastChannel,
        457 to LogicalKey.Info, 458 to LogicalKey.Guide, 10135 to LogicalKey.Menu,
    )

    /**
     * This table is the baseline itself, so it has no codes for Back, Menu, Info, Guide or the
     * channel keys. Those logical keys never come out of this table.
     */
    val webKeyboard: Map<Int, LogicalKey> = webCommon
}

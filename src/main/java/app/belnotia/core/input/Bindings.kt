/*
 * Maps a logical key to a semantic action within an input context, using an immutable two-level
 * table. `actionFor` is a plain lookup. `with` returns a new `Bindings` with one entry changed.
 * The companion builds the default table out of shared maps joined with `+`. Because the
 * right-hand map wins for any duplicate key, each context's own entries override the shared
 * navigation or global keys they repeat.
 */
package app.belnotia.core.input

/**
 * The binding layer: a pure function over the input context. It carries no Android dependency and
 * no mutable state, so rebinding is simply building a new value.
 *
 * Each context binds only the actions that exist there. A key absent from the table is ignored.
 */
class Bindings(private val table: Map<InputContext, Map<LogicalKey, SemanticAction>>) {

    /**
     * Returns null both when the context has no table and when the key is unbound there, so
     * callers cannot tell these two cases apart.
     */
    fun actionFor(context: InputContext, key: LogicalKey): SemanticAction? = table[context]?.get(key)

    /** Produce a new value with one binding changed; the old value is untouched. */
    fun with(context: InputContext, key: LogicalKey, action: SemanticAction?): Bindings {
        // Copies the context's map, or starts from empty when the context has no entry, so the
        // shared inner maps are never mutated.
        val updated = (table[context] ?: emptyMap()).toMutableMap()
        // A null action removes the binding, and `actionFor` then returns null for that key.
        // Removing a key in an absent context still adds an empty map for that context.
        if (action == null) {
            updated.remove(key)
        } else {
            updated[key] = action
        }

        // Replaces that context's whole inner map in a new outer map. The other contexts keep
        // their existing maps.
        return Bindings(table + (context to updated))
    }

    /**
     * The order of `+` decides overrides. For example, Ok is Confirm in global, but the later
     * LivePlayerFullscreen map makes it OpenPlayerControls. TextEntry is built from scratch, so
     * Left, Right and the media keys are unbound there. Dialog starts from navigation rather than
     * global, so colour, search and transport keys are unbound in a dialog, and Menu dismisses it
     * instead of opening a menu.
     */
    companion object {
        // Shared directional, confirm and back keys.
        private val navigation = mapOf(
            LogicalKey.Up to SemanticAction.NavigateUp,
            LogicalKey.Down to SemanticAction.NavigateDown,
            LogicalKey.Left to SemanticAction.NavigateLeft,
            LogicalKey.Right to SemanticAction.NavigateRight,
            LogicalKey.Ok to SemanticAction.Confirm,
            LogicalKey.GamepadA to SemanticAction.Confirm,
            LogicalKey.GamepadSelect to SemanticAction.Confirm,
            LogicalKey.Back to SemanticAction.Back,
            LogicalKey.Escape to SemanticAction.Back,
            LogicalKey.GamepadB to SemanticAction.Back,
        )

        /**
         * Adds the menu, info, guide, search, transport, colour and last-channel keys to
         * navigation. None of these keys appear in navigation, so nothing is overridden here.
         */
        private val global = navigation + mapOf(
            LogicalKey.Menu to SemanticAction.OpenMenu,
            LogicalKey.GamepadStart to SemanticAction.OpenMenu,
            LogicalKey.Info to SemanticAction.OpenInfo,
            LogicalKey.Guide to SemanticAction.OpenGuide,
            LogicalKey.Search to SemanticAction.OpenSearch,
            LogicalKey.GamepadY to SemanticAction.OpenSearch,
            LogicalKey.GamepadX to SemanticAction.OpenContextMenu,
            LogicalKey.PlayPause to SemanticAction.PlayPause,
            LogicalKey.Play to SemanticAction.Play,
            LogicalKey.Pause to SemanticAction.Pause,
            LogicalKey.Stop to SemanticAction.Stop,
            LogicalKey.Red to SemanticAction.ColorRed,
            LogicalKey.Green to SemanticAction.ColorGreen,
            LogicalKey.Yellow to SemanticAction.ColorYellow,
            LogicalKey.Blue to SemanticAction.ColorBlue,
            LogicalKey.LastChannel to SemanticAction.LastChannel,
        )

        // Paging lands on the page keys, the channel rockers and the shoulders; Home/End jump.
        private val paging = mapOf(
            LogicalKey.PageUp to SemanticAction.PageUp,
            LogicalKey.PageDown to SemanticAction.PageDown,
            LogicalKey.ChannelUp to SemanticAction.PageUp,
            LogicalKey.ChannelDown to SemanticAction.PageDown,
            LogicalKey.GamepadL1 to SemanticAction.PageUp,
            LogicalKey.GamepadR1 to SemanticAction.PageDown,
            LogicalKey.Home to SemanticAction.JumpToStart,
            LogicalKey.End to SemanticAction.JumpToEnd,
        )

        /** The shipped wiring. */
        val defaults = Bindings(
            mapOf(
                InputContext.Browse to global + paging,

                // The guide adds seeking on top of browse paging.
                InputContext.Guide to (global + paging) + mapOf(
                    LogicalKey.FastForward to SemanticAction.SeekForward,
                    LogicalKey.Rewind to SemanticAction.SeekBackward,
                ),

                // Live TV: up/down and the paging keys change channel, OK opens the controls.
                InputContext.LivePlayerFullscreen to global + mapOf(
                    LogicalKey.Ok to SemanticAction.OpenPlayerControls,
                    LogicalKey.GamepadA to SemanticAction.OpenPlayerControls,
                    LogicalKey.Up to SemanticAction.NextChannel,
                    LogicalKey.Down to SemanticAction.PreviousChannel,
                    LogicalKey.Left to SemanticAction.OpenChannels,
                    LogicalKey.Right to SemanticAction.OpenPlayerControls,
                    LogicalKey.ChannelUp to SemanticAction.NextChannel,
                    LogicalKey.ChannelDown to SemanticAction.PreviousChannel,
                    LogicalKey.PageUp to SemanticAction.NextChannel,
                    LogicalKey.PageDown to SemanticAction.PreviousChannel,
                    LogicalKey.FastForward to SemanticAction.SeekForward,
                    LogicalKey.Rewind to SemanticAction.SeekBackward,
                    LogicalKey.Next to SemanticAction.NextChannel,
                    LogicalKey.Previous to SemanticAction.PreviousChannel,
                    LogicalKey.GamepadR1 to SemanticAction.NextChannel,
                    LogicalKey.GamepadL1 to SemanticAction.PreviousChannel,
                ),

                // VOD maps transport like a conventional player; up/down open the controls.
                InputContext.VodPlayerFullscreen to global + mapOf(
                    LogicalKey.Ok to SemanticAction.PlayPause,
                    LogicalKey.GamepadA to SemanticAction.PlayPause,
                    LogicalKey.Up to SemanticAction.OpenPlayerControls,
                    LogicalKey.Down to SemanticAction.OpenPlayerControls,
                    LogicalKey.Left to SemanticAction.SeekBackward,
                    LogicalKey.Right to SemanticAction.SeekForward,
                    LogicalKey.FastForward to SemanticAction.SeekForward,
                    LogicalKey.Rewind to SemanticAction.SeekBackward,
                ),

                // The overlay keeps global navigation and adds seeking and channel changes.
                InputContext.PlayerOverlay to global + mapOf(
                    LogicalKey.FastForward to SemanticAction.SeekForward,
                    LogicalKey.Rewind to SemanticAction.SeekBackward,
                    LogicalKey.ChannelUp to SemanticAction.NextChannel,
                    LogicalKey.ChannelDown to SemanticAction.PreviousChannel,
                ),

                // Text fields keep only vertical navigation, back and confirm.
                InputContext.TextEntry to mapOf(
                    LogicalKey.Up to SemanticAction.NavigateUp,
                    LogicalKey.Down to SemanticAction.NavigateDown,
                    LogicalKey.Back to SemanticAction.Back,
                    LogicalKey.Escape to SemanticAction.Back,
                    LogicalKey.GamepadB to SemanticAction.Back,
                    LogicalKey.Ok to SemanticAction.Confirm,
                    LogicalKey.GamepadA to SemanticAction.Confirm,
                ),

                // A modal owns input; the menu/start keys dismiss it.
                InputContext.Dialog to navigation + mapOf(
                    LogicalKey.Menu to SemanticAction.DismissOverlay,
                    LogicalKey.GamepadStart to SemanticAction.DismissOverlay,
                ),
            ),
        )
    }
}

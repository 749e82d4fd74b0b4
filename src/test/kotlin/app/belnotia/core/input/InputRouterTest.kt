package app.belnotia.core.input

import app.belnotia.core.input.InputOutcome.Action
import app.belnotia.core.input.InputOutcome.ChannelNumber
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue

class InputRouterTest {
    private fun down(k: LogicalKey, t: Long, repeat: Int = 0) = RawInput.Key(k, KeyPhase.Down, repeat, t)
    private fun up(k: LogicalKey, t: Long) = RawInput.Key(k, KeyPhase.Up, 0, t)

    @Test
    fun platformCodesRouteToActionsWithSpacedRepeats() {
        val r = InputRouter()
        val key = Keymaps.android.getValue(20)
        assertEquals(LogicalKey.Down, key)
        assertEquals(LogicalKey.Back, Keymaps.webOs[461])
        assertEquals(LogicalKey.Backspace, Keymaps.webKeyboard[8])
        assertEquals(LogicalKey.ChannelUp, Keymaps.tizen[427])
        assertEquals(listOf(Action(SemanticAction.NavigateDown, false)), r.route(down(key, 0)).outcomes)
        assertSame(RouteResult.Swallowed, r.route(down(key, 30, repeat = 1)))
        assertEquals(listOf(Action(SemanticAction.NavigateDown, true)), r.route(down(key, 60, repeat = 1)).outcomes)
        assertTrue(r.route(up(key, 70)).consumed)
        // A key bound to nothing in the context, and Back at the root, go on to the system.
        r.context = InputContext.TextEntry
        assertSame(RouteResult.NotConsumed, r.route(down(LogicalKey.Left, 200)))
        r.context = InputContext.Browse
        r.atRoot = true
        assertSame(RouteResult.NotConsumed, r.route(down(LogicalKey.Back, 300)))
    }

    @Test
    fun confirmShortLongAndHeld() {
        val r = InputRouter()
        assertSame(RouteResult.Swallowed, r.route(down(LogicalKey.Ok, 0)))
        assertEquals(listOf(Action(SemanticAction.Confirm, false)), r.route(up(LogicalKey.Ok, 200)).outcomes)
        r.route(down(LogicalKey.Ok, 1_000))
        assertEquals(listOf(Action(SemanticAction.OpenContextMenu, false)), r.route(up(LogicalKey.Ok, 1_600)).outcomes)
        r.route(down(LogicalKey.Ok, 2_000))
        assertEquals(listOf(Action(SemanticAction.OpenContextMenu, false)), r.tick(2_550))
        assertSame(RouteResult.Swallowed, r.route(up(LogicalKey.Ok, 3_000)))
        // Where Confirm has no hold, OK acts on the press.
        r.context = InputContext.LivePlayerFullscreen
        assertEquals(listOf(Action(SemanticAction.OpenPlayerControls, false)), r.route(down(LogicalKey.Ok, 4_000)).outcomes)
    }

    @Test
    fun channelDigitsCommitByOkTimeoutOrLength() {
        val r = InputRouter(config = RouterConfig(maxChannelDigits = 3))
        r.context = InputContext.LivePlayerFullscreen
        assertEquals(listOf(ChannelNumber("1", false)), r.route(down(LogicalKey.Digit1, 0)).outcomes)
        assertEquals(listOf(ChannelNumber("12", false)), r.route(down(LogicalKey.Digit2, 100)).outcomes)
        assertEquals(listOf(ChannelNumber("12", true)), r.route(down(LogicalKey.Ok, 200)).outcomes)
        r.route(down(LogicalKey.Digit4, 1_000))
        assertEquals(emptyList<InputOutcome>(), r.tick(2_499))
        assertEquals(listOf(ChannelNumber("4", true)), r.tick(2_500))
        r.route(down(LogicalKey.Digit7, 3_000)); r.route(down(LogicalKey.Digit8, 3_100))
        assertEquals(listOf(ChannelNumber("789", true)), r.route(down(LogicalKey.Digit9, 3_200)).outcomes)
        // A context change drops a half-typed number; VOD takes no digits at all.
        r.route(down(LogicalKey.Digit5, 4_000))
        r.context = InputContext.VodPlayerFullscreen
        assertEquals(emptyList<InputOutcome>(), r.tick(9_000))
        assertSame(RouteResult.NotConsumed, r.route(down(LogicalKey.Digit6, 9_100)))
    }

    @Test
    fun modalityPointerAndFocusRestore() {
        val r = InputRouter()
        assertSame(RouteResult.Swallowed, r.route(RawInput.PointerMove(0f, 0f, 0)))
        assertSame(RouteResult.Swallowed, r.route(RawInput.PointerMove(3f, 3f, 10))) // jitter
        assertEquals(
            listOf(InputOutcome.ModalityChanged(Modality.Directional, Modality.Pointer)),
            r.route(RawInput.PointerMove(10f, 0f, 20)).outcomes,
        )
        r.onFocus("row-1"); r.onHover("card-7")
        // OK right after a click is the same press.
        r.route(RawInput.PointerActivate("card-7", 100))
        assertSame(RouteResult.Swallowed, r.route(down(LogicalKey.Ok, 120)))
        r.route(up(LogicalKey.Ok, 130))
        assertEquals(
            listOf(InputOutcome.ModalityChanged(Modality.Pointer, Modality.Directional), InputOutcome.RestoreFocus("card-7")),
            r.route(down(LogicalKey.Right, 500)).outcomes,
        )
        assertSame(RouteResult.Swallowed, r.route(up(LogicalKey.Right, 550)))
        // Back from touch switches and acts in one go.
        r.route(RawInput.TouchStart(600))
        assertEquals(
            listOf(InputOutcome.ModalityChanged(Modality.Touch, Modality.Directional), Action(SemanticAction.Back, false)),
            r.route(down(LogicalKey.Back, 700)).outcomes,
        )
        // Wheel fractions add up; a change of direction drops them.
        assertSame(RouteResult.Swallowed, r.route(RawInput.Wheel(70f, 800)))
        assertEquals(listOf(InputOutcome.Scroll(1)), r.route(RawInput.Wheel(70f, 810)).outcomes)
        assertSame(RouteResult.Swallowed, r.route(RawInput.Wheel(-70f, 820)))
        assertEquals(listOf(InputOutcome.Scroll(-1)), r.route(RawInput.Wheel(-40f, 830)).outcomes)
    }

    @Test
    fun duplicatesStaleKeysAndRebinding() {
        val r = InputRouter()
        // Two keys with one action within the window: the second is a duplicate.
        r.route(down(LogicalKey.ChannelUp, 0))
        assertSame(RouteResult.Swallowed, r.route(down(LogicalKey.PageUp, 20)))
        assertSame(RouteResult.Swallowed, r.route(up(LogicalKey.PageUp, 30)))
        // A key held across a context change is ignored until released.
        r.route(down(LogicalKey.Left, 1_000))
        r.context = InputContext.Guide
        assertSame(RouteResult.Swallowed, r.route(down(LogicalKey.Left, 1_100, repeat = 1)))
        assertSame(RouteResult.Swallowed, r.route(up(LogicalKey.Left, 1_200)))
        val b = Bindings.defaults.with(InputContext.Guide, LogicalKey.Red, SemanticAction.OpenFavorites)
            .with(InputContext.Guide, LogicalKey.Blue, null)
        assertEquals(SemanticAction.ColorRed, Bindings.defaults.actionFor(InputContext.Guide, LogicalKey.Red))
        assertNull(b.actionFor(InputContext.Guide, LogicalKey.Blue))
        r.setBindings(b)
        assertEquals(listOf(Action(SemanticAction.OpenFavorites, false)), r.route(down(LogicalKey.Red, 2_000)).outcomes)
        assertSame(RouteResult.NotConsumed, r.route(down(LogicalKey.Blue, 2_100)))
    }
}

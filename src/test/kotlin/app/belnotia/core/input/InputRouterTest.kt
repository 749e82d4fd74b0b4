/*
 * Drives InputRouter with timed raw inputs and checks the outcomes it emits in each context. Key
 * repeats are spaced, and OK tells short, long and held presses apart. Digits build channel
 * numbers that commit on OK, on a timeout or at a length limit. Pointer, touch and key input
 * switch modality, and duplicate or stale keys are swallowed. Each input carries its own time, and
 * tick advances time with no input.
 */
package app.belnotia.core.input

import app.belnotia.core.input.InputOutcome.Action
import app.belnotia.core.input.InputOutcome.ChannelNumber
import app.belnotia.core.input.LogicalKey.*
import app.belnotia.core.input.RouteResult.Companion.NotConsumed
import app.belnotia.core.input.RouteResult.Companion.Swallowed
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class InputRouterTest {
    private fun InputRouter.down(k: LogicalKey, t: Long, repeat: Int = 0) = route(RawInput.Key(k, KeyPhase.Down, repeat, t))
    private fun InputRouter.up(k: LogicalKey, t: Long) = route(RawInput.Key(k, KeyPhase.Up, 0, t))
    // Wraps a single action in the one-element list most routes return.
    private fun act(a: SemanticAction, repeat: Boolean = false) = listOf(Action(a, repeat))

    @Test
    fun platformCodesRouteToActionsWithSpacedRepeats() {
        val r = InputRouter()
        assertEquals(LogicalKey.Back, Keymaps.webOs[461])
        val key = Keymaps.android.getValue(20)
        assertEquals(act(SemanticAction.NavigateDown), r.down(key, 0).outcomes)
        // A repeat 30 after the press is too soon and is swallowed. One at 60 passes, marked as a
        // repeat.
        assertSame(Swallowed, r.down(key, 30, repeat = 1))
        assertEquals(act(SemanticAction.NavigateDown, true), r.down(key, 60, repeat = 1).outcomes)
        assertTrue(r.up(key, 70).consumed)
        r.context = InputContext.TextEntry
        // In text entry the arrow keys are not consumed.
        assertSame(NotConsumed, r.down(Left, 200))
        r.context = InputContext.Browse
        r.atRoot = true
        assertSame(NotConsumed, r.down(LogicalKey.Back, 300))
    }

    @Test
    fun confirmShortLongAndHeld() {
        val r = InputRouter()
        // OK acts on release. Released after 200 it confirms, and released after 600 it opens the
        // context menu.
        assertSame(Swallowed, r.down(Ok, 0))
        assertEquals(act(SemanticAction.Confirm), r.up(Ok, 200).outcomes)
        r.down(Ok, 1_000)
        assertEquals(act(SemanticAction.OpenContextMenu), r.up(Ok, 1_600).outcomes)
        r.down(Ok, 2_000)
        // Held with no release, tick opens the menu 550 after the press. The later release is
        // swallowed so it does not also act.
        assertEquals(act(SemanticAction.OpenContextMenu), r.tick(2_550))
        assertSame(Swallowed, r.up(Ok, 3_000))
        r.context = InputContext.LivePlayerFullscreen // no hold here: OK acts on the press
        assertEquals(act(SemanticAction.OpenPlayerControls), r.down(Ok, 4_000).outcomes)
    }

    @Test
    fun channelDigitsCommitByOkTimeoutOrLength() {
        val r = InputRouter(config = RouterConfig(maxChannelDigits = 3))
        r.context = InputContext.LivePlayerFullscreen
        assertEquals(listOf(ChannelNumber("1", false)), r.down(Digit1, 0).outcomes)
        assertEquals(listOf(ChannelNumber("12", false)), r.down(Digit2, 100).outcomes)
        // OK commits the digits typed so far.
        assertEquals(listOf(ChannelNumber("12", true)), r.down(Ok, 200).outcomes)
        r.down(Digit4, 1_000)
        assertEquals(emptyList<InputOutcome>(), r.tick(2_499))
        // With no further digit, tick commits 1,500 after the last one: nothing at 2,499, and the
        // number at 2,500.
        assertEquals(listOf(ChannelNumber("4", true)), r.tick(2_500))
        r.down(Digit7, 3_000); r.down(Digit8, 3_100)
        // The third digit reaches maxChannelDigits and commits at once.
        assertEquals(listOf(ChannelNumber("789", true)), r.down(Digit9, 3_200).outcomes)
        // A context change drops a half-typed number; VOD takes no digits at all.
        r.down(Digit5, 4_000)
        r.context = InputContext.VodPlayerFullscreen
        assertEquals(emptyList<InputOutcome>(), r.tick(9_000))
        assertSame(NotConsumed, r.down(Digit6, 9_100))
    }

    @Test
    fun modalityPointerAndFocusRestore() {
        val r = InputRouter()
        // The first move is swallowed, and moving 10 then switches from directional to pointer.
        assertSame(Swallowed, r.route(RawInput.PointerMove(0f, 0f, 0)))
        assertEquals(listOf(InputOutcome.ModalityChanged(Modality.Directional, Modality.Pointer)),
            r.route(RawInput.PointerMove(10f, 0f, 20)).outcomes)
        r.onFocus("row-1"); r.onHover("card-7")
        r.route(RawInput.PointerActivate("card-7", 100))
        assertSame(Swallowed, r.down(Ok, 120)) // the same press as the click
        r.up(Ok, 130)
        assertEquals(listOf(InputOutcome.ModalityChanged(Modality.Pointer, Modality.Directional), InputOutcome.RestoreFocus("card-7")),
            r.down(Right, 500).outcomes)
        assertSame(Swallowed, r.up(Right, 550))
        r.route(RawInput.TouchStart(600)) // Back from touch switches and acts in one go
        assertEquals(listOf(InputOutcome.ModalityChanged(Modality.Touch, Modality.Directional), Action(SemanticAction.Back, false)),
            r.down(LogicalKey.Back, 700).outcomes)
        assertSame(Swallowed, r.route(RawInput.Wheel(70f, 800)))
        // The first wheel event is swallowed, and the next one scrolls by one step.
        assertEquals(listOf(InputOutcome.Scroll(1)), r.route(RawInput.Wheel(70f, 810)).outcomes)
    }

    @Test
    fun duplicatesStaleKeysAndRebinding() {
        val r = InputRouter()
        r.down(ChannelUp, 0)
        // PageUp 20 after ChannelUp produces the same action and is dropped as a duplicate, along
        // with its release.
        assertSame(Swallowed, r.down(PageUp, 20)) // the same action from another key
        assertSame(Swallowed, r.up(PageUp, 30))
        r.down(Left, 1_000)
        r.context = InputContext.Guide // a key held across the change is ignored until released
        assertSame(Swallowed, r.down(Left, 1_100, repeat = 1))
        assertSame(Swallowed, r.up(Left, 1_200))
        // Bindings can be replaced per context. Mapping Blue to null unbinds it, so it is no
        // longer consumed.
        r.setBindings(Bindings.defaults.with(InputContext.Guide, Red, SemanticAction.OpenFavorites).with(InputContext.Guide, Blue, null))
        assertEquals(act(SemanticAction.OpenFavorites), r.down(Red, 2_000).outcomes)
        assertSame(NotConsumed, r.down(Blue, 2_100))
    }
}

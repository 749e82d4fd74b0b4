/*
 * Turns each translated RawInput into a RouteResult, which is a list of outcomes plus a consumed
 * flag, while keeping per-key, gesture and pointer state between calls. Key presses go through
 * keyDown and then keyDownInDirectional, and releases go through keyUp. The pressedAt,
 * consumedDown and staleKeys sets tie each Down to its later Up. Pointer, cursor, touch and wheel
 * events change the modality or scroll, and the private switchTo emits a ModalityChanged outcome
 * only on a real change. Because long-press and channel-number timeouts are driven by time, the
 * caller must call tick with the current time for them to fire when no further key events arrive.
 */
package app.belnotia.core.input

/**
 * The single, pure input state machine of the reactive input layer.
 *
 * This is the ONLY place where modality (pointer/touch/directional), the
 * active [InputContext], navigation repeat, Confirm/long-press, channel digits
 * and cross-key duplicate rejection are decided. Everything that reaches it
 * has already been translated into [RawInput].
 *
 *  - One routing path for D-pad, hardware keys and remote controls alike.
 *  - While the modality is not Directional, the first directional intent
 *    switches back to Directional. If
 *    [RouterConfig.firstDirectionalKeyRestoresFocus] is on, a D-pad/arrow or
 *    OK-like key only restores focus and is swallowed; other directional keys
 *    (Back/Escape/Tab/B) switch modality and then act.
 *  - Duplicate detection compares the actions of different logical keys
 *    pressed within the duplicate window.
 *  - Wheel remainders never lose fractional units between events.
 */
class InputRouter(
    bindings: Bindings = Bindings.defaults,
    private val config: RouterConfig = RouterConfig(),
) {
    // Not thread-safe: events are expected to arrive sequentially.
    private var bindings: Bindings = bindings

    /**
     * Starts Directional and only ever changes through switchTo, which also clears the pointer
     * anchor when leaving Pointer.
     */
    var modality: Modality = Modality.Directional
        private set

    /**
     * The context decides which bindings apply. A change cancels every
     * in-flight gesture window (see [cancelGestures]).
     */
    var context: InputContext = InputContext.Browse
        set(value) {
            // Without this guard, reassigning the same context would still mark every held key
            // stale and drop a half-typed channel number.
            if (value == field) return
            field = value
            cancelGestures()
        }

    /**
     * Whether the active scope is the root of the route stack. A Back action
     * at the root is not consumed.
     */
    var atRoot: Boolean = false

    /** Last target the pointer hovered; preferred when restoring focus. */
    private var lastHoveredId: String? = null

    /** Last keyboard/D-pad focus reported via [onFocus]. */
    private var lastFocusedId: String? = null

    /** Time each key was pressed down. */
    private val pressedAt: HashMap<LogicalKey, Long> = HashMap()

    /** Last emission time per key, used to space out repeats. */
    private val lastEmittedAt: HashMap<LogicalKey, Long> = HashMap()

    /** Keys whose Down was consumed: their Up is swallowed too. */
    private val consumedDown: HashSet<LogicalKey> = HashSet()

    /**
     * Keys that were held when the context changed: their further Downs and
     * their Up are swallowed.
     */
    private val staleKeys: HashSet<LogicalKey> = HashSet()

    /** Confirm long-press tracking. */
    private var okPressedAt: Long? = null
    /**
     * Only the key recorded in okArmedBy resolves the Confirm press on its Up or in forgetKey, so
     * a different OK-like key cannot end another key's long press. okLongPressFired keeps tick and
     * keyUp from both emitting OpenContextMenu.
     */
    private var okArmedBy: LogicalKey? = null
    private var okLongPressFired: Boolean = false

    /** Pointer intent tracking. */
    private var pointerAnchorX: Float = Float.NaN
    /**
     * NaN means no anchor yet. pointerMove tests only the X coordinate, so both coordinates are
     * always set or cleared together.
     */
    private var pointerAnchorY: Float = Float.NaN

    /**
     * Time of the last pointer activation; an OK-like key right after it is
     * swallowed. Starts at half of Long.MIN_VALUE so the subtraction cannot
     * overflow.
     */
    private var lastPointerActivateAt: Long = Long.MIN_VALUE / 2

    /** Wheel notches land as tiny deltas: without this remainder they vanish. */
    private var wheelRemainder: Float = 0f

    /** Channel number being typed on the remote. */
    private val channelDigits = StringBuilder()
    /**
     * The timestamp of the newest typed digit. tick compares it with channelNumberTimeoutMs, so
     * every new digit restarts the timeout.
     */
    private var lastDigitAt: Long = 0

    /**
     * Swapping bindings keeps all key tracking and gesture state. Held keys get their actions
     * looked up with the new bindings on their next repeat, and cross-key duplicate checks also
     * use the new bindings.
     */
    fun setBindings(newBindings: Bindings) {
        bindings = newBindings
    }

    /**
     * Records a pointer hover. [targetId] is the hovered target's id, `null`
     * outside any target.
     */
    fun onHover(targetId: String?) {
        // Setting this to null makes a later focus restore fall back to lastFocusedId.
        lastHoveredId = targetId
    }

    /**
     * Resets transient state: pressed keys, OK arming, channel digits, wheel
     * remainder and the pointer anchor. Does NOT touch [modality] or [context].
     */
    fun reset() {
        // Clears per-key and gesture state only. lastPointerActivateAt, the hovered and focused
        // ids, atRoot and the bindings all survive.
        pressedAt.clear()
        lastEmittedAt.clear()
        consumedDown.clear()
        staleKeys.clear()
        okPressedAt = null
        okArmedBy = null
        okLongPressFired = false
        channelDigits.setLength(0)
        wheelRemainder = 0f
        pointerAnchorX = Float.NaN
        pointerAnchorY = Float.NaN
    }

    /**
     * Cancels every gesture window in flight — channel digits (discarded),
     * OK arming and repeat spacing. Called whenever [context] changes.
     */
    private fun cancelGestures() {
        okPressedAt = null
        okArmedBy = null
        okLongPressFired = false
        channelDigits.setLength(0)
        // Unlike reset, this keeps pressedAt, the wheel remainder and the pointer anchor. The held
        // keys stay in pressedAt so the next line can mark them stale.
        lastEmittedAt.clear()
        // Keys still held belong to the old context: they are ignored until
        // released.
        staleKeys.addAll(pressedAt.keys)
    }

    /**
     * Drops EVERYTHING this key tracked: its Down time, consumed and stale
     * marks, repeat spacing and any OK arming it owns.
     */
    private fun forgetKey(key: LogicalKey) {
        // Called when a fresh Down arrives for a key whose earlier press was never released within
        // the duplicate window, so the new press starts clean.
        pressedAt.remove(key)
        lastEmittedAt.remove(key)
        consumedDown.remove(key)
        staleKeys.remove(key)
        // A Confirm press armed by this key is cancelled without emitting anything.
        if (okArmedBy == key) {
            okPressedAt = null
            okArmedBy = null
            okLongPressFired = false
        }
    }

    /** Syncs the keyboard/D-pad focus (see [lastFocusedId]). */
    fun onFocus(targetId: String?) {
        // Used only as the fallback target when no hovered id is recorded at the moment focus is
        // restored.
        lastFocusedId = targetId
    }

    /**
     * Routes one input event. The result carries the outcomes and whether the
     * event was consumed.
     */
    fun route(input: RawInput): RouteResult = when (input) {
        is RawInput.Key ->
            when (input.phase) {
                // Down events may mark the key consumed, which decides whether its later Up is
                // swallowed.
                KeyPhase.Down -> keyDown(input)
                // Up events resolve a pending Confirm press and release all tracking for the key.
                KeyPhase.Up -> keyUp(input)
            }

        is RawInput.PointerMove -> pointerMove(input)
        is RawInput.PointerActivate -> {
            // This is recorded before switching, so an OK-like key Down within duplicateWindowMs
            // of a pointer activation is swallowed rather than activating a second time.
            lastPointerActivateAt = input.timestampMs
            // This is null when already in Pointer, and listOfNotNull then leaves only the
            // Activate outcome.
            val changed = switchTo(Modality.Pointer)
            RouteResult(
                outcomes = listOfNotNull(changed, InputOutcome.Activate(input.targetId)),
                consumed = true,
            )
        }

        // A shown cursor switches to Pointer; hiding it changes nothing.
        is RawInput.CursorVisibility -> {
            // Hiding the cursor leaves the modality unchanged. A later directional key is what
            // switches back.
            if (input.visible) {
                RouteResult(listOfNotNull(switchTo(Modality.Pointer)), consumed = true)
            } else {
                RouteResult.Swallowed
            }
        }

        is RawInput.Wheel -> wheel(input)
        is RawInput.TouchStart -> RouteResult(listOfNotNull(switchTo(Modality.Touch)), consumed = false)
        is RawInput.Text -> RouteResult.of(InputOutcome.Text(input.text))
    }

    /**
     * Advances time-driven input windows: fires a due long-press and commits
     * channel digits whose timeout elapsed. Returns the outcomes that became due.
     */
    fun tick(nowMs: Long): List<InputOutcome> {
        // Both checks can fire in one tick, and the long-press outcome is then listed before the
        // committed channel number.
        val out = mutableListOf<InputOutcome>()
        okPressedAt?.let { at ->
            if (!okLongPressFired && nowMs - at >= config.longPressMs) {
                // Setting this stops later ticks and the eventual Up from emitting a second
                // OpenContextMenu or a Confirm.
                okLongPressFired = true
                out += InputOutcome.Action(SemanticAction.OpenContextMenu, isRepeat = false)
            }
        }
        // With a 2000 ms timeout and the last digit at 1000, a tick at 2999 does nothing and a
        // tick at 3000 commits the typed number.
        if (channelDigits.isNotEmpty() && nowMs - lastDigitAt >= config.channelNumberTimeoutMs) {
            out += commitDigits()
        }
        return out
    }

    // --- keyboard/keycode --------------------------------------------------

    private fun keyDown(e: RawInput.Key): RouteResult {
        val key = e.key
        var held = pressedAt[key]
        // A fresh Down of a key already tracked: within the duplicate window it
        // is swallowed, beyond it the old press is forgotten.
        if (e.repeatCount == 0 && held != null) {
            // With a 100 ms window and a press tracked since 1000, a fresh Down at 1050 is
            // swallowed, while one at 1500 drops the old press and proceeds as a new press.
            if (e.timestampMs - held <= config.duplicateWindowMs) return RouteResult.Swallowed
            forgetKey(key)
            held = null
        }
        // A key held across a context change stays ignored until released.
        if (key in staleKeys) return RouteResult.Swallowed

        val now = e.timestampMs
        // The press counts as a repeat if the platform reports an autorepeat or the key is still
        // being tracked as held.
        val isRepeat = e.repeatCount > 0 || held != null
        // Only the first Down stores its time, so pressedAt keeps the original press time that
        // isCrossKeyDuplicate measures against.
        if (held == null) pressedAt[key] = now

        // Cross-key duplicate rejection ONLY for first presses.
        if (!isRepeat && isCrossKeyDuplicate(key, now)) {
            // Consumed: its Up must not reach the system.
            consumedDown.add(key)
            // The key stays in pressedAt, so its own repeats are routed normally as repeats until
            // it is released.
            return RouteResult.Swallowed
        }
        // First directional intent while the modality is NOT Directional.
        // An OK-like key right after a pointer activation is swallowed without
        // changing modality.
        if (!isRepeat && modality != Modality.Directional && isDirectionalIntent(key)) {
            // The swallow applies only when coming from Pointer. An OK-like key after a touch
            // still switches modality normally.
            if (isOkLike(key) && modality == Modality.Pointer &&
                e.timestampMs - lastPointerActivateAt <= config.duplicateWindowMs
            ) {
                consumedDown.add(key)
                return RouteResult.Swallowed
            }
            // The modality was just checked to differ from Directional, so this is never null,
            // which makes the !! below hold.
            val change = switchTo(Modality.Directional)
            if (config.firstDirectionalKeyRestoresFocus && isNavigationOrOk(key)) {
                // The key only restores focus; its Up is swallowed too.
                consumedDown.add(key)
                // The last hover wins over the keyboard focus.
                val hovered = lastHoveredId ?: lastFocusedId
                // This returns without running bindings, so the key's action is not performed. Its
                // repeats are routed normally because the key stays in pressedAt.
                return RouteResult.of(change!!, InputOutcome.RestoreFocus(hovered))
            }
            // Any other directional key switches modality and then acts.
            val rest = keyDownInDirectional(e, isRepeat)
            // When the action was consumed, its Up is swallowed too.
            if (rest.consumed) consumedDown.add(key)
            return RouteResult(listOf(change!!) + rest.outcomes, consumed = rest.consumed)
        }
        // This is the normal path, reached when the modality is already Directional, the key is a
        // repeat, or the key shows no directional intent.
        val result = keyDownInDirectional(e, isRepeat)
        if (result.consumed) consumedDown.add(key)
        return result
    }

    private fun keyDownInDirectional(e: RawInput.Key, isRepeat: Boolean): RouteResult {
        val key = e.key
        // Channel numbers: digits are only taken in contexts that accept them;
        // elsewhere they are left unconsumed.
        val digit = digit(key)
        // Digits are checked before bindings, so in contexts that accept channel digits, a binding
        // for a digit key is never reached.
        if (digit != null) {
            // In other contexts the digit is returned unconsumed even if a binding exists for it.
            if (!acceptsChannelDigits(context)) return RouteResult.NotConsumed
            // Digit repeats are swallowed: each digit is a separate press.
            if (isRepeat) return RouteResult.Swallowed
            channelDigits.append(digit)
            lastDigitAt = e.timestampMs
            // With a maximum of 3 digits, pressing 1, 2 and 3 emits uncommitted "1" and "12", then
            // commits "123" and clears the buffer.
            return if (channelDigits.length >= config.maxChannelDigits) {
                RouteResult.of(commitDigits())
            } else {
                RouteResult.of(InputOutcome.ChannelNumber(channelDigits.toString(), committed = false))
            }
        }

        // OK commits a pending number; its repeats are swallowed.
        if (isOkLike(key) && channelDigits.isNotEmpty() && acceptsChannelDigits(context)) {
            // Only a first press commits, and only where digits are accepted. Elsewhere OK falls
            // through to its binding.
            return if (isRepeat) RouteResult.Swallowed else RouteResult.of(commitDigits())
        }

        // Keys with no action in the active context are left to the system.
        val action = bindings.actionFor(context, key) ?: return RouteResult.NotConsumed

        // Back at the root of the route stack is not consumed.
        if (action == SemanticAction.Back && atRoot) return RouteResult.NotConsumed

        // Confirm is the ONLY action with DOWN→UP→hold semantics.
        if (action == SemanticAction.Confirm && supportsLongPress(context)) {
            if (!isRepeat) {
                okPressedAt = e.timestampMs
                okArmedBy = key
                okLongPressFired = false
                // The Down emits nothing. The outcome comes later from keyUp, which gives a short
                // or long result, or from tick, which fires a long press while the key is held.
                // Each repeat passes its timestamp to tick, which can emit the long press.
                return RouteResult.Swallowed
            }
            // Repeats of a held Confirm drive the long-press timer.
            return RouteResult(tick(e.timestampMs), consumed = true)
        }

        // Navigation repeat: emit, but with a minimum spacing.
        if (isRepeat) {
            // Non-repeatable actions fire once per press, and their repeats are swallowed.
            if (action !in REPEATABLE) return RouteResult.Swallowed
            val last = lastEmittedAt[key]
            // With an 80 ms interval and the last emission at 1000, a repeat at 1050 is swallowed,
            // while one at 1090 emits and becomes the new reference.
            if (last != null && e.timestampMs - last < config.repeatIntervalMs) {
                return RouteResult.Swallowed
            }
        }
        // First presses also stamp this, so the first repeat is spaced from the original press.
        lastEmittedAt[key] = e.timestampMs
        return RouteResult.of(InputOutcome.Action(action, isRepeat = isRepeat))
    }

    /**
     * True if this key maps to the same action as a different key pressed
     * within the duplicate window.
     */
    private fun isCrossKeyDuplicate(key: LogicalKey, now: Long): Boolean {
        // A key with no action in the context can never be a duplicate.
        val action = bindings.actionFor(context, key) ?: return false
        // The scan includes keys still held from long ago, but the time check limits matches to
        // presses within the window.
        return pressedAt.any { (other, t) ->
            other != key && now - t <= config.duplicateWindowMs &&
                bindings.actionFor(context, other) == action
        }
    }

    private fun keyUp(e: RawInput.Key): RouteResult {
        val key = e.key
        pressedAt.remove(key)
        lastEmittedAt.remove(key)
        // remove returns whether the Down had been consumed, and the key's tracking is cleared
        // before any branch returns.
        val wasConsumed = consumedDown.remove(key)
        // A key held across a context change is released silently.
        if (staleKeys.remove(key)) return RouteResult.Swallowed
        val okAt = okPressedAt
        if (okAt != null && okArmedBy == key) {
            okPressedAt = null
            okArmedBy = null
            val longFired = okLongPressFired
            okLongPressFired = false
            return when {
                // The long press already fired while held.
                longFired -> RouteResult.Swallowed
                // With a 500 ms long press and the Down at 1000 and no ticks in between, an Up at
                // 1600 emits OpenContextMenu and an Up at 1300 emits Confirm.
                e.timestampMs - okAt >= config.longPressMs ->
                    RouteResult.of(InputOutcome.Action(SemanticAction.OpenContextMenu, isRepeat = false))
                else -> RouteResult.of(InputOutcome.Action(SemanticAction.Confirm, isRepeat = false))
            }
        }
        // An unconsumed Down leaves its Up to the system as well, so the pair stays consistent.
        return if (wasConsumed) RouteResult.Swallowed else RouteResult.NotConsumed
    }

    // --- pointer -----------------------------------------------------------

    private fun pointerMove(e: RawInput.PointerMove): RouteResult {
        // The cursor already drives: move the anchor and DO NOT touch the
        // modality.
        if (modality == Modality.Pointer) {
            // Tracking the anchor keeps it current, although switchTo clears it on leaving Pointer
            // anyway.
            pointerAnchorX = e.x
            pointerAnchorY = e.y
            return RouteResult.Swallowed
        }
        // The FIRST position only sets the anchor; movement only counts once it
        // exceeds RouterConfig.pointerIntentThresholdPx, so small jitter does
        // not switch the modality.
        if (pointerAnchorX.isNaN()) {
            // After any switch away from Pointer, the first move lands here because switchTo reset
            // the anchor.
            pointerAnchorX = e.x; pointerAnchorY = e.y
            return RouteResult.Swallowed
        }
        val dx = e.x - pointerAnchorX
        val dy = e.y - pointerAnchorY
        val threshold = config.pointerIntentThresholdPx
        // The squared distances are compared. With a threshold of 10, a move of dx 6 and dy 8
        // gives 100, which is not below 100, so the modality switches.
        if (dx * dx + dy * dy < threshold * threshold) {
            return RouteResult.Swallowed
        }
        // Moving the anchor to the new point means a later switch away from Pointer must again
        // start from a fresh anchor.
        pointerAnchorX = e.x; pointerAnchorY = e.y
        return RouteResult(listOfNotNull(switchTo(Modality.Pointer)), consumed = true)
    }

    private fun wheel(e: RawInput.Wheel): RouteResult {
        // With 120 units per step, a delta of 30 yields 0.25. Four such events then accumulate to
        // one step.
        var units = e.deltaY / config.wheelUnitsPerStep
        // A change of direction drops the leftover of the previous direction.
        if (wheelRemainder != 0f && units > 0 != wheelRemainder > 0) wheelRemainder = 0f
        // Because the remainder is carried, 0.7 plus 0.7 gives one step and leaves 0.4 rather than
        // losing the fractions.
        units += wheelRemainder
        // toInt truncates toward zero, so -1.5 gives -1 and leaves -0.5 for the next event.
        val steps = units.toInt()
        if (steps == 0) {
            wheelRemainder = units
            return RouteResult.Swallowed
        }
        // The remainder stays strictly between -1 and 1, with the same sign as the scroll
        // direction.
        wheelRemainder = units - steps
        // The wheel does not change modality.
        return RouteResult.of(InputOutcome.Scroll(steps))
    }

    // --- internals ---------------------------------------------------------

    private fun switchTo(target: Modality): InputOutcome.ModalityChanged? {
        // Returning null for no change lets callers use listOfNotNull to emit nothing.
        if (modality == target) return null
        val from = modality
        modality = target
        // Clearing the anchor on leaving Pointer makes the next pointer move only re-anchor
        // instead of switching back immediately.
        if (target != Modality.Pointer) {
            pointerAnchorX = Float.NaN; pointerAnchorY = Float.NaN
        }
        return InputOutcome.ModalityChanged(from, target)
    }

    /**
     * The buffer is cleared before returning, so a later tick finds it empty and commits nothing
     * more.
     */
    private fun commitDigits(): InputOutcome.ChannelNumber {
        val text = channelDigits.toString()
        channelDigits.setLength(0)
        return InputOutcome.ChannelNumber(text, committed = true)
    }

    /** Contexts where holding Confirm opens the context menu. */
    private fun supportsLongPress(inputContext: InputContext): Boolean =
        inputContext == InputContext.Browse || inputContext == InputContext.Guide

    /** Contexts where digit keys type a channel number. */
    private fun acceptsChannelDigits(inputContext: InputContext): Boolean =
        inputContext == InputContext.Browse ||
            inputContext == InputContext.Guide ||
            inputContext == InputContext.LivePlayerFullscreen ||
            inputContext == InputContext.PlayerOverlay

    /**
     * These helpers depend only on the key, not on bindings or context.
     */
    private companion object {
        /** Actions that keep emitting while their key auto-repeats. */
        val REPEATABLE: Set<SemanticAction> = setOf(
            SemanticAction.NavigateUp, SemanticAction.NavigateDown,
            SemanticAction.NavigateLeft, SemanticAction.NavigateRight,
            SemanticAction.SeekForward, SemanticAction.SeekBackward,
            SemanticAction.PageUp, SemanticAction.PageDown,
            SemanticAction.NextChannel, SemanticAction.PreviousChannel,
            SemanticAction.DeleteBackward,
        )

        /**
         * These three keys are treated as OK both for the pointer-activation swallow and for
         * committing a channel number.
         */
        fun isOkLike(key: LogicalKey) = key == LogicalKey.Ok ||
            key == LogicalKey.GamepadA || key == LogicalKey.GamepadSelect

        /**
         * These keys alone restore focus on a first directional press when
         * firstDirectionalKeyRestoresFocus is on.
         */
        fun isNavigationOrOk(key: LogicalKey) = when (key) {
            LogicalKey.Up, LogicalKey.Down, LogicalKey.Left, LogicalKey.Right -> true
            LogicalKey.Ok, LogicalKey.GamepadA, LogicalKey.GamepadSelect -> true
            else -> false
        }

        /**
         * Keys that signal a return to directional input: D-pad/arrows,
         * OK-like keys, Back, Escape, Tab and gamepad B.
         */
        fun isDirectionalIntent(key: LogicalKey) = isNavigationOrOk(key) ||
            key == LogicalKey.Back || key == LogicalKey.Escape ||
            key == LogicalKey.Tab || key == LogicalKey.GamepadB

        /**
         * This maps each digit key to its character for the channel buffer. null means the key is
         * not a digit.
         */
        fun digit(key: LogicalKey): Char? = when (key) {
            LogicalKey.Digit0 -> '0'; LogicalKey.Digit1 -> '1'
            LogicalKey.Digit2 -> '2'; LogicalKey.Digit3 -> '3'
            LogicalKey.Digit4 -> '4'; LogicalKey.Digit5 -> '5'
            LogicalKey.Digit6 -> '6'; LogicalKey.Digit7 -> '7'
            LogicalKey.Digit8 -> '8'; LogicalKey.Digit9 -> '9'
            else -> null
        }
    }
}

package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The service tray's rules with `sc.exe`, the UAC prompt and sleeping handed in (the real ones
 * exist only where the Windows service is installed).
 */
class ServiceControlTest {
    /** `sc.exe` for a service in [state] (1 stopped, 4 running); start/stop answer [control]. */
    private class Sc(var state: Int, val control: Int) : (List<String>) -> Pair<Int, String> {
        val calls = mutableListOf<String>()
        override fun invoke(args: List<String>): Pair<Int, String> {
            calls += args[0]
            if (args[0] == "query") return 0 to "SERVICE_NAME: BelnotiaEnCasa\r\n        STATE              : $state  ${if (state == 4) "RUNNING" else "STOPPED"}\r\n"
            return control to ""
        }
    }

    @Test
    fun `a refused start gets one elevated try, and the opener starts a stopped service before showing it`() {
        assertEquals(ServiceControl.State.MISSING, ServiceControl.parseState(1060, ""))
        // Access denied: one prompt; the start counts only once the service runs.
        val sc = Sc(1, ServiceControl.ERROR_ACCESS_DENIED)
        val prompts = mutableListOf<List<String>>()
        val control = ServiceControl(sc, { prompts += it; sc.state = 4; true }, {})
        assertEquals(ServiceControl.Outcome.DONE, control.start())
        assertEquals(listOf(listOf("start", "BelnotiaEnCasa")), prompts)
        assertEquals(ServiceControl.Outcome.DENIED, ServiceControl(Sc(1, ServiceControl.ERROR_ACCESS_DENIED), { false }, {}).start())
        // Stopping a stopped service is no failure.
        assertEquals(ServiceControl.Outcome.DONE, ServiceControl(Sc(1, ServiceControl.ERROR_SERVICE_NOT_ACTIVE), { false }, {}).stop())

        // The opener: stopped → start → wait until the page answers → show.
        val stopped = Sc(1, 0)
        var polls = 0
        val shown = mutableListOf<String>()
        val opener = ServiceOpener(ServiceControl(stopped, { false }, {}), { stopped.calls.contains("start") && ++polls > 2 },
            { shown += "page" }, { shown += it }, sleep = {})
        assertEquals(ServiceOpener.Result.STARTED_AND_OPENED, opener.open())
        assertEquals(listOf("page"), shown)
        // With no service there is nothing to start: the user is told.
        val missing = ServiceOpener(ServiceControl({ 1060 to "" }, { false }, {}), { false }, { shown += "page" }, { shown += "told" }, sleep = {})
        assertEquals(ServiceOpener.Result.NOT_STARTED, missing.open())
        assertEquals(listOf("page", "told"), shown)
        assertFalse(opener.busy)

        // The stopped warning: after 10 s of silence once seen, after 5 min if never seen, never while busy.
        assertTrue(StoppedNotice.due(seen = true, since = 0, lastAnswer = 1_000, now = 11_000, told = false, busy = false))
        assertFalse(StoppedNotice.due(seen = true, since = 0, lastAnswer = 1_000, now = 11_000, told = false, busy = true))
        assertFalse(StoppedNotice.due(seen = false, since = 0, lastAnswer = 0, now = 299_999, told = false, busy = false))
        assertTrue(StoppedNotice.due(seen = false, since = 0, lastAnswer = 0, now = 300_000, told = false, busy = false))
    }
}

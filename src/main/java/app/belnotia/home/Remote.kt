/*
 * The link with the account: sign-in by email code, then, while linked, a background loop that
 * refreshes the reach (router mapping and IPv6 endpoints) and announces this PC to the account
 * with its endpoints and whether RTC is listening. The account's answer carries the away limit.
 * A 401 from the account unlinks the PC. stop and signOut release the mapping.
 * The account's paths for sign-in and announce are its own contract (see stubs/account).
 */
package app.belnotia.home

import app.belnotia.core.home.PcState
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * El enlace remoto con la cuenta: inicio de sesión, presencia y caminos
 * para llegar a este equipo desde fuera.
 */
class Remote(
    private val store: StateStore,
    private val api: AccountApi,
    private val reach: Reach,
    private val name: String,
    private val fingerprint: String,
    private val tlsPort: () -> Int,
    private val rtcListening: () -> Boolean,
) {
    /** The account's limit of TVs watching from away; [PcState.AWAY_MAX] until it says one. */
    @Volatile
    var awayMax: Int = PcState.AWAY_MAX
        private set

    // What the last refresh of the reach found, and when the last check ran.
    @Volatile private var reached: Router.Result? = null
    @Volatile private var checked = 0L
    // The status of the last announce: null before any, 0 when no server answered.
    @Volatile private var said: Int? = null
    // Whether the last announce said RTC was listening.
    @Volatile private var toldRtc: Boolean? = null

    private val wake = LinkedBlockingQueue<Unit>()
    @Volatile private var thread: Thread? = null
    @Volatile private var running = false

    fun start() {
        running = true
        thread = Thread({ loop() }, "remote").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        thread?.interrupt()
        runCatching { reach.release(tlsPort()) }
    }

    /** Check now: refresh the reach and announce, off the caller's thread. */
    fun poke() {
        wake.offer(Unit)
    }

    private fun loop() {
        while (running) {
            try {
                if (store.get().account != null) check()
                // A poke ends the wait at once, and so does RTC starting or stopping to listen, so
                // the account soon knows; several pokes make one check.
                val until = System.currentTimeMillis() + PERIOD_MS
                while (System.currentTimeMillis() < until) {
                    if (wake.poll(STEP_MS, TimeUnit.MILLISECONDS) != null) break
                    if (store.get().account != null && rtcListening() != toldRtc) break
                }
                wake.clear()
            } catch (_: InterruptedException) {
                return
            } catch (e: Exception) {
                Log.warn("remote: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    private fun check() {
        val port = tlsPort()
        val r = runCatching { reach.refresh(port) }
            .onFailure { Log.warn("remote: reach: ${it.message ?: it.javaClass.simpleName}") }
            .getOrNull()
        reached = r
        checked = System.currentTimeMillis()
        // The account may have been unlinked while the reach was refreshed.
        val account = store.get().account ?: return
        val rtc = rtcListening()
        toldRtc = rtc
        val answer = api.post(ANNOUNCE, mapOf(
            "token" to account.token,
            "server" to store.get().serverId,
            "name" to name,
            "fingerprint" to fingerprint,
            "endpoints" to (r?.endpoints ?: emptyList()),
            "rtc" to rtc,
            "version" to VERSION,
        ))
        val was = said
        said = answer?.first ?: 0
        when {
            answer == null -> if (was != 0) Log.warn("remote: the account's server did not answer")
            answer.first == 401 -> {
                Log.warn("remote: the account no longer accepts this PC; unlinked")
                unlink(account)
            }
            answer.first in 200..299 -> {
                awayMax = PcState.awayMax(answer.second?.get("awayMax"))
                if (was !in 200..299) Log.info("remote: announced to the account with ${r?.endpoints?.size ?: 0} endpoints")
            }
            else -> Log.warn("remote: the account answered ${answer.first}")
        }
    }

    /** Ask the account to mail a code; the HTTP status, or 0 when no server answered. */
    fun signInStart(email: String, lang: String): Int =
        api.post(SIGNIN_START, mapOf("email" to email.trim(), "lang" to lang))?.first ?: 0

    /**
     * Check the code; on success the PC is linked and announced at once. The HTTP status, or 0
     * when no server answered; a 2xx without a token counts as a bad gateway.
     */
    fun signInVerify(email: String, code: String): Int {
        val (status, body) = api.post(SIGNIN_VERIFY, mapOf(
            "email" to email.trim(), "code" to code.trim(),
            "server" to store.get().serverId, "name" to name,
        )) ?: return 0
        if (status !in 200..299) return status
        val token = body?.get("token") as? String ?: return 502
        val linked = Linked(body["email"] as? String ?: email.trim(), token)
        store.update { it.copy(account = linked) }
        Log.info("remote: linked to the account of ${linked.email}")
        poke()
        return status
    }

    /** Unlink: tell the account (best effort), forget the account and release the mapping. */
    fun signOut() {
        val account = store.get().account ?: return
        runCatching { api.post(SIGNOUT, mapOf("token" to account.token)) }
        unlink(account)
        Log.info("remote: signed out")
    }

    private fun unlink(account: Linked) {
        // Only this account is cleared: a sign-in that won meanwhile stays.
        store.update { if (it.account == account) it.copy(account = null) else it }
        awayMax = PcState.AWAY_MAX
        reached = null
        said = null
        toldRtc = null
        runCatching { reach.release(tlsPort()) }
    }

    /** The state for the window. */
    fun json(): Map<String, Any?> {
        val account = store.get().account
        val r = reached
        return mapOf(
            "available" to api.bases.isNotEmpty(),
            "linked" to (account != null),
            "email" to account?.email,
            "status" to said,
            "checked" to checked.takeIf { it > 0 },
            "endpoints" to (r?.endpoints ?: emptyList<String>()),
            "external" to r?.external,
            "cgnat" to (r?.cgnat ?: false),
            "method" to r?.method,
            "router" to r?.router,
            "error" to r?.error,
            "rtc" to rtcListening(),
            "awayMax" to awayMax,
        )
    }

    companion object {
        private const val SIGNIN_START = "/v1/home/signin/start"
        private const val SIGNIN_VERIFY = "/v1/home/signin/verify"
        private const val ANNOUNCE = "/v1/home/announce"
        private const val SIGNOUT = "/v1/home/signout"

        /** Leases last 3600 s; a check every 10 minutes keeps the mapping and the presence fresh. */
        private const val PERIOD_MS = 10 * 60_000L
        private const val STEP_MS = 2_000L
    }
}

/*
 * The PC side of pairing, a commit-then-reveal numeric comparison. The TV first sends its name and
 * the commit of a random nonce, and gets a request id. It then reveals the nonce; the PC checks it
 * against the commit and derives the 4-digit code from its TLS pin, serverId, nonce and request id,
 * as the TV does on its own screen. The owner compares both codes and approves or denies on the
 * PC; an approval stores a new TV with a fresh token, which the TV collects once by polling.
 * Requests expire after TTL_MS, and at most MAX_WAITING wait at a time.
 */
package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import java.security.SecureRandom

/**
 * Emparejamiento de teles: peticiones pendientes, código de comprobación y
 * entrega del token, una sola vez, a la tele aprobada.
 */
class Pairing(
    private val store: StateStore,
    private val clock: () -> Long = System::currentTimeMillis,
    /** The TLS pin, read only when a code is derived (the identity may be declared later). */
    private val fingerprint: () -> String? = { null },
) {
    /** A pending request as the PC shows it; [code] stays null until the TV reveals its nonce. */
    data class Request(val id: String, val device: String, val model: String, val code: String?, val created: Long)

    /** What polling a request gives the TV. */
    sealed interface Poll {
        data object Waiting : Poll
        data object Denied : Poll
        data class Approved(val token: String) : Poll
        /** Unknown, expired, or already collected. */
        data object Gone : Poll
    }

    private class Entry(
        var request: Request,
        val commit: String,
        var token: String? = null,
        var denied: Boolean = false,
    )

    private val entries = LinkedHashMap<String, Entry>()
    private val random = SecureRandom()

    /** Fired once per request, when its code is known: the tray shows it. */
    @Volatile var onRequest: ((Request) -> Unit)? = null

    /** Requests that wait for the owner: revealed, not yet answered, not expired. */
    @Synchronized
    fun waiting(): List<Request> {
        prune()
        return entries.values.filter { it.request.code != null && it.token == null && !it.denied }.map { it.request }
    }

    /**
     * A TV asks to pair: [commit] is the hex SHA-256 commit of its nonce. Gives the request id, or
     * null when the commit is malformed or too many requests are waiting.
     */
    fun open(device: String, model: String, commit: String): String? {
        val c = commit.lowercase()
        if (c.length != 64 || !c.all { it in '0'..'9' || it in 'a'..'f' }) return null
        synchronized(this) {
            prune()
            if (entries.size >= MAX_WAITING) return null
            val id = ByteArray(12).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            entries[id] = Entry(Request(id, clean(device).ifEmpty { "TV" }, clean(model), null, clock()), c)
            return id
        }
    }

    /**
     * The TV reveals its nonce. A nonce that does not match the commit ends the request, so a
     * request can be tried once only. Gives the code, or null when refused.
     */
    fun reveal(id: String, nonce: String): String? {
        val r = synchronized(this) {
            prune()
            val e = entries[id] ?: return null
            if (e.request.code != null) return null
            if (!BelnotiaHome.isPairNonce(nonce) || BelnotiaHome.pairCommit(nonce) != e.commit) {
                entries.remove(id)
                Log.warn("pairing: \"${e.request.device}\" revealed a nonce that does not match its commit")
                return null
            }
            val code = BelnotiaHome.pairCodeFor(fingerprint(), store.get().serverId, nonce, id)
            e.request = e.request.copy(code = code)
            e.request
        }
        Log.info("pairing: \"${r.device}\" (${r.model}) is waiting for the owner")
        runCatching { onRequest?.invoke(r) }
        return r.code
    }

    /** The TV polls its request; an approved token is handed out once, then the request is gone. */
    @Synchronized
    fun poll(id: String): Poll {
        prune()
        val e = entries[id] ?: return Poll.Gone
        e.token?.let { entries.remove(id); return Poll.Approved(it) }
        if (e.denied) { entries.remove(id); return Poll.Denied }
        return Poll.Waiting
    }

    /** The owner allows a waiting request; the TV is stored at once with its token. */
    fun approve(id: String, control: Boolean): Boolean {
        val req = synchronized(this) {
            prune()
            val e = entries[id]?.takeIf { it.request.code != null && it.token == null && !it.denied } ?: return false
            val token = BelnotiaHome.newToken()
            val now = clock()
            store.update { it.copy(tvs = it.tvs + Tv(e.request.device, e.request.model, token, now, now, control)) }
            e.token = token
            e.request
        }
        Log.info("pairing: \"${req.device}\" paired")
        return true
    }

    /** The owner refuses a waiting request. */
    @Synchronized
    fun deny(id: String): Boolean {
        prune()
        val e = entries[id]?.takeIf { it.request.code != null && it.token == null && !it.denied } ?: return false
        e.denied = true
        return true
    }

    /** Drops expired requests, answered or not. */
    private fun prune() {
        val now = clock()
        entries.values.removeIf { now - it.request.created >= TTL_MS }
    }

    /** Names as shown on the PC: printable, one line, at most 60 characters. */
    private fun clean(s: String) = s.filter { !it.isISOControl() }.trim().take(60)

    companion object {
        /** How long a request lives, answered or not. */
        const val TTL_MS = 5 * 60_000L
        /** At most this many requests at a time. */
        const val MAX_WAITING = 8
    }
}

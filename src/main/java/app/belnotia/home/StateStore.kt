/*
 * Keeps the agent's State in memory and in state.json: every change goes through update under one
 * lock and is written at once, atomically (temporary file, then a move over the old one).
 */
package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

class StateStore(private val file: Path) {
    private val lock = Any()
    private var state: State
    /** A write failed: [flush] tries again. */
    private var dirty = false

    /** True when there was no readable state.json at start: a new serverId was made. */
    val firstRun: Boolean

    init {
        val text = if (Files.isRegularFile(file)) runCatching { Files.readString(file, StandardCharsets.UTF_8) }.getOrNull() else null
        val read = text?.let { decode(it) }
        if (text != null && read == null) Log.warn("$file cannot be read: starting with a new identity")
        firstRun = read == null
        state = read ?: State(BelnotiaHome.newServerId(), emptyList(), emptyList())
        if (firstRun) synchronized(lock) { save() }
    }

    fun get(): State = synchronized(lock) { state }

    /** Aplica [f] bajo la cerradura y, si cambió algo, lo guarda en seguida. */
    fun update(f: (State) -> State) {
        synchronized(lock) {
            val next = f(state)
            if (next == state) return
            state = next
            save()
        }
    }

    /** Writes now whatever a failed write left unsaved (before the system sleeps or the agent stops). */
    fun flush() {
        synchronized(lock) { if (dirty) save() }
    }

    private fun save() {
        dirty = try {
            write(file, encode(state).toByteArray(StandardCharsets.UTF_8))
            false
        } catch (e: Exception) {
            Log.warn("$file cannot be written: $e")
            true
        }
    }

    companion object {
        fun encode(s: State): String = Json.write(linkedMapOf(
            "serverId" to s.serverId,
            "folders" to s.folders,
            "tvs" to s.tvs.map {
                linkedMapOf(
                    "name" to it.name, "model" to it.model, "token" to it.token,
                    "created" to it.created, "lastSeen" to it.lastSeen, "control" to it.control,
                )
            },
            "account" to s.account?.let { mapOf("email" to it.email, "token" to it.token) },
        ))

        /** The state in [text]; null when it is not a state (no serverId, broken JSON). */
        fun decode(text: String): State? {
            val o = runCatching { Json.parse(text) }.getOrNull() as? Map<*, *> ?: return null
            val serverId = (o["serverId"] as? String)?.takeIf { it.isNotBlank() } ?: return null
            val folders = (o["folders"] as? List<*>).orEmpty().filterIsInstance<String>()
            val tvs = (o["tvs"] as? List<*>).orEmpty().mapNotNull { t ->
                val m = t as? Map<*, *> ?: return@mapNotNull null
                val token = (m["token"] as? String)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                Tv(
                    m["name"] as? String ?: "", m["model"] as? String ?: "", token,
                    (m["created"] as? Number)?.toLong() ?: 0L, (m["lastSeen"] as? Number)?.toLong() ?: 0L,
                    m["control"] == true,
                )
            }
            val account = (o["account"] as? Map<*, *>)?.let { a ->
                val email = a["email"] as? String
                val token = a["token"] as? String
                if (email != null && token != null) Linked(email, token) else null
            }
            return State(serverId, folders, tvs, account)
        }

        /** Temporary file beside [target], flushed to disk, then moved over it. */
        internal fun write(target: Path, bytes: ByteArray) {
            target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val tmp = target.resolveSibling(target.fileName.toString() + ".tmp")
            FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { ch ->
                val buf = java.nio.ByteBuffer.wrap(bytes)
                while (buf.hasRemaining()) ch.write(buf)
                ch.force(true)
            }
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}

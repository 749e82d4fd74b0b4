/*
 * Keeps the library the TVs see: walks the configured folders on a background thread at start
 * and on request, and publishes each result as one Snapshot.
 */
package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.HomeVideo
import java.nio.file.Paths

class Library(
    private val store: StateStore,
    private val name: String,
) {
    /** The last finished walk; empty until the first one ends. */
    @Volatile
    var snapshot: Snapshot = Snapshot.empty(store.get().serverId, name)
        private set

    private val lock = Object()
    /** Only one walk at a time, whether from the thread or from [walkAndWait]. */
    private val walking = Any()
    private var wanted = false
    private var running = false
    private var thread: Thread? = null

    /** Starts the walker; the first walk begins at once. */
    fun start() {
        synchronized(lock) {
            if (thread != null) return
            running = true
            wanted = true
            thread = Thread(::loop, "library").apply { isDaemon = true; start() }
        }
    }

    fun stop() {
        val t = synchronized(lock) {
            running = false
            lock.notifyAll()
            thread.also { thread = null }
        }
        t?.interrupt()
    }

    /** Asks for a new walk; requests that arrive during one walk make a single next walk. */
    fun refresh() {
        synchronized(lock) {
            wanted = true
            lock.notifyAll()
        }
    }

    /** Walks now, on this thread, and returns when the snapshot is published. */
    fun walkAndWait() = walk()

    private fun loop() {
        while (true) {
            synchronized(lock) {
                while (running && !wanted) {
                    try { lock.wait() } catch (_: InterruptedException) { }
                }
                if (!running) return
                wanted = false
            }
            try {
                walk()
            } catch (e: Exception) {
                Log.warn("library walk failed: $e")
            }
        }
    }

    private fun walk() = synchronized(walking) {
        val st = store.get()
        val started = System.nanoTime()
        val videos = ArrayList<HomeVideo>()
        var truncated = false
        val stats = ArrayList<FolderStats>()
        for (f in st.folders) {
            val t = System.nanoTime()
            val r = try {
                Walk.folder(st.serverId, Paths.get(f))
            } catch (e: Exception) {
                // A folder that cannot even be named (bad path) counts as unavailable.
                Log.warn("cannot walk $f: $e")
                Walk.Result(emptyList(), false, available = false)
            }
            videos += r.videos
            truncated = truncated || r.truncated
            stats += Walk.stats(f, BelnotiaHome.rootId(f), r.available, r.videos, (System.nanoTime() - t) / 1_000_000)
        }
        val millis = (System.nanoTime() - started) / 1_000_000
        val snap = Snapshot.build(st.serverId, name, videos, truncated, stats, System.currentTimeMillis(), millis)
        snapshot = snap
        Log.info("library: ${videos.size} videos in ${st.folders.size} folders (${stats.count { !it.available }} unavailable)" +
            "${if (truncated) ", truncated" else ""} in $millis ms, generation ${snap.generation}")
    }
}

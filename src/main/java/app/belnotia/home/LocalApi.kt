/*
 * Serves the desktop window's page, its static assets and a small JSON API for requests already
 * routed to a path. handle gates every request on a loopback peer and a loopback Host, sets the
 * shared response headers, and then sends GET reads to resource, status, browse, the licence calls
 * or the log. Every POST under /local/ goes to change. change checks the custom header and the
 * Origin, parses the JSON body and runs one action, then answers with a fresh status() so the
 * window can redraw from a single reply. Folder and TV edits go through store.update, and
 * library.refresh runs only when the folder list actually changed.
 */
package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import com.sun.net.httpserver.HttpExchange
import java.nio.file.Path
import java.nio.file.Paths

/**
 * What the local desktop window sees and does: the configured folders,
 * what the library walk found, this PC's identity, paired TVs, pending
 * pairings, and the actions on them.
 *
 * Only loopback peers get in, and only when they address the server by
 * a loopback name. Endpoints that change state or hand out the log
 * demand an extra header, and every POST refuses a foreign Origin as
 * well: the socket is not enough on its own, since a site open in any
 * browser can reach localhost.
 */
class LocalApi(
    private val store: StateStore,
    private val library: Library,
    private val pairing: Pairing,
    private val name: String,
    private val version: String,
    private val port: () -> Int,
    /** Whether mDNS advertising is on. */
    private val mdnsOn: () -> Boolean = { false },
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** The data directory, opened in Explorer on request. */
    private val dataDir: Path? = null,
    private val remote: Remote? = null,
    private val service: Boolean = false,
    /** The tail of the log file, see [Log.tail]. */
    private val log: () -> List<String> = { Log.tail() },
    private val updater: Updater? = null,
    /** The ffmpeg status shown in the window, or null. */
    private val ffmpeg: () -> Map<String, Any>? = { null }
) {

    // The checks run in a fixed order: peer address, then Host, then routing, and each refusal
    // returns right after sending its one reply. For example, a Host header of "LOCALHOST:8123" is
    // lowercased and cut at the last colon to "localhost", so it is accepted.
    fun handle(ex: HttpExchange, path: String) {
        if (!ex.remoteAddress.address.isLoopbackAddress) {
            Http.send(ex, 403, """{"error":"local only"}"""); return
        }
        // Only loopback names are accepted, so a foreign host name that
        // resolves to this machine is refused.
        val host = ex.requestHeaders.getFirst("Host").orEmpty()
            .lowercase().substringBeforeLast(':')
        if (host !in LOOPBACK_HOSTS) {
            Http.send(ex, 403, """{"error":"host"}"""); return
        }
        // These headers are set before dispatch, so every routed reply carries them, including the
        // 404 and the refusals sent by change.
        ex.responseHeaders.set("Cache-Control", "no-store")
        ex.responseHeaders.set("X-Content-Type-Options", "nosniff")
        ex.responseHeaders.set("X-Frame-Options", "DENY")
        when {
            (path == "/" || path == "/settings") && ex.requestMethod.uppercase() == "GET" -> {
                // Only the HTML page gets the policy, since it is the one document that loads
                // scripts, styles and fonts.
                ex.responseHeaders.set("Content-Security-Policy", CSP)
                resource(ex, "index.html", "text/html; charset=utf-8")
            }
            // Asset routes match on path alone and answer any method, unlike the page and the
            // /local reads.
            path == "/app.css" -> resource(ex, "app.css", "text/css; charset=utf-8")
            path == "/app.js" -> resource(ex, "app.js", "text/javascript; charset=utf-8")
            path == "/icon.svg" -> resource(ex, "icon.svg", "image/svg+xml")
            // FONTS holds exactly four paths. For example, "/fonts/inter-greek.woff2" becomes the
            // resource "fonts/inter-greek.woff2" under /web/.
            path in FONTS -> resource(ex, path.removePrefix("/"), "font/woff2")
            path == "/brand/isotipo.svg" -> resource(ex, "brand/isotipo.svg", "image/svg+xml")
            path == "/brand/wordmark.svg" -> resource(ex, "brand/wordmark.svg", "image/svg+xml")
            path == "/local/i18n" && ex.requestMethod.uppercase() == "GET" ->
                Http.send(ex, 200, I18n.page(Http.query(ex.requestURI.rawQuery, "langs")))
            path == "/local/status" && ex.requestMethod.uppercase() == "GET" ->
                Http.send(ex, 200, status())
            path == "/local/licenses" && ex.requestMethod.uppercase() == "GET" ->
                Http.send(ex, 200, Licences.listJson())
            path == "/local/licenses/text" && ex.requestMethod.uppercase() == "GET" -> {
                val body = Licences.text(Http.query(ex.requestURI.rawQuery, "f"))
                if (body != null) Http.sendBytes(ex, 200, "text/plain; charset=utf-8", body)
                else Http.send(ex, 404, """{"error":"not found"}""")
            }
            path == "/local/browse" && ex.requestMethod.uppercase() == "GET" ->
                Http.send(ex, 200, browse(Http.query(ex.requestURI.rawQuery, "path")))
            // The log is read-only, but it still needs the same X-Belnotia header that POSTs need;
            // "max" is reported next to the lines as the fixed figure 200.
            path == "/local/log" && ex.requestMethod.uppercase() == "GET" -> {
                if (ex.requestHeaders.getFirst("X-Belnotia") != "1") {
                    Http.send(ex, 403, """{"error":"header"}""")
                } else Http.send(ex, 200, Json.write(mapOf("lines" to log(), "max" to 200)))
            }
            // The action is whatever follows /local/; for example, "/local/tvs/remove" becomes
            // "tvs/remove". An action name change does not know gets a 404 from change itself.
            path.startsWith("/local/") && ex.requestMethod.uppercase() == "POST" ->
                change(ex, path.removePrefix("/local/"))
            else -> Http.send(ex, 404, """{"error":"not found"}""")
        }
    }

    // The file is looked up on the classpath under /web/, read fully into memory, and the stream
    // is closed by use before sending. A missing file answers 404.
    private fun resource(ex: HttpExchange, name: String, type: String) {
        val stream = javaClass.getResourceAsStream("/web/$name")
        if (stream == null) {
            Http.send(ex, 404, """{"error":"not found"}"""); return
        }
        Http.sendBytes(ex, 200, type, stream.use { it.readBytes() })
    }

    private fun change(ex: HttpExchange, action: String) {
        // A plain cross-site form cannot set a custom header, so only a
        // script allowed to send one can have made the request.
        if (ex.requestHeaders.getFirst("X-Belnotia") != "1") {
            Http.send(ex, 403, """{"error":"header"}"""); return
        }
        // When the browser states an Origin, it must be a loopback one.
        val origin = ex.requestHeaders.getFirst("Origin")?.lowercase()
        if (origin != null && origin.removePrefix("http://").substringBeforeLast(':') !in LOOPBACK_HOSTS) {
            Http.send(ex, 403, """{"error":"origin"}"""); return
        }
        // The body is read with a 16384 limit argument and parsed as a JSON object.
        val body = ex.requestBody.readAll(16384)
        val req = Json.obj(String(body))
        // There is one string argument for most actions, taken from "path", then "id", then
        // "request", whichever is present first; it falls back to empty when none is a string.
        val arg = (req["path"] ?: req["id"] ?: req["request"]) as? String ?: ""
        // ok picks the reply at the end. Branches that must answer in their own way (unknown
        // action, remote sign-in) send and return before reaching it.
        val ok = when (action) {
            "folders/add" -> addFolder(arg)
            "folders/remove" -> removeFolder(arg)
            "folders/open" -> {
                // Only a registered folder is opened, never the path as sent.
                if (service) false
                else store.get().folders
                .firstOrNull { BelnotiaHome.rootId(it) == BelnotiaHome.rootId(arg) }
                ?.let { folder ->
                    runCatching {
                        // Explorer is given the stored folder string, not arg. If start throws,
                        // the result is false and the reply is 400. The process is not waited on.
                        ProcessBuilder("explorer.exe", folder).start()
                        true
                    }.getOrDefault(false)
                } ?: false
            }
            "data/open" -> if (service || dataDir == null) false else runCatching {
                // This is refused in service mode or when no data directory was given, both
                // answered as 400 "refused".
                ProcessBuilder("explorer.exe", dataDir.toString()).start()
                true
            }.getOrDefault(false)
            "library/refresh" -> { library.refresh(); true }
            "pair/approve" -> pairing.approve(arg, req["control"] == true)
                .also { if (it) Log.info("pairing allowed at the PC" +
                    if (req["control"] == true) ", with control of the PC" else "") }
            "pair/deny" -> pairing.deny(arg)
                .also { if (it) Log.info("pairing refused at the PC") }
            "tvs/remove" -> removeTv(arg)
            "tvs/control" -> setControl(arg, req["on"] == true)
            "settings/autostart" ->
                if (!Autostart.available) false else (req["on"] == true).let { on -> Autostart.set(on) == on }
            "update/check" -> updater?.let { it.checkNow(); true } ?: false
            "update/install" -> updater?.let {
                // The log line is written before installNow runs, so it appears even if the
                // install does not finish.
                Log.info("update: asked at the PC")
                it.installNow(); true
            } ?: false
            "update/auto" -> updater?.let { it.setAuto(req["on"] == true); true } ?: false
            "remote/check" -> remote?.let { it.poke(); true } ?: false
            "remote/start", "remote/verify" -> {
                // Without a remote, start and verify answer 404, while the other remote actions
                // answer 400 through ok.
                val r = remote ?: run {
                    Http.send(ex, 404, """{"error":"not found"}"""); return
                }
                val email = req["email"] as? String ?: ""
                val code = if (action == "remote/start")
                    r.signInStart(email, req["lang"] as? String ?: "")
                else r.signInVerify(email, req["code"] as? String ?: "")
                // The sign-in call returns a status code. Any 2xx replies with the full status,
                // and anything else replies 400 with the code echoed; for example, 429 gives
                // {"error":"account","status":429}.
                val good = code in 200..299
                Http.send(ex, if (good) 200 else 400,
                    if (good) status()
                    else Json.write(mapOf("error" to "account", "status" to code)))
                return
            }
            "remote/off" -> remote?.let { it.signOut(); true } ?: false
            else -> { Http.send(ex, 404, """{"error":"not found"}"""); return }
        }
        // On success the reply is the whole state, not just a flag, so the window needs no second
        // request.
        Http.send(ex, if (ok) 200 else 400, if (ok) status() else """{"error":"refused"}""")
    }

    /** Add a folder; false when the path is refused or already added. */
    fun addFolder(path: String): Boolean {
        // A path that normalise rejects (null) is refused without touching the store.
        val clean = Folders.normalise(path) ?: return false
        // Compare by the root's identity, not its bytes: C:\Movies and
        // c:\movies are the same folder on Windows.
        val id = BelnotiaHome.rootId(clean)
        // added is set inside the update lambda. On a duplicate, the lambda returns the state
        // unchanged and added stays false.
        var added = false
        store.update {
            if (it.folders.any { f -> BelnotiaHome.rootId(f) == id }) it
            else {
                added = true
                it.copy(folders = it.folders + clean)
            }
        }
        // Logging and the refresh happen only for a real addition, so re-adding a folder does not
        // start a new walk.
        if (added) {
            Log.info("folder added: $clean")
            library.refresh()
        }
        return added
    }

    fun removeFolder(path: String): Boolean {
        // The raw path is matched by rootId without normalising, and every stored folder with that
        // id is dropped.
        val id = BelnotiaHome.rootId(path)
        var removed = false
        store.update {
            val kept = it.folders.filterNot { f -> BelnotiaHome.rootId(f) == id }
            // A removal is detected by the list shrinking; a path that matches nothing leaves the
            // size equal and returns false.
            removed = kept.size != it.folders.size
            it.copy(folders = kept)
        }
        if (removed) {
            Log.info("folder removed: $path")
            library.refresh()
        }
        return removed
    }

    /** Allow or stop a TV controlling this PC. */
    private fun setControl(id: String, on: Boolean): Boolean {
        // changed holds the updated TV, or null when no id matches. Setting control to the value
        // it already has still counts as a change and returns true.
        var changed: Tv? = null
        store.update { s ->
            s.copy(tvs = s.tvs.map {
                if (it.id == id) it.copy(control = on).also { n -> changed = n } else it
            })
        }
        changed?.let { Log.info("\"${it.name}\" ${if (on) "may" else "may no longer"} control this PC") }
        return changed != null
    }

    /** Drop a paired TV. */
    private fun removeTv(id: String): Boolean {
        // Filtering with a side effect records the dropped TV. An unknown id writes back the same
        // list and returns false.
        var removed: Tv? = null
        store.update { s ->
            s.copy(tvs = s.tvs.filter { if (it.id == id) { removed = it; false } else true })
        }
        removed?.let { Log.info("access removed for \"${it.name}\"") }
        return removed != null
    }

    // The store, the library snapshot, the clock and the port are each read once, so all parts of
    // one reply agree with each other.
    fun status(): String {
        val st = store.get()
        val snap = library.snapshot
        val now = clock()
        val p = port()
        return Json.write(mapOf(
            "name" to name,
            "version" to version,
            "port" to p,
            "serverId" to st.serverId,
            "mdns" to mdnsOn(),
            // This PC's private addresses, port included.
            "addresses" to Net.privateIpv4()
                .map { "${it.ip}:$p" }.distinct(),
            "walk" to mapOf(
                "at" to snap.walkedAt,
                "millis" to snap.millis,
                "videos" to snap.videos.size,
                "truncated" to snap.truncated
            ),
            // Per-folder outcome of the last walk.
            "folders" to st.folders.map { f ->
                val s = snap.stats.firstOrNull { it.path == f }
                // The folder's stats are matched by the exact path string. A folder with no entry
                // shows walked false, available true and zero counts.
                mapOf(
                    "path" to f,
                    "id" to BelnotiaHome.rootId(f),
                    "walked" to (s != null),
                    "available" to (s?.available ?: true),
                    "films" to (s?.films ?: 0),
                    "series" to (s?.series ?: 0),
                    "episodes" to (s?.episodes ?: 0),
                    "millis" to (s?.millis ?: 0L)
                )
            },
            "pending" to pairing.waiting().map {
                // age is how long the request has waited; for example, created at 1000 with now at
                // 4000 gives 3000.
                mapOf(
                    "request" to it.id,
                    "device" to it.device,
                    "model" to it.model,
                    "code" to it.code,
                    "age" to now - it.created
                )
            },
            "tvs" to st.tvs.map {
                // Only display fields of each TV are sent.
                mapOf(
                    "id" to it.id,
                    "name" to it.name,
                    "model" to it.model,
                    "created" to it.created,
                    "lastSeen" to it.lastSeen,
                    "control" to it.control
                )
            },
            // Running as a service: folders cannot be opened in Explorer then.
            "service" to service,
            "autostart" to mapOf(
                "available" to Autostart.available,
                "on" to (Autostart.available && Autostart.enabled())
            ),
            "remote" to remote?.json(),
            "update" to updater?.json(),
            "ffmpeg" to ffmpeg()
        ))
    }

    /**
     * List a directory for the folder picker. An empty path lists the
     * drive roots — Windows has letters, not one "/".
     */
    private fun browse(path: String?): String {
        // A null or blank path lists the drives, and parent is null because there is nothing above
        // them.
        if (path.isNullOrBlank()) {
            return Json.write(mapOf(
                "path" to "", "parent" to null,
                "folders" to Folders.drives()
                    .map { mapOf("name" to it.name, "path" to it.path) }
            ))
        }
        // If the path cannot be parsed, here is null: the path is echoed back as given, parent is
        // "", and the folder list is empty. For example, "C:\Films\.." normalises to "C:\", which
        // has no parent, so parent is "".
        val here = runCatching { Paths.get(path).toAbsolutePath().normalize() }.getOrNull()
        return Json.write(mapOf(
            "path" to (here?.toString() ?: path),
            // A drive's parent is the root list, not nothing.
            "parent" to (here?.parent?.toString() ?: ""),
            "folders" to (here?.let { Folders.children(it.toString()) } ?: emptyList())
                .map { mapOf("name" to it.name, "path" to it.path) }
        ))
    }

    companion object {
        /**
         * Host and Origin values are lowercased before they are compared with this set.
         */
        private val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "[::1]")

        /**
         * The four subsets are mapped to request paths once, when the class loads.
         */
        val FONTS = setOf("latin", "latin-ext", "greek", "cyrillic")
            .map { "/fonts/inter-$it.woff2" }.toSet()

        /** Same-origin only: the window talks to this server and to no one else. */
        const val CSP = "default-src 'none'; script-src 'self'; " +
            "style-src 'self' 'unsafe-inline'; img-src 'self' data:; " +
            "font-src 'self'; connect-src 'self'; base-uri 'none'; " +
            "form-action 'none'; frame-ancestors 'none'"
    }
}

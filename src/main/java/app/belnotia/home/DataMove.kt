/*
 * Moves an identity home (state.json and the TLS key and certificate) to another folder, checks
 * the copy, and only then retires the source by writing a marker that records the destination,
 * time, serverId and certificate fingerprint. move normalises both paths and turns any exception
 * from moveOrThrow into FAILED. moveOrThrow decides between nothing to do, already moved, revived,
 * conflict and a real move. Along the way it backs up a differing destination identity with
 * backUp, rewrites mapped-drive folders through mapDrive with a lookup such as registryUnc, and
 * writes every file through writeAtomically. cli runs migration and ffmpeg remembering from parsed
 * options and returns an exit code.
 */
package app.belnotia.home

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.charset.StandardCharsets

/**
 * Moves a home from one folder to another.
 *
 * The home is where the identity lives: the TLS key and certificate in
 * `tls-*.der`, the serverId and the device pairings in `state.json`. The
 * source is only retired, by writing a `moved.json` marker next to it, after
 * every file has been copied and read back.
 *
 * This works on the files directly: [move] writes `state.json` (encoded
 * through [StateStore]), the marker and the key files straight to disk, and
 * does not go through `StateStore.load`/`save`.
 */
object DataMove {

    /**
     * Only the presence of this file counts: its content is never needed to decide whether a
     * folder is retired.
     */
    const val MARKER = "moved.json"

    /** The files that are the identity, in the order they are copied. */
    val FILES = listOf("state.json", "tls-key.der", "tls-cert.der")

    /**
     * A home that knows itself. Without `state.json` there is nothing to
     * have lost, and a marker means it has been moved away.
     */
    fun active(dir: Path): Boolean =
        Files.isRegularFile(dir.resolve("state.json")) && !Files.exists(dir.resolve(MARKER))

    /**
     * A folder can be retired and still hold state.json, and active is false for such a folder.
     */
    fun retired(dir: Path): Boolean = Files.isRegularFile(dir.resolve(MARKER))

    /** Where a retired home points ("?" if the marker is unreadable), or null if it was never moved. */
    fun retiredTo(dir: Path): String? {
        val marker = dir.resolve(MARKER)
        if (!Files.isRegularFile(marker)) return null
        // runCatching covers both read and parse errors, and a missing or non-string "to" also
        // yields null, which the elvis turns into "?". So null means only that no marker file
        // exists.
        return runCatching { Json.obj(Files.readString(marker, StandardCharsets.UTF_8))["to"] as? String }.getOrNull() ?: "?"
    }

    /**
     * All successful outcomes share exit code 0, and cli returns the exit code as the process
     * result.
     */
    enum class Result(val exit: Int) {
        MOVED(0), ALREADY(0), REVIVED(0), NOTHING(0),
        /** Both folders hold a different live identity in use. */
        CONFLICT(2),
        /** Something went wrong; the source is still the live one. */
        FAILED(1),
    }

    /** [from] and [to] are made absolute and normalised before anything is compared. */
    fun move(
        from: Path, to: Path,
        /** Drive letter to UNC share, the way `net use` recorded it. */
        unc: (Char) -> String? = { null },
        now: () -> Long = { System.currentTimeMillis() },
    ): Outcome {
        // Normalising lets C:\a\..\b and C:\b compare equal. The marker is written last, so an
        // exception anywhere before it leaves the source live, though the destination may already
        // hold copied files.
        try { return moveOrThrow(from.toAbsolutePath().normalize(), to.toAbsolutePath().normalize(), unc, now) }
        catch (e: Exception) {
            return Outcome(Result.FAILED,
                "${e.javaClass.simpleName}: ${e.message} ($from is untouched and still the live one)")
        }
    }

    private fun moveOrThrow(from: Path, to: Path, unc: (Char) -> String?, now: () -> Long): Outcome {
        if (from == to) return Outcome(Result.NOTHING, "same folder")

        // A source already retired toward this very destination, where no
        // identity arrived, is made live again so the move can be redone.
        if (retired(from) && Files.isRegularFile(from.resolve("state.json")) && !Files.exists(to.resolve("state.json"))) {
            // retiredTo cannot be null here because retired(from) held. A marker target that
            // Paths.get rejects counts as no match.
            if (runCatching { Paths.get(retiredTo(from)!!).toAbsolutePath().normalize() == to }.getOrDefault(false)) {
                Files.delete(from.resolve(MARKER))
            }
        }

        // From here on the source either lacks state.json or carries a marker.
        if (!active(from)) {
            if (active(to)) return Outcome(Result.ALREADY, "$to is already the live one")
            // active(to) was false just above, so a destination with state.json here must carry a
            // marker.
            if (Files.isRegularFile(to.resolve("state.json")) && retired(to)) {
                // Destination was retired but has a genuine identity —
                // deleting moved.json is the correct revive action, unless
                // the identity already lives on where the marker points.
                val onward = runCatching { Paths.get(retiredTo(to)!!).toAbsolutePath().normalize() }.getOrNull()
                if (onward != null && active(onward)) {
                    return Outcome(Result.NOTHING, "$to was moved on to $onward, which is the live one")
                }
                Files.delete(to.resolve(MARKER))
                return Outcome(Result.REVIVED,
                    "$from has nothing live; $to was retired and is live again")
            }
            return Outcome(Result.NOTHING,
                "no identity in $from or $to: a new one is made on the first run")
        }

        val srcText = Files.readString(from.resolve("state.json"), StandardCharsets.UTF_8)
        // decode gives null for text it cannot read, and error then throws, which move reports as
        // FAILED.
        val src = StateStore.decode(srcText) ?: error("$from\\state.json cannot be read")

        // A live identity already in the destination that is in use and
        // differs from the source blocks the move. Any other identity there
        // is backed up before it is overwritten.
        var note = ""
        if (Files.isRegularFile(to.resolve("state.json"))) {
            val dst = runCatching {
                StateStore.decode(Files.readString(to.resolve("state.json"), StandardCharsets.UTF_8))
            }.getOrNull()
            // An unreadable destination gives a null dst. That counts as different unless
            // src.serverId is itself null.
            val differs = dst?.serverId != src.serverId
            // A destination counts as in use if it has at least one TV or a linked account.
            val hasLiveState = dst != null && (dst.tvs.isNotEmpty() || dst.account != null)
            // All three conditions are needed. A retired destination with another serverId and TVs
            // is backed up and overwritten, not refused.
            if (active(to) && differs && hasLiveState) {
                return Outcome(Result.CONFLICT,
                    "$from (${src.serverId}) and $to (${dst!!.serverId}) are both live with TVs or an account: nothing moved")
            }
            if (differs) {
                // backUp runs before any destination file is written, so the other identity is
                // copied while still intact.
                note = "; the other identity there (${dst?.serverId ?: "unreadable"}) is kept in ${backUp(to, now())}"
            }
        }

        // Folders on a mapped network drive are rewritten as the UNC path
        // behind the letter; anything else, including a letter that no
        // longer resolves, is carried as it was.
        val mapped = src.folders.map { mapDrive(it, unc) }
        // List equality compares element by element, so this is true only if at least one folder
        // was rewritten.
        val changed = mapped != src.folders
        // When nothing changed, the original text is written byte for byte instead of being
        // re-encoded.
        val stateFileOut = if (changed) StateStore.encode(src.copy(folders = mapped)) else srcText
        val stateFileBytes = stateFileOut.toByteArray(StandardCharsets.UTF_8)

        Files.createDirectories(to)
        // state.json is written first. A key file absent in the source is deleted at the
        // destination, so no key or certificate from another identity remains beside the new
        // state.
        for (name in FILES) {
            val f = from.resolve(name)
            val writeBytes: ByteArray? = when {
                name == "state.json" -> stateFileBytes
                Files.isRegularFile(f) -> Files.readAllBytes(f)
                else -> null
            }
            if (writeBytes != null) writeAtomically(to.resolve(name), writeBytes)
            else Files.deleteIfExists(to.resolve(name))
        }

        // Read back before the source is retired.
        val back = StateStore.decode(
            Files.readString(to.resolve("state.json"), StandardCharsets.UTF_8))
        if (back != src.copy(folders = mapped)) error("state.json read back differs")
        // drop(1) skips state.json, which was checked above. Files absent from the source are not
        // compared.
        for (name in FILES.drop(1)) {
            val f = from.resolve(name)
            if (Files.isRegularFile(f) && !Files.readAllBytes(f).contentEquals(Files.readAllBytes(to.resolve(name)))) {
                error("$name read back differs")
            }
        }

        val cert = from.resolve("tls-cert.der")
        // The source certificate was just verified byte-equal to the destination copy, so this
        // fingerprint describes both.
        val fingerprint = if (Files.isRegularFile(cert)) Tls.fingerprintOf(Files.readAllBytes(cert)) else null

        // Only now does the source stop being the identity
        Files.deleteIfExists(to.resolve(MARKER))
        val movedJson = Json.write(mapOf(
            "to" to to.toString(),
            "at" to now(),
            "serverId" to src.serverId,
            "fingerprint" to fingerprint,
        ))
        // Once this marker exists, active(from) is false and active(to) is true, because the
        // destination's marker was removed just above.
        writeAtomically(from.resolve(MARKER), movedJson.toByteArray(StandardCharsets.UTF_8))

        // Only rewritten entries are listed, for example Z:\Media → \\nas\media.
        val folders = if (changed) "; network drives as paths: " +
            src.folders.zip(mapped).filter { it.first != it.second }
                .joinToString { "${it.first} → ${it.second}" } else ""

        return Outcome(Result.MOVED,
            "server ${src.serverId}, certificate ${fingerprint?.take(16) ?: "none yet"}, " +
            "${src.tvs.size} TVs, account ${if (src.account != null) "linked" else "none"}: " +
            "$from → $to$folders$note")
    }

    /**
     * Rewrite a Windows path written with a mapped letter as the
     * UNC path behind it, so it survives where the letter is not.
     */
    fun mapDrive(path: String, unc: (Char) -> String?): String {
        // Matches a bare letter such as Z: or a rooted path such as Z:\x, but not Z:x. Group 2 is
        // empty for a bare letter.
        val m = Regex("""^([A-Za-z]):(\\.*)?$""").find(path) ?: return path
        // Trace: if unc('Z') gives "\\nas\media\ " this becomes \\nas\media, and z:\Films\ then
        // maps to \\nas\media\Films.
        val share = unc(m.groupValues[1][0].uppercaseChar())?.trim()?.trimEnd('\\') ?: return path
        // Only a share that starts with two backslashes is treated as a network target.
        if (!share.startsWith("\\\\")) return path   // SUBST and local drives are local
        return share + m.groupValues[2].trimEnd('\\')
    }

    /** HKCU\Network holds what `net use` established; gone once it lets go. */
    fun registryUnc(letter: Char): String? = runCatching {
        // A start failure or a run killed after 5 seconds yields null, and an error message
        // simply fails the regex below.
        val out = Ff.run(listOf("reg", "query", "HKCU\\Network\\$letter", "/v", "RemotePath"), timeoutMs = 5_000)?.second
            ?: return@runCatching null
        // A line such as "RemotePath    REG_SZ    \\nas\media" yields \\nas\media.
        Regex("""RemotePath\s+REG_\w+\s+(.+)""").find(out)?.groupValues?.get(1)?.trim()
    }.getOrNull()

    /**
     * The folder is named replaced- plus the local time in yyyyMMdd-HHmmss, with -2, -3 and so on
     * appended until the name is free. The marker is copied too, so a retired identity stays
     * retired in the backup.
     */
    private fun backUp(dir: Path, at: Long): Path {
        val stamp = java.time.LocalDateTime.ofInstant(
            java.time.Instant.ofEpochMilli(at), java.time.ZoneId.systemDefault())
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        var out = dir.resolve("replaced-$stamp")
        var n = 2
        while (Files.exists(out)) out = dir.resolve("replaced-$stamp-${n++}")
        Files.createDirectories(out)
        for (name in FILES + MARKER) {
            val f = dir.resolve(name)
            if (Files.isRegularFile(f)) Files.copy(f, out.resolve(name), StandardCopyOption.COPY_ATTRIBUTES)
        }
        return out
    }

    private fun writeAtomically(file: Path, bytes: ByteArray) {
        // The temporary file sits in the same directory, so the atomic move stays within one file
        // system. Files.write truncates any leftover .tmp.
        val tmp = file.resolveSibling("${file.fileName}.tmp")
        Files.write(tmp, bytes)
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Handles `--migrate` and `--remember-ffmpeg`; returns the exit code. */
    fun cli(opts: Options): Int {
        // Only the migration sets the code; ffmpeg problems are printed but leave it unchanged.
        var code = 0
        opts.migrate?.let { (from, to) ->
            val o = move(from, to, ::registryUnc)
            println("migrate: $o")
            code = o.result.exit
        }
        opts.rememberFfmpeg?.let { dir ->
            val tools = FfTools.find(null)
            runCatching {
                Files.createDirectories(dir)
                // If java.home is unset, Paths.get fails and program becomes null.
                val program = runCatching {
                    java.nio.file.Paths.get(System.getProperty("java.home"))
                        .toAbsolutePath().parent
                }.getOrNull()
                println("ffmpeg: ${FfTrust.remember(tools, dir.resolve(WinService.FFMPEG_HINT), program)}")
            }.onFailure { println("ffmpeg: could not remember it: ${it.message}") }
        }
        return code
    }

    class Outcome(val result: Result, val message: String) {
        /**
         * Prints, for example, "moved: server …" or "conflict: …".
         */
        override fun toString() = "${result.name.lowercase()}: $message"
    }
}

/*
 * Keeps the scheduler's state as JSON in one file under a data directory, next to a directory path
 * it also owns. read and change take the same lock, so a change's read, transform and write never
 * interleave with other calls on the same instance. read falls back to defaults when the file is
 * missing or anything fails. change writes a temporary file and moves it over the real one
 * atomically, and only logs a failed write.
 */
package app.belnotia.home

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Persistência do agendador: o arquivo `update.json` e a pasta `update`. */
class UpdateFiles(private val dataDir: Path) {
    /**
     * Shared by read and change; change calls read while holding it, which works because JVM
     * monitors are reentrant.
     */
    private val lock = Any()
    private val file get() = dataDir.resolve(FILE)
    fun updateDir(): Path = dataDir.resolve(DIR)

    /** Lê o estado, ou o padrão se ainda não houve escrita (ou se o arquivo não puder ser lido). */
    fun read(): UpdateSaved = synchronized(lock) {
        // Any exception thrown while reading or decoding becomes null here and so yields the
        // default state.
        runCatching { if (Files.isRegularFile(file)) decode(Files.readString(file, StandardCharsets.UTF_8)) else null }
            .getOrNull() ?: UpdateSaved()
    }

    /** Lê, transforma e regrava o estado todo, de ponta a ponta sob o lock. */
    fun change(f: (UpdateSaved) -> UpdateSaved): UpdateSaved = synchronized(lock) {
        val next = f(read())
        runCatching {
            Files.createDirectories(dataDir)
            // The temporary name is one that owns also recognizes.
            val tmp = dataDir.resolve("$FILE.tmp")
            Files.writeString(tmp, encode(next), StandardCharsets.UTF_8)
            // If atomic moves are unsupported, this throws and the previous file stays untouched.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { Log.warn("update: could not write $FILE: ${it.message}") }
        // Returned even when the write failed, so a later read may still give the older state.
        next
    }

    companion object {
        const val FILE = "update.json"
        const val DIR = "update"

        /** Diz se o nome é um dos arquivos ou pastas do agendador. */
        fun owns(name: String) = name == FILE || name == "$FILE.tmp" || name == DIR

        fun encode(s: UpdateSaved): String = Json.write(mapOf(
            "auto" to s.auto, "checkedAt" to s.checkedAt,
            "found" to s.found, "failures" to s.failures,
            "pending" to s.pending?.let {
                mapOf("from" to it.from, "to" to it.to, "serverId" to it.serverId,
                    "fingerprint" to it.fingerprint, "at" to it.at)
            },
            "done" to s.done?.let {
                mapOf("from" to it.from, "to" to it.to, "at" to it.at, "kept" to it.kept)
            },
        ))

        fun decode(text: String): UpdateSaved {
            val o = Json.obj(text)
            // Keeps only String keys with Number values, so {"a": 3.0, "b": "x"} gives {a=3}.
            fun longs(m: Any?) = (m as? Map<*, *>)?.mapNotNull { (k, v) ->
                if (k is String && v is Number) k to v.toLong() else null
            }?.toMap() ?: emptyMap()
            return UpdateSaved(
                auto = o["auto"] as? Boolean ?: true,
                checkedAt = (o["checkedAt"] as? Number)?.toLong() ?: 0,
                found = longs(o["found"]),
                failures = longs(o["failures"]).mapValues { it.value.toInt() },
                pending = (o["pending"] as? Map<*, *>)?.let { p ->
                    Pending(
                        from = p["from"] as? String ?: return@let null,
                        to = p["to"] as? String ?: return@let null,
                        serverId = p["serverId"] as? String ?: "",
                        fingerprint = p["fingerprint"] as? String ?: "",
                        at = (p["at"] as? Number)?.toLong() ?: 0,
                    )
                },
                done = (o["done"] as? Map<*, *>)?.let { d ->
                    Done(
                        from = d["from"] as? String ?: "",
                        to = d["to"] as? String ?: return@let null,
                        at = (d["at"] as? Number)?.toLong() ?: 0,
                        kept = d["kept"] == true,
                    )
                },
            )
        }
    }
}

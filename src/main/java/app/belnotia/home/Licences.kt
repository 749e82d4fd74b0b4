/*
 * Reads the bundled licence inventory once, on first use, and serves it two ways: a JSON list of
 * entries without the texts, and the raw bytes of one licence file. Both listJson and text go
 * through entries, so whichever is called first parses index.tsv, and text only answers for names
 * that some entry lists.
 */
package app.belnotia.home

/**
 * Las licencias de lo que la casa enlaza.
 *
 * Los textos van al jar bajo `licenses/`, junto con su inventario
 * (`index.tsv`): una línea por pieza, con los campos separados por tabuladores.
 */
object Licences {

    class Entry(
        val id: String,
        val name: String,
        val version: String,
        /** Módulos que la pieza agrupa; 1 si el índice no trae un número. */
        val modules: Int,
        val licence: String,
        /** Los ficheros a los que el índice apunta. */
        val files: List<String>,
    )

    /**
     * Returns null when nothing exists under /licenses/ with that name; the stream is closed once
     * it has been read whole.
     */
    private fun resource(name: String): ByteArray? =
        Licences::class.java.getResourceAsStream("/licenses/$name")?.use { it.readBytes() }

    /**
     * A missing index gives an empty list, so listJson yields an empty array and text always
     * returns null.
     */
    val entries: List<Entry> by lazy {
        val tsv = resource("index.tsv")?.toString(Charsets.UTF_8) ?: return@lazy emptyList()
        tsv.lineSequence()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .mapNotNull { line ->
                val f = line.split('\t')
                // Lines with fewer than six tab-separated fields are dropped; fields past the
                // sixth are ignored.
                if (f.size < 6) return@mapNotNull null
                // For example "a\tA\t\tx\tMIT\tA.txt  B.txt" gives version "", modules 1 and files
                // [A.txt, B.txt]; listJson later writes the empty version as null.
                Entry(
                    id = f[0],
                    name = f[1],
                    version = f[2],
                    modules = f[3].toIntOrNull() ?: 1,
                    licence = f[4],
                    files = f[5].split(' ').filter { it.isNotBlank() },
                )
            }
            .toList()
    }

    /** Índice ligero, sin los textos. */
    fun listJson(): String = Json.write(
        entries.map { mapOf("id" to it.id, "name" to it.name,
            "version" to it.version.ifEmpty { null }, "modules" to it.modules,
            "licence" to it.licence, "files" to it.files) },
    )

    /**
     * El texto de uno de los ficheros referenciados por el índice. Solo ésos
     * se sirven.
     */
    fun text(file: String?): ByteArray? =
        file?.takeIf { f -> entries.any { f in it.files } }?.let(::resource)
}

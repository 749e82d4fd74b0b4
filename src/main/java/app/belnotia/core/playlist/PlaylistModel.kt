/*
 * Shrinks a parsed entry for retention by keeping a fixed set of attributes, swapping repeated
 * logo and group-title strings for one pooled instance, and using shared empty collections. The
 * pool maps each string to itself, so the first instance seen is what later entries reuse, which
 * only works if one pool spans the whole parse.
 */
package app.belnotia.core.playlist

/** Atributos que sobreviven a la compactación de entrada (ver [compact]). */
private val KEPT_ATTRIBUTES = setOf(
    "tvg-id", "tvg-name", "tvg-logo",
    "catchup", "catchup-days", "catchup-source", "tvg-rec", "timeshift",
    "user-agent",
)

/**
 * Compacta una [RawEntry]: conserva solo [KEPT_ATTRIBUTES] y sustituye colecciones vacías
 * por las instancias vacías compartidas.
 *
 * Acepta [pool] para compartir instancias `String` entre entries (group-title y tvg-logo se
 * repiten en muchas entries). Pasa el mismo pool en todo el ciclo de parseo.
 */
fun RawEntry.compact(pool: MutableMap<String, String>): RawEntry {
    // With no attributes, the shared empty map replaces the entry's own map.
    val kept = if (attributes.isEmpty()) {
        emptyMap()
    } else if (attributes.keys.all { it in KEPT_ATTRIBUTES } && attributes.size <= 3) {
        // Fast path: ya compacta; solo re-internar el logo.
        attributes.mapValues { (k, v) -> if (k == "tvg-logo") pool.compactShared(v)!! else v }
    } else {
        // Reached when a key is not kept or there are more than three attributes, e.g. {tvg-id,
        // group-title, tvg-logo} keeps tvg-id and the pooled logo.
        HashMap<String, String>(8).also { m ->
            for ((k, v) in attributes) if (k in KEPT_ATTRIBUTES) m[k] = if (k == "tvg-logo") pool.compactShared(v)!! else v
        }
    }
    // Other fields carry over unchanged, and a null groupTitle stays null because compactShared
    // passes null through.
    return copy(
        attributes = kept,
        groupTitle = pool.compactShared(groupTitle),
        vlcOptions = if (vlcOptions.isEmpty()) emptyMap() else vlcOptions,
        kodiProperties = if (kodiProperties.isEmpty()) emptyMap() else kodiProperties,
        extraDirectives = if (extraDirectives.isEmpty()) emptyList() else extraDirectives,
    )
}

/** Comparte instancias `String` de valores repetidos (logo/group-title) entre entries. */
private fun MutableMap<String, String>.compactShared(s: String?): String? =
    s?.let { this.getOrPut(it) { it } }

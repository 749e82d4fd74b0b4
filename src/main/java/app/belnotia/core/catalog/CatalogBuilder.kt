/*
 * Reads catch-up days from an entry's attributes. It also builds a whole Catalog in memory by
 * feeding every input, in list order, through a CatalogAssembler that writes to a
 * CatalogAccumulator.
 */
package app.belnotia.core.catalog

import app.belnotia.core.playlist.RawEntry

/** Construye el [Catalog] de una lista de entradas YA analizadas. */
object CatalogBuilder {

    /**
     * Días de catch-up de una entrada, leídos de sus atributos de timeshift.
     * `null` = sin timeshift. Compartida con [CatalogAssembler].
     */
    fun catchupDays(e: RawEntry): Int? {
        // El primer atributo con un número entero manda.
        val days = listOf("catchup-days", "tvg-rec", "timeshift").firstNotNullOfOrNull {
            e.attributes[it]?.trim()?.toIntOrNull()
        }
        // For example, catchup-days "0" gives null even when a catchup flag is set, and tvg-rec "
        // 7 " gives 7; with no number at all, any non-blank catchup gives 1.
        return when {
            // Un número manda: 0 explícito significa sin replay, aunque haya bandera.
            days != null -> days.takeIf { it > 0 }
            e.attributes["catchup"].isNullOrBlank() -> null
            // Solo la bandera "catchup": un día.
            else -> 1
        }
    }

    fun build(inputs: List<CatalogInput>): Catalog {
        val out = CatalogAccumulator()
        val assembler = CatalogAssembler(out)
        // List order fixes channel numbers and show indices.
        for (input in inputs) assembler.add(input)
        return out.catalog()
    }
}

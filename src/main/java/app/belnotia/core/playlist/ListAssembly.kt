/*
 * Routes each entry through identity assignment and the catalog assembler, and counts every item
 * added. add encodes the entry's identity facts, asks the reconciler for an id, emits an
 * id-tab-facts line through onIdentity, then hands the entry to the assembler. addShow skips
 * identity and goes straight to the assembler. The channel, movie and series counts are read live
 * from the assembler.
 */
package app.belnotia.core.playlist

import app.belnotia.core.catalog.CatalogAssembler
import app.belnotia.core.catalog.CatalogInput
import app.belnotia.core.catalog.CatalogSink
import app.belnotia.core.identity.IdentityFacts
import app.belnotia.core.identity.IdentitySnapshotCodec
import app.belnotia.core.identity.StreamingReconciler
import app.belnotia.core.normalize.TitleAnalysis

/** Feeds entries into the catalog assembler and keeps running totals. */
class ListAssembly(
    private val reconciler: StreamingReconciler,
    sink: CatalogSink,
    private val onIdentity: (sidecarLine: String) -> Unit,
) {
    private val assembler = CatalogAssembler(sink)
    var entries: Int = 0
        private set

    val channels: Int get() = assembler.channels

    val movies: Int get() = assembler.movies

    val series: Int get() = assembler.series

    fun add(entry: RawEntry, analysis: TitleAnalysis, facts: IdentityFacts) {
        val line = IdentitySnapshotCodec.encodeFacts(facts)
        val id = reconciler.assign(facts, line)
        onIdentity("$id\t$line")
        assembler.add(CatalogInput(id, entry, analysis, facts))
        entries += 1
    }

    fun addShow(analysis: TitleAnalysis, title: String, group: String, cover: String?, source: String) {
        assembler.show(analysis, title, group, cover, source)
        entries += 1
    }
}

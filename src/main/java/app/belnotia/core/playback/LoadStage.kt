/*
 * The four stages in order; their weights sum to 1.0 and split the pie.
 */
package app.belnotia.core.playback

/** Etapa real del playback. No son escenas para animar: son cosas que ocurren. */
enum class LoadStage(val weight: Double) {
    FIND(0.15),
    CONNECT(0.15),
    PREPARE(0.10),
    BUFFER(0.60),
}

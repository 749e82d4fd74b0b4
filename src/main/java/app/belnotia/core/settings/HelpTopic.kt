package app.belnotia.core.settings

/** Un bloque de contenido (Ayuda / Novedades). */
class HelpTopic(
    /** Ancla de buscador a la que responde este bloque. */
    val anchor: String,
    /** Título del bloque. */
    val title: String,
    val lines: List<HelpLine>,
    /** Qué es lo que se mira, antes que las teclas. */
    val intro: String? = null,
    /** Lo que conviene saber sin que se pregunte. */
    val note: String? = null,
)

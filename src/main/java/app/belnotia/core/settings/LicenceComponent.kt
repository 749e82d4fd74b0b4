package app.belnotia.core.settings

/**
 * Una pieza que viaja dentro del paquete de Belnotia: tanto un artefacto como una
 * fuente traída. Puro texto.
 */
class LicenceComponent(
    val id: String,
    val name: String,
    /** Versión empaquetada; null cuando la pieza no dice la suya. */
    val version: String?,
    /** Número de módulos de la pieza. */
    val modules: Int,
    val licence: String,
    /** Las rutas que la tienen dentro del paquete. */
    val files: List<String>,
)

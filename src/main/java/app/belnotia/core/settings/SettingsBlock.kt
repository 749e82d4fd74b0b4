package app.belnotia.core.settings

/** Un bloque interno de la vista de ajustes. */
class SettingsBlock(
    val anchor: String,
    /** Título del grupo que lo agrupa (cabecera) o null si va suelto. */
    val group: String?,
)

package app.belnotia.core.settings

/**
 * Una entrada del buscador. Puro dato.
 */
class SettingsEntry(
    /** id del ajuste o clave estable para entradas de acción. */
    val id: String,
    /** Sección destino. */
    val section: String,
    val label: String,
    /** Sinónimos, dialectos y prefijos dictables separados por espacios. */
    val words: String,
    /** Ancla del control en la IU. */
    val anchor: String = id,
    /** Título del grupo del control, o null si va suelto. */
    val group: String? = null,
    /** Pista que se lee con la entrada. */
    val hint: String? = null,
    /** En qué plataforma se ofrece. */
    val android: Boolean = true,
    val webos: Boolean = true,
    /** Entrada propia del flavor con licenciamiento de medios. */
    val licensing: Boolean = false,
) {
    /** Si la entrada se ofrece en una plataforma dada. [licensingUi] dice si el
     * flavor trae su UI propia de gestión de licencias de medios. */
    fun on(platform: SettingsPlatform, licensingUi: Boolean) =
        (if (platform == SettingsPlatform.ANDROID) android else webos) &&
            (!licensing || licensingUi)
}

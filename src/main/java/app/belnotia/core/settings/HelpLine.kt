package app.belnotia.core.settings

/** Una línea de la referencia: texto plano, sus teclas y su nota de contexto. */
class HelpLine(
    /** El texto que se lee, ya bajado a palabras ("confirmar"). */
    val text: String,
    /** Los códigos crudos de las teclas ("OK"). */
    val keys: List<String> = emptyList(),
    /** La tecla en forma de icono del teclado, a la izquierda de la línea. */
    val lead: String? = null,
    /** De qué página sale, cuando no se lee en ella ("ver en Canales"). */
    val context: String? = null,
    /** En qué plataforma sirve la línea. */
    val android: Boolean = true,
    val webos: Boolean = true,
) {
    /** Las [keys] que se leen como palabra y no se ponen en mayúsculas: "Pág +", "0–9". */
    val wordKeys: List<String> get() = keys.filter { k -> k.any { it.isLowerCase() } }
}

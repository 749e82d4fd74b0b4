package app.belnotia.core.settings

/**
 * Un trozo de un aviso de licencia: un párrafo, un ítem de viñeta o la regla
 * que separa dos avisos ([rule]). [opens] dice si el trozo empieza un aviso nuevo.
 */
class LicenceBlock(val text: String, val opens: Boolean, val rule: Boolean)

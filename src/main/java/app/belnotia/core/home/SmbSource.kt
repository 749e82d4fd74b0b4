/*
 * `smb://` links, the SMB sibling of HomeSource and BelnotiaHome. A list link is
 * `smb://<pc>/<share>?n=<name>` and an item link is `smb://<pc>/<share>/<seg>/<seg>` with no `?`.
 * Every part travels pct-encoded, so any file name (spaces, `#`, `%`, `?`, non-ASCII) round-trips
 * through item and itemPath. Paths given and returned here use backslash separators, relative to
 * the share.
 */
package app.belnotia.core.home

object SmbSource {
    private const val SCHEME = "smb://"

    /** Si es un enlace de lista SMB (`smb://…?…`). */
    fun isSmb(url: String?): Boolean = url != null && url.startsWith(SCHEME) && url.contains('?')

    /** Enlace de un fichero: `smb://` sin `?`. */
    fun isItem(url: String): Boolean = url.startsWith(SCHEME) && !url.contains('?')

    /** Nombre mostrable de la lista (`n=`); null si falta, está vacío o no es lista SMB. */
    fun name(url: String): String? {
        if (!isSmb(url)) return null
        // The first `n=` wins, as in HomeSource and BelnotiaHome.
        return url.substringAfter('?').split('&').firstOrNull { it.startsWith("n=") }
            ?.substringAfter('=')?.let { pctDecode(it) }?.ifEmpty { null }
    }

    /** Equipo (host) del enlace, decodificado; null si no es un enlace SMB o no lo trae. */
    fun pc(url: String): String? {
        if (!url.startsWith(SCHEME)) return null
        return pctDecode(url.removePrefix(SCHEME).substringBefore('?').substringBefore('/')).ifEmpty { null }
    }

    /** Enlace de un fichero a partir de su ruta relativa al recurso, con barras invertidas. */
    fun item(pc: String, share: String, path: String): String {
        // Empty segments are dropped, so "\a\\b\" gives "a/b"; each segment is encoded alone.
        val segments = path.split('\\').filter { it.isNotEmpty() }.joinToString("/") { pctEncode(it) }
        return "$SCHEME${pctEncode(pc)}/${pctEncode(share)}/$segments"
    }

    /** Ruta del fichero dentro del recurso, con barras invertidas; null si no es ítem o no la trae. */
    fun itemPath(url: String): String? {
        if (!isItem(url)) return null
        val parts = url.removePrefix(SCHEME).split('/')
        // pc and share come first; what follows is the path.
        val path = parts.drop(2).filter { it.isNotEmpty() }
        return if (path.isEmpty()) null else path.joinToString("\\") { pctDecode(it) }
    }
}

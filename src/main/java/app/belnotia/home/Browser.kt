/*
 * Opens a URL for the user. On Windows it tries an Edge app-mode window first. Otherwise, or when
 * that fails, it uses the Desktop API and then rundll32.
 */
package app.belnotia.home

import java.awt.Desktop
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths

/** Abre una URL en el navegador por defecto. */
object Browser {

    /**
     * En Windows se lanza Edge en MODO APP: una ventana propia (sin barra de
     * pestañas/navegador), con tamaño fijo. Si no está Edge o no arranca, cae
     * al navegador por defecto.
     */
    fun open(url: String) {
        val windows = System.getProperty("os.name").startsWith("Windows")
        if (windows) {
            // Busca msedge.exe bajo las carpetas de programas conocidas.
            val edge = arrayOf("ProgramFiles(x86)", "ProgramFiles", "LOCALAPPDATA")
                .mapNotNull(System::getenv)
                .map { Paths.get(it, "Microsoft", "Edge", "Application", "msedge.exe") }
                .firstOrNull(Files::isRegularFile)
            // The candidate paths are checked in the order ProgramFiles(x86), ProgramFiles, then
            // LOCALAPPDATA, and unset variables are skipped. Only a failure to start the process
            // triggers the fallback. An Edge window that exits later is not detected.
            if (edge != null && runCatching {
                    ProcessBuilder(edge.toString(), "--app=$url", "--window-size=1120,820").start()
                }.isSuccess) return
        }
        openInBrowser(url)
    }

    /** Navegador por defecto: Desktop, y en Windows `rundll32` si Desktop no
     *  está disponible o falla. */
    private fun openInBrowser(url: String) {
        // Any exception, including a malformed URI, becomes false so the Windows fallback still
        // runs.
        val viaDesktop = runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
                true
            } else false
        }.getOrDefault(false)
        // On a system other than Windows without Desktop browsing, nothing opens, and a rundll32
        // failure is swallowed silently.
        if (!viaDesktop && System.getProperty("os.name").startsWith("Windows")) {
            runCatching { ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start() }
        }
    }
}

/*
 * Builds a system-tray icon with a popup menu of open, optional autostart toggle, extra launchers
 * and quit, and keeps it in the shared icon field. show must succeed before notify and tooltip
 * have any effect, and remove clears the icon so later calls do nothing again. Menu actions other
 * than quit are handed to later, which runs each on a fresh daemon thread and logs any throwable
 * instead of letting it reach the event code.
 */
package app.belnotia.home

import java.awt.CheckboxMenuItem
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon

/**
 * The system-tray icon with its popup menu.
 */
class Tray(
    private val pageUrl: () -> String,
    private val quitLabel: String = I18n.tr("Cerrar Belnotia en casa"),
    private val autostart: Boolean = true,
    private val onOpen: () -> Unit = { Browser.open(pageUrl()) },
    // Launchers shown above the quit item.
    private val extra: List<Pair<String, () -> Unit>> = emptyList(),
    private val onQuit: () -> Unit
) {
    // Set only after the tray accepted the icon; stays null when show returns false.
    private var icon: TrayIcon? = null

    /**
     * Runs a tray action on its own daemon thread, off the event-dispatch
     * thread, and logs a failure instead of propagating it.
     */
    private fun later(what: () -> Unit) {
        val thread = Thread({
            try {
                what()
            } catch (e: Throwable) {
                Log.warn("tray: ${e.message}")
            }
        }, "tray-action")
        // A daemon thread does not keep the JVM running, so a stuck action cannot block exit after
        // quit.
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Puts the icon and its menu into the system tray.
     *
     * @return `true` if an icon was created
     */
    fun show(): Boolean {
        // With no display or no tray support nothing is built, icon stays null and the caller gets
        // false.
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) return false
        return try {
            val menu = PopupMenu().apply {
                add(MenuItem(I18n.tr("Abrir Belnotia en casa")).apply { addActionListener { later(onOpen) } })
                // The checkbox shows the autostart state and writes changes back.
                if (autostart && Autostart.available) {
                    // Added only when the constructor flag and Autostart.available both hold; the
                    // initial tick comes from Autostart.enabled().
                    add(CheckboxMenuItem(I18n.tr("Iniciar con Windows"), Autostart.enabled()).apply {
                        // Show the state that Autostart.set reports.
                        addItemListener { state = Autostart.set(state) }
                    })
                }
                extra.forEach { (label, action) ->
                    add(MenuItem(label).apply { addActionListener { later(action) } })
                }
                addSeparator()
                // Quit is called directly in the listener, not through later, so it runs on the
                // thread that delivers the menu event.
                add(MenuItem(quitLabel).apply { addActionListener { onQuit() } })
            }
            val t = TrayIcon(image(), I18n.tr("Belnotia en casa"), menu).apply {
                isImageAutoSize = true
                // Activating the icon itself does the same as the first menu item.
                addActionListener { later(onOpen) }
            }
            // If this add throws, the catch below logs it, icon is never assigned and show returns
            // false.
            SystemTray.getSystemTray().add(t)
            icon = t
            true
        } catch (e: Throwable) {
            Log.warn("no tray icon: ${e.message}")
            false
        }
    }

    /** Shows an informational message from the tray icon, if there is one. */
    fun notify(title: String, text: String) {
        icon?.displayMessage(title, text, TrayIcon.MessageType.INFO)
    }

    /** Replace the hover text only when it changed. */
    fun tooltip(text: String) {
        // The text is assigned only when it differs from the current tooltip, so repeated
        // identical calls change nothing.
        icon?.let { if (it.toolTip != text) it.toolTip = text }
    }

    /** Take our icon out of the notification area, ignoring any failure. */
    fun remove() {
        // Failures are swallowed and icon is cleared anyway, so a second call is harmless.
        icon?.let { runCatching { SystemTray.getSystemTray().remove(it) } }
        icon = null
    }

    /** Tray image sized for the reported tray icon size and the screen scale. */
    private fun image(): Image {
        // Falls back to 16 and a scale of 1.0 when either value cannot be read; for example,
        // reported 16 at scale 1.5 asks TrayIcons for 24 physical pixels.
        val reported = runCatching { SystemTray.getSystemTray().trayIconSize.height }.getOrDefault(16)
        val scale = runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
                .defaultConfiguration.defaultTransform.scaleY
        }.getOrDefault(1.0)
        return TrayIcons.image(TrayIcons.physicalSize(reported, scale))
    }
}

/*
 * Works out how the program is installed from a service flag, the launcher path and the
 * LOCALAPPDATA folder.
 */
package app.belnotia.home

import java.nio.file.Paths

enum class InstallMode {
    SERVICE,
    USER_LOCAL,
    USER_ADMIN,
    NONE;

    /**
     * Only SERVICE and USER_LOCAL are unattended.
     */
    val unattended get() = this == SERVICE || this == USER_LOCAL

    companion object {
        fun of(
            service: Boolean,
            launcher: String? = System.getProperty("belnotia.launcher"),
            localAppData: String? = System.getenv("LOCALAPPDATA"),
        ): InstallMode {
            if (service) return SERVICE
            if (launcher == null) return NONE
            if (!launcher.endsWith(".exe", ignoreCase = true)) return NONE

            val exePath = runCatching { Paths.get(launcher).toAbsolutePath().normalize() }.getOrNull() ?: return NONE
            val local = localAppData?.let { runCatching { Paths.get(it).toAbsolutePath().normalize() }.getOrNull() }
            // A launcher under the LOCALAPPDATA path gives USER_LOCAL. Any other path gives
            // USER_ADMIN, as does a missing or unparsable LOCALAPPDATA value.
            return if (local != null && exePath.startsWith(local)) USER_LOCAL else USER_ADMIN
        }
    }
}

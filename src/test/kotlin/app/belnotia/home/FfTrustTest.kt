package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryFlag
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.UserPrincipal

/** What `--remember-ffmpeg` leaves for the service, with the access lists handed in. */
class FfTrustTest {
    @TempDir lateinit var dir: Path

    private val admin = UserPrincipal { "Administradores" }
    private val user = UserPrincipal { "ana" }

    private fun entry(who: UserPrincipal, vararg perms: AclEntryPermission, inheritOnly: Boolean = false) =
        AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(who).setPermissions(*perms)
            .apply { if (inheritOnly) setFlags(AclEntryFlag.INHERIT_ONLY) }.build()

    /** Everything is the admins', except what [extra] grants on a path. */
    private fun acls(extra: Map<Path, List<AclEntry>> = emptyMap(), link: Path? = null) = object : FfTrust.Acls {
        override fun owner(p: Path) = admin
        override fun entries(p: Path) = listOf(entry(admin, AclEntryPermission.WRITE_DATA)) + extra[p].orEmpty()
        override fun linked(p: Path) = p == link
    }

    @Test
    fun `a safe folder is remembered, an unsafe one is copied beside the program and the hint dropped`() {
        val ff = Files.createDirectories(dir.resolve("ff")).toRealPath()
        listOf("ffmpeg", "ffprobe", "avcodec.dll", "readme.txt").forEach { Files.writeString(ff.resolve(it), it) }
        val tools = FfTools(ff.resolve("ffmpeg"), ff.resolve("ffprobe"))
        val hint = dir.resolve("ffmpeg.txt")
        val program = dir.resolve("program")
        fun trust(a: FfTrust.Acls) = FfTrust(a) { dir }

        // Reading only, or a right that applies to children only, is no writer.
        val readers = acls(mapOf(ff to listOf(entry(user, AclEntryPermission.READ_DATA),
            entry(user, AclEntryPermission.WRITE_DATA, inheritOnly = true))))
        assertEquals("$ff (safe for the service)", FfTrust.remember(tools, hint, program, trust(readers)))
        assertEquals(ff.toString(), Files.readString(hint))

        // A user who may append to ffprobe makes the folder unsafe: its tools and DLLs are copied.
        val writable = acls(mapOf(tools.ffprobe to listOf(entry(user, AclEntryPermission.APPEND_DATA))))
        val said = FfTrust.remember(tools, hint, program, trust(writable))
        assertTrue(said.startsWith("$ff is not safe for the service (ana can change ${tools.ffprobe})"), said)
        assertFalse(Files.exists(hint))
        assertEquals(setOf("ffmpeg", "ffprobe", "avcodec.dll"),
            Files.list(program.resolve("ffmpeg")).use { s -> s.map { it.fileName.toString() }.toList().toSet() })

        // A link anywhere on the way up, or an unreadable reference folder, fails shut.
        assertFalse(trust(acls(link = ff.parent)).safe(tools))
        assertFalse(FfTrust(acls()) { null }.safe(tools))
    }
}

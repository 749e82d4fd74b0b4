/*
 * Judges whether a folder of tools and the files in it may be run by the service, by reading
 * owners and access lists through a swappable Acls. The trusted set is read once, lazily, from the
 * writers of the reference folder, and every later check compares owners and writers against it.
 * safe checks the given files, then the folder and each parent up to the root, and stops at the
 * first failure with one reason. remember runs that check on found tools, then writes or removes
 * the hint, copying the tools into the program's folder when the check fails.
 */
package app.belnotia.home

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryFlag
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.UserPrincipal
import kotlin.text.Charsets

/**
 * Decides whether the tools the service is going to run are safe.
 *
 * Trust is not determined by the folder, but by who gets to write in it. The
 * trusted users are those who can write in Windows' folder. Every file and
 * folder from the tools up to, but not including, the disk's root must be owned
 * by one of those and not be writable by anyone else, and there must not be a
 * link in the way.
 *
 * The rules go through [Acls]; the default one reads the access lists of the
 * NTFS drive.
 */
class FfTrust(
    private val acls: Acls = Acls.Windows,
    private val reference: () -> Path? = { systemRoot() },
) {
    /**
     * The users who write in the system's folder, or null if there are none or
     * the access list cannot be read. Computed once.
     */
    val trusted: Set<UserPrincipal>? by lazy {
        // A null reference or an unreadable list gives null, and an empty set is turned into null
        // too, so safe always refuses rather than trusting nobody's writes.
        reference()?.let { writers(it)?.takeIf { w -> w.isNotEmpty() } }
    }

    /**
     * Windows' access lists: per component, who owns it, who writes in it, and
     * if there is a link.
     */
    interface Acls {
        /** The owner, or null if it cannot be read: the rule fails shut. */
        fun owner(p: Path): UserPrincipal?

        /** The access list, or null if it cannot be read: the rule fails shut. */
        fun entries(p: Path): List<AclEntry>?

        /** Whether the object is a link, a junction, or any other reparse point. */
        fun linked(p: Path): Boolean

        object Windows : Acls {
            /**
             * NOFOLLOW_LINKS makes owner and acl describe a link itself, not its target.
             */
            private fun view(p: Path) =
                Files.getFileAttributeView(p, AclFileAttributeView::class.java, LinkOption.NOFOLLOW_LINKS)

            override fun owner(p: Path): UserPrincipal? = runCatching { view(p)?.owner }.getOrNull()
            override fun entries(p: Path): List<AclEntry>? = runCatching { view(p)?.acl }.getOrNull()
            /**
             * A path that does not exist makes toRealPath throw, which counts as a link. The
             * comparison ignores case, so C:\Tools and c:\tools match, but a junction from
             * C:\Tools to D:\ff does not.
             */
            override fun linked(p: Path): Boolean =
                runCatching { !p.toRealPath().toString().equals(p.toAbsolutePath().normalize().toString(), ignoreCase = true) }
                    .getOrDefault(true)    // if it cannot be checked, it does not pass
        }
    }

    /** Who is allowed to write in [p], or null if its access list cannot be read. */
    private fun writers(p: Path): Set<UserPrincipal>? {
        val acl = acls.entries(p) ?: return null
        // Only ALLOW entries are counted, and INHERIT_ONLY entries are skipped because they apply
        // to children, not to p. An entry granting READ_DATA and APPEND_DATA makes its principal a
        // writer.
        return acl.filter {
            it.type() == AclEntryType.ALLOW &&
                AclEntryFlag.INHERIT_ONLY !in it.flags() &&
                it.permissions().any { perm -> perm in WRITE }
        }.map { it.principal() }.toSet()
    }

    /**
     * Is this tree safe: are the files and the folders above them owned and
     * writable only by trusted users, with no link in the way?
     *
     * @param why the reason, when it is not.
     */
    fun safe(dir: Path, files: List<Path>, why: (String) -> Unit = {}): Boolean {
        val ok = trusted ?: run {
            why("the access list of Windows' folder could not be read")
            return false
        }
        // For dir C:\Tools\ff with ffmpeg.exe and ffprobe.exe, the chain is the two files,
        // C:\Tools\ff, then C:\Tools. C:\ has no parent and is left out. The files are used as
        // given, not normalized.
        val chain = buildList {
            addAll(files)
            var d: Path? = dir.toAbsolutePath().normalize()
            while (d != null && d.parent != null) { add(d); d = d.parent }
            // the disk's root has no parent, so it is not checked
        }
        for (p in chain) {
            // The link test comes first, so an owner or access list is never read from a link.
            if (acls.linked(p)) { why("$p is a link"); return false }
            val owner = acls.owner(p) ?: run { why("the owner of $p could not be read"); return false }
            // Every trusted user comes from the reference folder's writers, so owning a tool
            // requires being one of them.
            if (owner !in ok) { why("$p belongs to ${owner.name}"); return false }
            val w = writers(p) ?: run { why("the access list of $p could not be read"); return false }
            // Only the first outsider is named, even if several can write.
            val stranger = w.firstOrNull { it !in ok }
            if (stranger != null) { why("${stranger.name} can change $p"); return false }
        }
        return true
    }

    /** Is this found tool set safe to run by the service? [safe], with its own folder and itself. */
    fun safe(tools: FfTools, why: (String) -> Unit = {}): Boolean =
        safe(tools.ffmpeg.parent, listOf(tools.ffmpeg, tools.ffprobe), why)

    companion object {
        /** The rights of someone who writes: change, create, or remove something. */
        val WRITE = setOf(
            AclEntryPermission.WRITE_DATA,
            AclEntryPermission.APPEND_DATA,
            AclEntryPermission.WRITE_NAMED_ATTRS,
            AclEntryPermission.DELETE,
            AclEntryPermission.DELETE_CHILD,
            AclEntryPermission.WRITE_ACL,
            AclEntryPermission.WRITE_OWNER,
        )

        /**
         * Windows' folder, which is what the trusted users are computed from;
         * null if it is not a directory.
         */
        fun systemRoot(): Path? =
            runCatching { Paths.get(System.getenv("SystemRoot") ?: "C:\\Windows") }.getOrNull()
                ?.takeIf { Files.isDirectory(it) }

        /**
         * What to leave in the hint the service reads.
         *
         * If the found tools are in a place that is safe, their folder is written
         * to the hint. Otherwise they are copied to `program/ffmpeg/` and the hint
         * is removed.
         */
        fun remember(found: FfTools?, hint: Path, program: Path?, trust: FfTrust = FfTrust()): String {
            if (found == null) {
                Files.deleteIfExists(hint)
                return "none found"
            }
            // toRealPath throws if ffmpeg no longer exists, and that exception leaves remember.
            val dir = found.ffmpeg.toRealPath().parent  // to the final file, not to the link that led to it
            val reason = StringBuilder()
            // safe stops at its first failure, so reason holds at most one message.
            val libs = Files.list(dir).use { files ->
                files.filter { Files.isRegularFile(it) && it.fileName.toString().lowercase().endsWith(".dll") }.toList()
            }
            return if (trust.safe(dir, listOf(found.ffmpeg, found.ffprobe) + libs) { reason.append(it) }) {
                // writeString creates or truncates the hint, so it holds only the resolved folder.
                Files.writeString(hint, dir.toString(), Charsets.UTF_8)
                "$dir (safe for the service)"
            } else {
                if (program == null) {
                    Files.deleteIfExists(hint)
                    "$dir is not safe for the service ($reason), and the program's folder is unknown: none"
                } else {
                    val to = program.resolve("ffmpeg")
                    Files.createDirectories(to)
                    // Files.list reads only the folder's top level, and use closes the listing.
                    // Names are compared lowercased, so FFmpeg.EXE matches ffmpeg.exe, and every
                    // .dll is copied along with the two tools.
                    Files.list(dir).use { files ->
                        files.filter { Files.isRegularFile(it) }
                            .filter {
                                val n = it.fileName.toString().lowercase()
                                n == found.ffmpeg.fileName.toString().lowercase() ||
                                    n == found.ffprobe.fileName.toString().lowercase() ||
                                    n.endsWith(".dll")
                            }
                            .forEach { f -> Files.copy(f, to.resolve(f.fileName.toString()), StandardCopyOption.REPLACE_EXISTING) }
                    }
                    // The hint is removed instead of pointing at the copy, so the service does not
                    // read the old folder.
                    Files.deleteIfExists(hint)
                    "$dir is not safe for the service ($reason): copied to $to"
                }
            }
        }
    }
}

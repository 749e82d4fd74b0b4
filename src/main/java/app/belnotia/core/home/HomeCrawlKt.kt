/*
 * Picks a video's group label from its shown folder path, as HomeCrawl.videos() does for every
 * row.
 */
@file:JvmName("HomeCrawlKt")

package app.belnotia.core.home

/**
 * The group a row belongs under: the outermost folder on its path that is not a season folder.
 * When the path ends in a season folder, or its last plain folder is the file's own folder
 * (see [FileTitle.isOwnFolder]), that last plain folder is dropped before picking. Empty when no
 * folder is left.
 */
fun homeGroup(folders: List<String>, fileName: String): String {
    val inSeason = folders.lastOrNull()?.let(FileTitle::seasonOf) != null
    val plain = folders.filter { FileTitle.seasonOf(it) == null }
    // Plain folders [A, B] yield A when B is the file's own folder or sits above a season folder,
    // while plain [B] alone yields "".
    val own = plain.lastOrNull()?.takeIf { inSeason || FileTitle.isOwnFolder(it, fileName) }
    return (if (own != null) plain.dropLast(1) else plain).firstOrNull().orEmpty()
}

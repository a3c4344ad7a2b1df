/*
 * Copies the "resources" asset tree into no-backup storage and returns the directory. The
 * directory name comes from the package's lastUpdateTime, so each install or update unpacks
 * afresh. A ".unpacked" stamp is written only after the whole copy, so a directory without one is
 * treated as unfinished.
 */
package llc.konsensus.morningpaper

import android.content.Context
import java.io.File

/**
 * The engine's resources, unpacked from the assets into local files.
 */
object EngineFiles {

    /**
     * Unpack into a directory named by this build's update time.
     *
     * Directories left by earlier builds are deleted first.
     */
    fun unpack(context: Context): File {
        // lastUpdateTime changes with each install or update, giving a new directory name.
        val build = context.packageManager
            .getPackageInfo(context.packageName, 0).lastUpdateTime
        val base = context.noBackupFilesDir
        val dir = File(base, "resources-$build")
        val stamp = File(dir, ".unpacked")

        // The stamp exists only after a complete copy, so a stamped directory is reused as it is.
        if (stamp.exists()) return dir

        // Earlier builds' resources, and any unfinished unpacking.
        base.listFiles { f -> f.name.startsWith("resources-") }?.forEach { it.deleteRecursively() }

        copy(context, "resources", dir)
        stamp.writeText(build.toString())
        return dir
    }

    private fun copy(context: Context, path: String, to: File) {
        val children = context.assets.list(path)
        // AssetManager.list gives an empty array for a file path, so a path with no children is
        // opened as a file.
        if (children.isNullOrEmpty()) {
            // A file.
            to.parentFile?.mkdirs()
            context.assets.open(path).use { input -> to.outputStream().use { input.copyTo(it) } }
        } else {
            to.mkdirs()
            // The copy recurses, and the asset tree is mirrored name for name under [to].
            for (child in children) copy(context, "$path/$child", File(to, child))
        }
    }
}

/*
 * Stand-in: the memory files that the press prints into. Os.memfd_create gives a real temporary
 * file's descriptor, lseek and close work on it, and ParcelFileDescriptor.dup opens that same file
 * again (ShadowMemoryDescriptor.java), so what is written through the duplicate is read back
 * through the original.
 */
package stubs.web

import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

private val memory = ConcurrentHashMap<FileDescriptor, Pair<File, RandomAccessFile>>()

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowMemoryLinux : ShadowLinux() {
    @Implementation
    override fun memfd_create(name: String, flags: Int): FileDescriptor {
        val file = File.createTempFile(name, ".memfd").apply { deleteOnExit() }
        val open = RandomAccessFile(file, "rw")
        memory[open.fd] = file to open
        return open.fd
    }

    @Implementation
    fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long {
        val open = memory[fd]?.second ?: return 0
        open.seek(when (whence) {
            OsConstants.SEEK_CUR -> open.filePointer + offset
            OsConstants.SEEK_END -> open.length() + offset
            else -> offset
        })
        return open.filePointer
    }

    @Implementation
    fun close(fd: FileDescriptor) {
        val (file, open) = memory.remove(fd) ?: return
        open.close()
        file.delete()
    }

    companion object {
        /** The file behind a memory file's descriptor, for ShadowMemoryDescriptor.dup. */
        @JvmStatic fun file(fd: FileDescriptor): File? = memory[fd]?.first
    }
}

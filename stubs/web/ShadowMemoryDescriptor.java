/*
 * Stand-in: ParcelFileDescriptor.dup of a memory file (ShadowMemoryFiles.kt) opens that same file
 * again; any other descriptor is duplicated as Robolectric does it. In Java, as the static dup
 * hides Robolectric's own.
 */
package stubs.web;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowMemoryDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
        File file = ShadowMemoryLinux.file(fd);
        if (file == null) return ShadowParcelFileDescriptor.dup(fd);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}

package llc.konsensus.morningpaper

import android.content.Context
import java.io.File

/** Where on-device measurements are written. */
internal fun proofDir(context: Context): File = File(context.getExternalFilesDir(null), "proof")

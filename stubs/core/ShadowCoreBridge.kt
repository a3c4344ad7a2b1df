/*
 * Stand-in for the PaperBridge native library: a Robolectric shadow of CoreBridge's three natives,
 * which hands them to [Core], the core engine's stand-in in this JVM.
 */
package stubs.core

import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "llc.konsensus.morningpaper.CoreBridge", isInAndroidSdk = false)
class ShadowCoreBridge {
    companion object {
        @Implementation @JvmStatic
        fun nativeStart(config: ByteArray): Int = Core.start(json(config))

        @Implementation @JvmStatic
        fun nativeSend(request: ByteArray, tag: Long) = Core.send(json(request), tag)

        @Implementation @JvmStatic
        fun nativeBlob(tag: Long, bytes: ByteArray?, meta: ByteArray) = Core.reply(tag, json(meta), bytes)

        private fun json(bytes: ByteArray) = JSONObject(String(bytes, Charsets.UTF_8))
    }
}

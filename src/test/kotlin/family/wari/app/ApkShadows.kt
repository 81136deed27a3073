package family.wari.app

import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The platform's APK signature verifier maps the file into a DirectByteBuffer, which the JVM
 * refuses; this reads the same range through a FileChannel into a heap buffer instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class HeapFileDataSourceShadow {
    @RealObject
    private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        fun field(name: String) = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)
        val buffer = ByteBuffer.allocate(size)
        // The stream is not closed: the descriptor belongs to the parser.
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        val start = field("mFilePosition") as Long + offset
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) break
        }
        buffer.flip()
        Class.forName("android.util.apk.DataDigester", false, real.javaClass.classLoader)
            .getDeclaredMethod("consume", ByteBuffer::class.java)
            .apply { isAccessible = true }
            .invoke(digester, buffer)
    }
}

/** Lets the real SigningInfo getters run, so signers come from the verified archive. */
@Implements(SigningInfo::class)
class RealSigningInfoShadow

/*
 * Two Robolectric shadows let a real APK's v2 signature check finish on the JVM. The first hands
 * the digester each requested file range as a heap buffer. The second answers SigningInfo queries
 * from the real object's own code, but defers to the stock shadow once a test has given it
 * signers. Both reach the hidden Android classes and fields through reflection.
 */
package io.github.obberel.recompa

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Parcel
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/*
 * The host's part of verifying a real APK's v2 signature (robolectric.properties registers both):
 * Android maps the file through a DirectByteBuffer constructor that only Android has, so the bytes are
 * read through a FileChannel into a heap buffer; and the signers that the verification found are
 * returned, where the stock shadow returns only what a test set.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    /**
     * The shadowed Android object; feedIntoDataDigester reads its private mFd and mFilePosition
     * fields by reflection.
     */
    @RealObject private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        // Reads a private field of the real object by name. A renamed field fails here with
        // NoSuchFieldException.
        fun field(name: String) = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        // The range is relative to the data source's own start, so with mFilePosition 4096 and
        // offset 100 the reads begin at byte 4196.
        val start = field("mFilePosition") as Long + offset
        // Positional reads, each at start plus the bytes already read, repeat until the buffer
        // holds size bytes or read returns -1 at end of file; a short file leaves the buffer
        // partly filled.
        while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) Unit
        // Flipping sets the limit to the bytes actually read, so consume sees only those.
        buffer.flip()
        // DataDigester is not in the SDK, so its consume method is looked up and invoked by
        // reflection.
        Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer::class.java)
            .apply { isAccessible = true }.invoke(digester, buffer)
    }
}

@Implements(SigningInfo::class)
class ShadowVerifiedSigningInfo : ShadowSigningInfo() {
    @RealObject private lateinit var real: SigningInfo
    private val direct get() = reflector(SigningInfoDirect::class.java, real)
    /**
     * The stock shadow's signers being non-null is taken as a sign that a test set them.
     */
    private val setByTest get() = super.getApkContentsSigners() != null

    @Implementation
    override fun hasMultipleSigners() = if (setByTest) super.hasMultipleSigners() else direct.hasMultipleSigners()

    @Implementation
    override fun hasPastSigningCertificates() =
        if (setByTest) super.hasPastSigningCertificates() else direct.hasPastSigningCertificates()

    @Implementation
    override fun getSigningCertificateHistory(): Array<Signature>? =
        if (setByTest) super.getSigningCertificateHistory() else direct.getSigningCertificateHistory()

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? =
        if (setByTest) super.getApkContentsSigners() else direct.getApkContentsSigners()

    /**
     * Copies the verified signers and history into the stock shadow before its writeToParcel runs.
     */
    @Implementation
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (!setByTest) {
            setSignatures(direct.getApkContentsSigners())
            setPastSigningCertificates(direct.getSigningCertificateHistory())
        }
        super.writeToParcel(dest, flags)
    }

    @ForType(SigningInfo::class)
    interface SigningInfoDirect {
        @Direct fun hasMultipleSigners(): Boolean
        @Direct fun hasPastSigningCertificates(): Boolean
        @Direct fun getSigningCertificateHistory(): Array<Signature>?
        @Direct fun getApkContentsSigners(): Array<Signature>?
    }
}

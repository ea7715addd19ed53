/*
 * Test helpers for the install tests, built on Robolectric's package manager and installer
 * shadows. HeldSession replaces a session's commit so that each status receiver waits in a static
 * queue and is not answered. `answer` later takes the oldest receiver from that queue and sends it
 * a status, so a test must commit a session before it calls `answer`. Installs builds catalog
 * ports, registers downloaded-APK and installed-package facts, and waits on the install manager's
 * phases. Every PackageInfo it registers is signed with CERT, whose SHA-256 is the SIGNER that
 * each port's fork expects, so signer checks match.
 */
package io.github.obberel.recompa.install

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.core.catalog.Release
import io.github.obberel.recompa.core.catalog.ReleaseAsset
import io.github.obberel.recompa.core.catalog.Requirements
import io.github.obberel.recompa.core.install.Sha256
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/** A committed session keeps its status receiver, so the test answers as the system would. */
@Implements(PackageInstaller.Session::class)
class HeldSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Only stores the receiver; `answer` takes senders from the queue in commit order.
     */
    @Implementation
    override fun commit(statusReceiver: IntentSender) { senders.add(statusReceiver) }

    /**
     * The queue lives in a companion, so it outlives a test; Installs' init clears it so that a
     * sender left by one test never answers the next. Being blocking, it lets `answer` wait for a
     * commit made on another thread.
     */
    companion object { val senders = LinkedBlockingQueue<IntentSender>() }
}

/** The app as RecompaApplication builds it, allowed to install, with stock APK facts for its files. */
class Installs {
    /**
     * The Application Robolectric created, of the type the test's Config names.
     */
    val app: RecompaApplication = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use reads installManager afresh from the app.
     */
    val manager get() = app.installManager

    init {
        // Must run before the test commits anything, or a stale sender would be polled first.
        HeldSession.senders.clear()
        // Makes the package manager report that this app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    /**
     * Builds a port with a single fork, whose package is com.example.<id> and whose release uses
     * [tag] as both tag and name. With null bytes the asset carries no hash; otherwise it carries
     * the hex SHA-256 of those bytes.
     */
    fun port(id: String, url: String, bytes: ByteArray?, tag: String = "v1") = Port(
        id = id, name = id, game = id, originalPlatform = "n64", type = "port", requirements = Requirements(listOf("arm64-v8a"), 26),
        forks = listOf(Fork(repo = "o/$id", assetPattern = "*.apk", packageName = "com.example.$id", signerSha256 = SIGNER,
            release = Release(tag, tag, asset = ReleaseAsset("$id.apk", url, sha256 = bytes?.let(Sha256::hex))))),
    )

    /** What the package manager reads from the port's downloaded APK. */
    fun apkSays(id: String, versionCode: Long = 2) =
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "apks/$id.apk").absolutePath, info(id, versionCode))

    /**
     * Default version code 1, one below apkSays' default of 2, so by default the downloaded APK is
     * the newer one.
     */
    fun installed(id: String, versionCode: Long = 1) = shadowOf(app.packageManager).installPackage(info(id, versionCode))

    /**
     * versionName is the code as text, so code 2 gives "2".
     */
    private fun info(id: String, versionCode: Long) = PackageInfo().apply {
        packageName = "com.example.$id"
        versionName = "$versionCode"
        longVersionCode = versionCode
        signatures = arrayOf(CERT)
    }

    /**
     * A snapshot of the phases map; null when the port has no entry.
     */
    fun phase(id: String): InstallPhase? = manager.phases.value[id]

    /**
     * Blocks the test thread until the predicate accepts the port's entry, which may be null when
     * the port has none. After 20 s withTimeout throws TimeoutCancellationException and fails the
     * test.
     */
    fun awaitPhase(id: String, ok: (InstallPhase?) -> Boolean): InstallPhase? = runBlocking {
        withTimeout(20_000) { manager.phases.first { ok(it[id]) }[id] }
    }

    /** Waits for the port's job to end, as a paused download's does once its call is cancelled. */
    fun settle(id: String) = runBlocking { manager.jobs[id]?.join() }

    /** The system's answer to the next committed session, delivered to InstallResultReceiver. */
    fun answer(status: Int) {
        // Returns null after 20 s without a commit, and the assertion then fails with a message
        // instead of throwing a NullPointerException.
        val sender = HeldSession.senders.poll(20, TimeUnit.SECONDS)
        assertNotNull("no session committed", sender)
        sender!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        // Runs the main looper, so the receiver has handled the status before `answer` returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /**
         * SIGNER is derived from CERT's bytes, so `port` and `info` stay consistent if CERT
         * changes.
         */
        val CERT = Signature(byteArrayOf(1, 2, 3, 4))
        val SIGNER: String = Sha256.hex(CERT.toByteArray())
    }
}

package com.obnoren.obnoren_mobile

import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.AudioManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun hex(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun signing(cert: String) =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert.toByteArray()))) }

    /** An update file whose archive info Robolectric's PackageManager reports for its path. */
    private fun archive(name: String, version: Long, cert: String): File {
        val file = File(app.cacheDir, name).apply { writeText("archive $name") }
        shadowOf(app.packageManager).setPackageArchiveInfo(file.path, PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = version
            signingInfo = signing(cert)
        })
        return file
    }

    @Test
    fun environmentReportsDevice() {
        val activity = launch().get()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.getSystemService(AudioManager::class.java).mode = AudioManager.MODE_IN_CALL
        val env = activity.call("app_update", "environment").value as Map<*, *>
        assertEquals(35, env["sdk"])
        assertEquals(1L, env["versionCode"])
        assertEquals(true, env["busy"])
        assertEquals(true, env["canRequestInstalls"])
        assertTrue(env["metered"] is Boolean && env["online"] is Boolean)
    }

    @Test
    fun verifyChecksHashArchiveVersionAndSigners() {
        val activity = launch().get()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            signing("release")
        val newer = archive("v2.apk", 2, "release")
        val same = archive("v1.apk", 1, "release")
        val foreign = archive("v3.apk", 3, "other")
        val text = File(app.cacheDir, "note.txt").apply { writeText("no archive") }
        fun verify(file: File, sha: String = hex(file.readBytes()), signer: String = hex("release".toByteArray())) =
            (activity.call("app_update", "verify",
                mapOf("path" to file.path, "sha256" to sha, "signerSha256" to signer)).value as Map<*, *>)["code"]

        assertEquals("verified", verify(newer, hex(newer.readBytes()).uppercase()))
        assertEquals("sha256_mismatch", verify(newer, hex(byteArrayOf())))
        assertEquals("not_an_apk", verify(text))
        assertEquals("not_newer", verify(same))
        assertEquals("signer_differs_from_installed", verify(foreign, signer = hex("other".toByteArray())))
        assertEquals("invalid_arguments",
            activity.call("app_update", "verify", mapOf("path" to newer.path, "sha256" to "00")).error)
    }

    @Test
    fun armedUpdateInstallsAfterStopAndReportsResult() {
        val controller = launch()
        val activity = controller.get()
        val dart = activity.listen("app_update")
        val update = File(app.cacheDir, "update.apk").apply { writeText("archive") }
        activity.call("app_update", "arm", mapOf("path" to update.path))
        val jobs = app.getSystemService(JobScheduler::class.java)

        controller.pause().stop()
        val job = jobs.allPendingJobs.single()
        assertEquals(120_000L, job.minLatencyMillis)
        assertEquals(AppUpdateJob::class.java.name, job.service.className)
        controller.restart().resume()
        assertTrue(jobs.allPendingJobs.isEmpty())
        controller.pause().stop()

        // The scheduler starts the job after its delay.
        val service = Robolectric.buildService(AppUpdateJob::class.java).create().get()
        service.onStartJob(JobParameters(null, null, job.id, null, null, null, 0,
            false, false, false, null, null, null))
        idleUntil { shadowOf(service).isJobFinished && dart.isNotEmpty() }
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        assertEquals("installResult", dart[0].method)
        assertEquals(dart[0].arguments, activity.call("app_update", "takeLastResult").value)
        assertNull(activity.call("app_update", "takeLastResult").value)

        // The installer asks for the user's confirmation through the session's result intent.
        val sent = shadowOf(app).broadcastIntents.last { it.component?.className == AppUpdateResultReceiver::class.java.name }
        val result = PendingIntent.getBroadcast(app, session.sessionId, sent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        result.send(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        idleUntil { dart.size == 2 }
        assertEquals("needs_confirmation", JSONObject(dart[1].arguments as String).getString("code"))
        assertEquals(false, activity.call("app_update", "confirmPending").value)
        controller.restart().resume()
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
    }
}

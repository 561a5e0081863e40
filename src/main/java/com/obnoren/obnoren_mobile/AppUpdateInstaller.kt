package com.obnoren.obnoren_mobile

import android.app.Activity
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Installs a downloaded update through a `PackageInstaller` session.
 *
 * 1. `verify` checks the archive before anything user-visible happens: its SHA-256,
 *    its signer against the expected one, and that it shares a signer with the
 *    installed app.
 * 2. Deferred install: `arm` stages an archive; once the app is stopped a job is
 *    scheduled to run [runArmed] after [DELAY_MS]. Coming back to the app cancels it.
 */
object AppUpdateInstaller {
  private const val PREFS = "obnoren_app_update"
  private const val JOB_ID = 2717
  /**
   * 120,000 ms is a two-minute delay after the app stops.
   */
  private const val DELAY_MS = 120_000L

  /** Action of the broadcast carrying a session's install result. */
  private const val ACTION_RESULT = "com.obnoren.obnoren_mobile.APP_UPDATE_RESULT"

  private const val CHANNEL = "com.obnoren.mobile/app_update"

  /** The activity currently in front, if any; the confirmation dialog needs it. */
  @Volatile
  var foreground: Activity? = null

  @Volatile
  private var pendingConfirmation: Intent? = null

  private val main = Handler(Looper.getMainLooper())
  private var channel: MethodChannel? = null

  /** GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before that. */
  @Suppress("DEPRECATION")
  private val signatureFlags =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
      } else {
        PackageManager.GET_SIGNATURES
      }

  fun register(context: Context, messenger: BinaryMessenger) {
    val appContext = context.applicationContext
    val methodChannel = MethodChannel(messenger, CHANNEL)
    methodChannel.setMethodCallHandler { call, result ->
      when (call.method) {
        "environment" -> result.success(environment(appContext))
        "verify" -> {
          val path = call.argument<String>("path")
          val sha256 = call.argument<String>("sha256")
          val signer = call.argument<String>("signerSha256")
          if (path == null || sha256 == null || signer == null) {
            result.error("invalid_arguments", "path, sha256, signerSha256", null)
            return@setMethodCallHandler
          }
          // Hashing and parsing the archive is file I/O, so it runs off the main thread.
          Thread({
                val outcome = verify(appContext, File(path), sha256, signer)
                // The reply is posted back to the main looper because the result is answered on
                // the platform thread.
                main.post { result.success(outcome) }
              }, "app-update-verify")
              .start()
        }
        "install" -> {
          val path = call.argument<String>("path")
          if (path == null) {
            result.error("invalid_arguments", "path", null)
            return@setMethodCallHandler
          }
          Thread({
                val outcome = install(appContext, File(path))
                main.post { result.success(outcome) }
              }, "app-update-install")
              .start()
        }
        "arm" -> {
          val path = call.argument<String>("path")
          // Records which archive is staged; a null path disarms and cancels the job.
          val editor = prefs(appContext).edit()
          if (path == null) editor.remove("armed") else editor.putString("armed", path)
          editor.apply()
          // Arming does not schedule anything itself; the job is only scheduled from onAppStopped.
          if (path == null) cancelJob(appContext)
          result.success(true)
        }
        "confirmPending" -> result.success(confirmPending())
        "openInstallSettings" -> result.success(openInstallSettings(appContext))
        // One-shot: the stored result is removed on read.
        "takeLastResult" -> {
          val prefs = prefs(appContext)
          val stored = prefs.getString("last", null)
          prefs.edit().remove("last").apply()
          result.success(stored)
        }
        else -> result.notImplemented()
      }
    }
    channel = methodChannel
  }

  private fun prefs(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** Schedules the armed install to run [DELAY_MS] after the app has been stopped. */
  fun onAppStopped(context: Context) {
    val path = prefs(context).getString("armed", null) ?: return
    // No job is scheduled when the armed file is missing.
    if (!File(path).isFile) return
    // Scheduling again under the same JOB_ID replaces any job already pending, so repeated stops
    // never queue more than one install.
    val job = JobInfo.Builder(JOB_ID, ComponentName(context, AppUpdateJob::class.java))
        .setMinimumLatency(DELAY_MS)
        .build()
    context.getSystemService(JobScheduler::class.java)?.schedule(job)
  }

  /** Cancels a scheduled install and shows a pending confirmation, if any. */
  fun onAppStarted(context: Context) {
    cancelJob(context)
    confirmPending()
  }

  private fun cancelJob(context: Context) {
    context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
  }

  /**
   * Installs the armed archive when no activity is in front and the audio mode is
   * normal. Returns whether an install was attempted.
   */
  fun runArmed(context: Context): Boolean {
    val prefs = prefs(context)
    val path = prefs.getString("armed", null) ?: return false
    // The armed path is kept, so the next stop schedules the job again.
    if (foreground != null) return false
    val file = File(path)
    if (!file.isFile) {
      // A vanished archive disarms, so later stops stop scheduling jobs for it.
      prefs.edit().remove("armed").apply()
      return false
    }
    val audio = context.getSystemService(AudioManager::class.java)
    if ((audio?.mode ?: AudioManager.MODE_NORMAL) != AudioManager.MODE_NORMAL) {
      // A call or ringing is in progress: try again later rather than drop the update.
      onAppStopped(context)
      store(context, "deferred_busy", -1, null)
      return false
    }
    // Disarmed before the attempt so a failing install is not replayed.
    prefs.edit().remove("armed").apply()
    val result = install(context, file)
    if (result["ok"] != true) {
      store(
          context,
          result["code"] as String,
          -1,
          result["detail"] as String?)
    }
    return true
  }

  private fun environment(context: Context): Map<String, Any?> {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val audio = context.getSystemService(AudioManager::class.java)
    val busy = (audio?.mode ?: AudioManager.MODE_NORMAL) != AudioManager.MODE_NORMAL
    return mapOf(
        "sdk" to Build.VERSION.SDK_INT,
        "versionCode" to installedVersionCode(context),
        // Fail CLOSED: unknown counts as metered.
        "metered" to (connectivity?.isActiveNetworkMetered ?: true),
        "online" to (connectivity?.activeNetwork != null),
        "busy" to busy,
        "canRequestInstalls" to context.packageManager.canRequestPackageInstalls())
  }

  private fun installedVersionCode(context: Context): Long {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.longVersionCode
    } else {
      @Suppress("DEPRECATION") info.versionCode.toLong()
    }
  }

  /** SHA-256 digests of the signing certificates of [info], lowercase hex. */
  private fun signerDigests(info: PackageInfo?): Set<String> {
    if (info == null) return emptySet()
    val signatures: Array<Signature>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          val signingInfo = info.signingInfo ?: return emptySet()
          if (signingInfo.hasMultipleSigners()) {
            signingInfo.apkContentsSigners
          } else {
            // The certificate history includes certificates from past key rotations, so an archive
            // signed with a rotated key still shares a digest with the installed app.
            signingInfo.signingCertificateHistory
          }
        } else {
          @Suppress("DEPRECATION") info.signatures
        }
    // Null signatures give an empty set, which then fails both signer checks below.
    return signatures?.map { sha256(it.toByteArray()) }?.toSet() ?: emptySet()
  }

  private fun verifyFail(code: String, detail: String? = null): Map<String, Any?> =
      mapOf("ok" to false, "code" to code, "detail" to detail)

  /**
   * Checks the archive's hash, package name, version, and signer against the expected
   * signer and the installed app's signers.
   */
  private fun verify(
      context: Context,
      file: File,
      expectedSha256: String,
      expectedSigner: String,
  ): Map<String, Any?> {
    if (!file.isFile) return verifyFail("missing_file")

    val actualSha256 =
        try {
          sha256(file)
        } catch (e: Exception) {
          return verifyFail("read_failed", e.javaClass.simpleName)
        }
    // The comparison ignores case, so uppercase or lowercase hex for the expected hash both match.
    if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
      return verifyFail("sha256_mismatch")
    }

    val pm = context.packageManager
    val archive =
        pm.getPackageArchiveInfo(file.path, signatureFlags) ?: return verifyFail("not_an_apk")
    if (archive.packageName != context.packageName) {
      return verifyFail("wrong_package", archive.packageName)
    }

    val offered =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          archive.longVersionCode
        } else {
          @Suppress("DEPRECATION") archive.versionCode.toLong()
        }
    // An equal version code is rejected too, so reinstalling the current build fails with
    // not_newer.
    if (offered <= installedVersionCode(context)) {
      return verifyFail("not_newer", offered.toString())
    }

    val archiveSigners = signerDigests(archive)
    val installedSigners = signerDigests(pm.getPackageInfo(context.packageName, signatureFlags))

    // Digests are built as lowercase hex, so the expected value is lowercased before lookup.
    if (!archiveSigners.contains(expectedSigner.lowercase())) {
      return verifyFail("signer_mismatch")
    }
    // The archive must also share a signer with this installation.
    if (archiveSigners.intersect(installedSigners).isEmpty()) {
      return verifyFail("signer_differs_from_installed")
    }
    return mapOf("ok" to true, "code" to "verified", "versionCode" to offered)
  }

  /**
   * Commits the archive. Returning from here does NOT mean the app was replaced —
   * the outcome arrives later on [AppUpdateResultReceiver].
   */
  private fun install(context: Context, file: File): Map<String, Any?> {
    val packageInstaller = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    params.setAppPackageName(context.packageName)
    // The declared size matches the length written to base.apk.
    params.setSize(file.length())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // On API 31+ this asks that no confirmation be shown; the system may still return
      // STATUS_PENDING_USER_ACTION.
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }

    var sessionId = -1
    return try {
      sessionId = packageInstaller.createSession(params)
      packageInstaller.openSession(sessionId).use { session ->
        // Streamed rather than read into memory.
        file.inputStream().use { input ->
          session.openWrite("base.apk", 0, file.length()).use { output ->
            input.copyTo(output, 65536)
            // Flushes the written bytes to disk before the stream closes and the session is
            // committed.
            session.fsync(output)
          }
        }
        session.commit(resultIntent(context, sessionId).intentSender)
      }
      mapOf("ok" to true, "code" to "committed", "sessionId" to sessionId)
    } catch (e: Exception) {
      // sessionId stays -1 until createSession succeeds, so only a created session is abandoned;
      // errors from abandoning are swallowed.
      if (sessionId >= 0) runCatching { packageInstaller.abandonSession(sessionId) }
      mapOf(
          "ok" to false,
          "code" to "session_failed",
          "detail" to "${e.javaClass.simpleName}: ${e.message}")
    }
  }

  private fun resultIntent(context: Context, sessionId: Int): PendingIntent {
    val intent =
        Intent(ACTION_RESULT)
            .setPackage(context.packageName)
            .setClass(context, AppUpdateResultReceiver::class.java)
    // The session id is the request code, so each session gets its own PendingIntent.
    // It is mutable on API 31+ so the installer can add the status extras.
    val flags =
        PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
    // FLAG_UPDATE_CURRENT only replaces extras of an earlier intent with the same session id.
    return PendingIntent.getBroadcast(context, sessionId, intent, flags)
  }

  /**
   * Opens the "install unknown apps" settings for this app, falling back to the app
   * details screen. Without an activity the screen is opened as a new task.
   */
  private fun openInstallSettings(context: Context): Boolean {
    val uri = Uri.parse("package:${context.packageName}")
    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
    val launcher = foreground ?: context
    // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
    if (launcher !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
      launcher.startActivity(intent)
      true
    } catch (_: Exception) {
      try {
        // The fallback always adds FLAG_ACTIVITY_NEW_TASK, whether or not launcher is an activity.
        launcher.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
      } catch (_: Exception) {
        false
      }
    }
  }

  /** Shows the pending system confirmation dialog from the foreground activity. */
  private fun confirmPending(): Boolean {
    val intent = pendingConfirmation ?: return false
    val activity = foreground ?: return false
    return try {
      activity.startActivity(intent)
      // Cleared only after a successful start, so a failed start keeps the intent for the next
      // onAppStarted.
      pendingConfirmation = null
      true
    } catch (_: Exception) {
      false
    }
  }

  /** Handles an install result reported by [AppUpdateResultReceiver]. */
  fun onResult(context: Context, intent: Intent) {
    val status =
        intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
    val code =
        when (status) {
          PackageInstaller.STATUS_PENDING_USER_ACTION -> {
            // The install needs the user's confirmation; the intent for it is kept
            // until an activity can start it.
            pendingConfirmation =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                  intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                  @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (confirmPending()) "confirmation_shown" else "needs_confirmation"
          }
          PackageInstaller.STATUS_SUCCESS -> "installed"
          PackageInstaller.STATUS_FAILURE_BLOCKED -> "blocked"
          PackageInstaller.STATUS_FAILURE_ABORTED -> "aborted"
          PackageInstaller.STATUS_FAILURE_INVALID -> "invalid"
          PackageInstaller.STATUS_FAILURE_CONFLICT -> "conflict"
          PackageInstaller.STATUS_FAILURE_STORAGE -> "storage"
          PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "incompatible"
          else -> "failed"
        }
    store(context, code, status, message)
  }

  /**
   * Keeps the result as a one-shot in `SharedPreferences` for `takeLastResult` and
   * pushes it over the channel. A `deferred_busy` never overwrites a stored result.
   */
  private fun store(context: Context, code: String, status: Int, detail: String?) {
    val data =
        JSONObject()
            .put("code", code)
            .put("status", status)
            .put("detail", detail?.take(300))
            .toString()

    val prefs = prefs(context)
    // Only deferred_busy is held back when a result exists, so a real install outcome is never
    // replaced by the retry note.
    if (code != "deferred_busy" || !prefs.contains("last")) {
      prefs.edit().putString("last", data).apply()
    }
    // Posted to the main looper for the channel call; before register has set channel the push is
    // dropped, but the stored copy remains.
    main.post { channel?.invokeMethod("installResult", data) }
  }

  private fun sha256(bytes: ByteArray): String =
      MessageDigest.getInstance("SHA-256")
          .digest(bytes)
          .joinToString("") { "%02x".format(it) }

  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(65536)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }
}

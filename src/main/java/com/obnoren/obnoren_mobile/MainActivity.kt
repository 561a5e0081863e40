/*
 * Hosts the Flutter engine and bridges Dart to Android through method channels that
 * configureFlutterEngine registers. These cover the call service and picture-in-picture,
 * call-agent and realtime voice audio, video muxing and composing, contacts, recognition-sound
 * muting, device info, sharing, dial and quick chat. Incoming intents, from a cold start in
 * configureFlutterEngine or later in onNewIntent, are parsed by captureIncomingIntent into pending
 * fields. Dart is then pinged on the matching channel and fetches each value with a take* call
 * that also clears it. Slow work runs on plain threads and replies through runOnUiThread.
 * Per-engine helpers are disposed when replaced, in cleanUpFlutterEngine and in onDestroy, and the
 * lifecycle callbacks forward start, stop and visibility to them.
 */
package com.obnoren.obnoren_mobile

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Rational
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.TimeZone
import java.util.UUID

class MainActivity : FlutterFragmentActivity() {
    /**
     * Created on the first "proximity" enable, and only if the device supports the proximity
     * wake-lock level. If it stays null, "proximity" always reports false.
     */
    private var proximityLock: PowerManager.WakeLock? = null
    /**
     * Null until configureFlutterEngine runs. An OPEN_CHATS intent that arrives earlier only sets
     * pendingQuickChat, because the ping goes through a safe call.
     */
    private var quickChatChannel: MethodChannel? = null
    /**
     * Set by ACTION_OPEN_CHATS and read-and-cleared by takePendingQuickChat, so each open is
     * reported to Dart once.
     */
    private var pendingQuickChat = false
    /**
     * Built with the activity at construction. It is attached to each engine's messenger in
     * configureFlutterEngine and detached in cleanUpFlutterEngine.
     */
    private val fileSave = FileSaveChannel(this)

    /**
     * The Dart result of a readAll call that is waiting on the permission dialog. There is at most
     * one at a time. It is answered either by the permission callback or by onDestroy.
     */
    private var pendingContactsRead: MethodChannel.Result? = null

    /**
     * Registered as a field initializer, so the launcher exists before the activity is started.
     * AndroidX requires this for registerForActivityResult.
     */
    private val contactsPermission: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            val result = pendingContactsRead ?: return@registerForActivityResult
            // Cleared before answering, so a later readAll can start a new request.
            pendingContactsRead = null
            if (granted) {
                readSystemContacts(result)
            } else {
                // A denial answers with granted=false and no "contacts" key.
                result.success(mapOf("granted" to false))
            }
        }

    // Streams whose sounds speech recognition plays: music, notification, system.
    private val recognitionStreams = intArrayOf(
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_NOTIFICATION,
        AudioManager.STREAM_SYSTEM,
    )

    /**
     * Private preferences whose "muted" string set holds the stream ids this code muted. It
     * survives process death, so a later restore can still undo them.
     */
    private fun recognitionPrefs(): SharedPreferences =
        getSharedPreferences("obnoren_recognition_sounds", MODE_PRIVATE)

    /**
     * Mutes only the streams that are not already muted, and records only those. A restore
     * therefore never unmutes a stream the user had muted. If a stream throws, it is skipped and
     * left unrecorded.
     */
    private fun muteRecognitionSounds() {
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val newlyMuted = mutableSetOf<String>()
        for (stream in recognitionStreams) {
            try {
                if (!audio.isStreamMute(stream)) {
                    audio.adjustStreamVolume(
                        stream,
                        AudioManager.ADJUST_MUTE,
                        0,
                    )
                    newlyMuted.add(stream.toString())
                }
            } catch (_: Exception) {
            }
        }
        // Merged with the stored set. Example: a first mute records music and notification. A
        // second mute without a restore finds both already muted and adds nothing, and the union
        // keeps both, so restore still unmutes them.
        val already = recognitionPrefs().getStringSet("muted", emptySet()) ?: emptySet()
        recognitionPrefs().edit()
            .putStringSet("muted", already + newlyMuted)
            .apply()
    }

    /**
     * Unmutes every recorded stream, then drops the record. The string-to-int conversion happens
     * inside the try, so an entry that is not a number is skipped like any other failure.
     */
    private fun restoreRecognitionSounds() {
        val muted = recognitionPrefs().getStringSet("muted", emptySet()) ?: emptySet()
        // With nothing recorded, neither AudioManager nor the preferences are touched.
        if (muted.isEmpty()) return
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        for (stream in muted) {
            try {
                audio.adjustStreamVolume(
                    stream.toInt(),
                    AudioManager.ADJUST_UNMUTE,
                    0,
                )
            } catch (_: Exception) {
            }
        }
        // The key is removed even when some unmute failed, so a failed stream is not retried.
        recognitionPrefs().edit().remove("muted").apply()
    }

    /**
     * Can run again for a new engine on the same activity, so every helper from a previous engine
     * is disposed before it is replaced. captureIncomingIntent comes last so that the channel
     * fields it pings are already set.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Replace handlers left over from a previous engine.
        voiceChatBackground?.dispose()
        // Bound to this engine's messenger; the previous instance was disposed just above.
        voiceChatBackground = VoiceChatBackgroundChannel(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )
        cloudMessengerBackground?.dispose()
        cloudMessengerBackground = CloudMessengerBackgroundChannel(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )
        // Notification channels for pushes; creating them again is harmless.
        createAttentionChannel()
        screenshotEvents?.dispose()
        screenshotEvents = ScreenshotEvents(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )
        // If the activity is already started, no onStart will follow for this engine, so events
        // start here. Otherwise onStart starts them.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            screenshotEvents?.start()
        AppUpdateInstaller.register(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )
        // Rebinds the file-save handler to this engine's messenger.
        fileSave.attach(flutterEngine.dartExecutor.binaryMessenger)
        // Window-level secure flag (FLAG_SECURE) for sensitive screens, driven
        // from Dart. Hides the Recents preview and blocks capture.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/sensitive_content",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "setEnabled" -> {
                    // A missing or non-boolean argument is rejected and the window flag is left
                    // unchanged.
                    val enabled = call.arguments as? Boolean ?: run {
                        result.error(
                            "invalid_arguments",
                            "Expected a boolean",
                            null,
                        )
                        return@setMethodCallHandler
                    }
                    if (enabled) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        // Call lifecycle: a foreground service keeps the call alive in the
        // background, and proximity turns the screen off while the phone is
        // held to the ear.
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/call_service",
        )
        // Kept so that onPictureInPictureModeChanged and captureIncomingIntent can send
        // pipChanged, openCall and stopScreenShare to Dart.
        callServiceChannel = channel
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // A missing title falls back to "Obnoren" and a missing text to "". The room id
                    // may stay null.
                    val args = call.arguments as? Map<*, *>
                    // If starting the service throws, Dart gets false and PiP auto-entry is not
                    // armed.
                    try {
                        CallForegroundService.start(
                            this,
                            args?.get("title") as? String ?: "Obnoren",
                            args?.get("text") as? String ?: "",
                            args?.get("roomId") as? String,
                        )
                        // Arms picture-in-picture only after the service has started.
                        setCallFloating(true)
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
                "stop" -> {
                    // Stops the service and disarms PiP. If the activity is in PiP right now,
                    // setCallFloating also moves the task to the back.
                    CallForegroundService.stop(this)
                    setCallFloating(false)
                    result.success(null)
                }
                "takePendingCall" -> {
                    // Read-and-clear: a room id set by an OPEN_CALL intent is handed out once, and
                    // null when there is none.
                    val room = pendingCallRoom
                    pendingCallRoom = null
                    result.success(room)
                }
                "cue" -> {
                    (call.arguments as? String)?.let {
                        // A non-string cue is ignored, but the call still succeeds.
                        CallCue.play(applicationContext, it)
                    }
                    result.success(null)
                }
                "screenShare" -> {
                    // A missing or non-boolean argument means stop.
                    val on = call.arguments as? Boolean ?: false
                    try {
                        // If the service call throws, the answer is false and no waiting happens.
                        CallForegroundService.screen(this, on)
                    } catch (e: Exception) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    // Stopping needs no readiness check, so it answers true at once.
                    if (!on) {
                        result.success(true)
                        return@setMethodCallHandler
                    }
                    // Wait off the main thread (at most 3 s) for the service
                    // to report whether the capture is ready.
                    Thread {
                        // Polls screenReady every 25 ms until it becomes non-null or 3000 ms pass,
                        // which is about 120 checks at most. Only true gives ok; false, or null at
                        // the deadline, gives false.
                        val deadline = System.currentTimeMillis() + 3000
                        while (
                            CallForegroundService.screenReady == null &&
                            System.currentTimeMillis() < deadline
                        ) {
                            Thread.sleep(25)
                        }
                        val ok = CallForegroundService.screenReady == true
                        // Replies from worker threads here always go back through runOnUiThread.
                        runOnUiThread { result.success(ok) }
                    }.start()
                }
                "proximity" -> {
                    // A missing or non-boolean argument releases the lock.
                    val enabled = call.arguments as? Boolean ?: false
                    val power = getSystemService(PowerManager::class.java)
                    if (enabled) {
                        // The lock is created once and reused across enable/disable. It is not
                        // created without a PowerManager or without support for the level.
                        if (proximityLock == null && power != null &&
                            power.isWakeLockLevelSupported(
                                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                            )
                        ) {
                            proximityLock = power.newWakeLock(
                                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                                "obnoren:call-proximity",
                            )
                        }
                        // Acquired only if not already held, so repeated enables do not stack
                        // counts. The timeout is 4*60*60*1000 = 14,400,000 ms (four hours), after
                        // which the lock releases itself even if no disable arrives.
                        proximityLock?.let { lock ->
                            if (!lock.isHeld) lock.acquire(4 * 60 * 60 * 1000L)
                        }
                    } else {
                        // Releases only a held lock, so a disable without a prior enable does
                        // nothing.
                        proximityLock?.let { lock ->
                            if (lock.isHeld) lock.release()
                        }
                    }
                    // Whether the lock is actually held, so the caller knows
                    // if the screen will turn off.
                    result.success(proximityLock?.isHeld ?: false)
                }
                "noiseSuppression" -> {
                    // A missing or non-boolean argument turns suppression on. The reply is
                    // whatever attach() returns.
                    CallNoiseSuppressor.enabled = call.arguments as? Boolean ?: true
                    result.success(CallNoiseSuppressor.attach())
                }
                "secretaryNote" -> {
                    SecretaryCue.play()
                    result.success(null)
                }
                "mixRecording" -> {
                    // Expects {out, pieces: [{path, startMs}], aac}.
                    @Suppress("UNCHECKED_CAST")
                    val args = call.arguments as? Map<String, Any?>
                    val out = args?.get("out") as? String
                    // Pieces without a string path or a numeric startMs are dropped. startMs is
                    // truncated to a long, so 1500.7 becomes 1500.
                    val pieces = (args?.get("pieces") as? List<*>)?.mapNotNull {
                        val m = it as? Map<*, *> ?: return@mapNotNull null
                        val path = m["path"] as? String ?: return@mapNotNull null
                        val at = m["startMs"] as? Number ?: return@mapNotNull null
                        CallRecordingMixer.Piece(path, at.toLong())
                    }
                    // A missing out, or no usable pieces left, fails at once with bad_args.
                    if (out == null || pieces.isNullOrEmpty()) {
                        result.error("bad_args", null, null); return@setMethodCallHandler
                    }
                    // AAC output only when "aac" is exactly true.
                    val aac = args?.get("aac") == true
                    // Mixing works on files: keep it off the UI thread.
                    Thread {
                        try {
                            // mix returns the written path and the duration, sent back as a map.
                            val (path, durationMs) =
                                CallRecordingMixer.mix(pieces, out, aac)
                            runOnUiThread {
                                result.success(
                                    mapOf("path" to path, "durationMs" to durationMs),
                                )
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                // The error detail is only the exception's class name.
                                result.error("mix_failed", e.javaClass.simpleName, null)
                            }
                        }
                    }.start()
                }
                "ringback" -> {
                    // Only an argument of exactly true starts the ringback; anything else stops
                    // it.
                    CallCue.ringback(applicationContext, call.arguments == true)
                    result.success(null)
                }
                "phoneBusy" -> {
                    // Busy while the audio mode reports a phone call.
                    val audio = getSystemService(AudioManager::class.java)
                    // Only MODE_IN_CALL counts, so a communication-mode session reads as not busy.
                    // If there is no AudioManager, the answer is false.
                    result.success(audio?.mode == AudioManager.MODE_IN_CALL)
                }
                else -> result.notImplemented()
            }
        }
        // Call agent audio: blocking operations run off the UI thread, events
        // from Kotlin are delivered to Dart on the main thread.
        val agent = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/call_agent",
        )
        // A single global hook, replaced for each engine so events go to the current call_agent
        // channel. Events are posted to the UI thread before invokeMethod.
        CallAgentAudio.onEvent = { method, arguments ->
            runOnUiThread {
                agent.invokeMethod(method, arguments)
            }
        }
        agent.setMethodCallHandler { call, result ->
            val method = call.method ?: run {
                result.notImplemented()
                return@setMethodCallHandler
            }
            when (method) {
                "offer",
                "answer",
                "close" -> Thread {
                    try {
                        // "answer" casts its argument to String, so any other type throws and is
                        // reported as call_agent_failed.
                        val reply = when (call.method) {
                            "offer" -> CallAgentAudio.offer(
                                applicationContext,
                                call.argument<String>("greeting"),
                            )
                            "answer" -> { CallAgentAudio.answer(call.arguments as String); null }
                            else -> { CallAgentAudio.close(); null }
                        }
                        runOnUiThread { result.success(reply) }
                    } catch (e: Exception) {
                        runOnUiThread {
                            // The message falls back to the exception class name when the
                            // exception has none.
                            result.error(
                                "call_agent_failed",
                                e.message ?: e.javaClass.simpleName,
                                null,
                            )
                        }
                    }
                }.start()
                "takeVoice" -> result.success(CallAgentAudio.takeRecorded())
                "push" -> {
                    (call.arguments as? ByteArray)?.let { CallAgentAudio.push(it) }
                    // A non-byte-array argument is ignored, and the call still succeeds.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        // Realtime voice: microphone chunks and failures go to Dart, audio
        // from Dart is played back.
        val realtimeChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/realtime_voice",
        )
        // Microphone PCM chunks and failure codes are posted to the UI thread and sent to Dart as
        // "mic" and "failed".
        RealtimeVoiceAudio.onChunk = { pcm ->
            runOnUiThread { realtimeChannel.invokeMethod("mic", pcm) }
        }
        RealtimeVoiceAudio.onFailure = { code ->
            runOnUiThread { realtimeChannel.invokeMethod("failed", code) }
        }
        realtimeChannel.setMethodCallHandler { call, result ->
            val method = call.method ?: run {
                result.notImplemented()
                return@setMethodCallHandler
            }
            when (method) {
                "start" -> Thread {
                    try {
                        // The sample rate defaults to 24000 when Dart sends no "rate".
                        val reply = RealtimeVoiceAudio.start(
                            applicationContext,
                            call.argument<Int>("rate") ?: 24000,
                        )
                        runOnUiThread { result.success(reply) }
                    } catch (e: Exception) {
                        runOnUiThread {
                            result.error(
                                "realtime_voice_failed",
                                e.message ?: e.javaClass.simpleName,
                                null,
                            )
                        }
                    }
                }.start()
                "stop" -> Thread {
                    try {
                        // Stopping may block, so it runs off the UI thread like start.
                        RealtimeVoiceAudio.stop()
                        runOnUiThread { result.success(null) }
                    } catch (e: Exception) {
                        runOnUiThread {
                            result.error(
                                "realtime_voice_failed",
                                e.message ?: e.javaClass.simpleName,
                                null,
                            )
                        }
                    }
                }.start()
                "play" -> {
                    (call.arguments as? ByteArray)?.let { RealtimeVoiceAudio.play(it) }
                    // Non-byte arguments are ignored; the reply is always success.
                    result.success(null)
                }
                "flush" -> result.success(RealtimeVoiceAudio.flush())
                "mute" -> {
                    // Mutes only on exactly true; any other value unmutes.
                    RealtimeVoiceAudio.mute(call.arguments == true)
                    result.success(null)
                }
                "played" -> result.success(RealtimeVoiceAudio.played())
                else -> result.notImplemented()
            }
        }
        // Compose the shareable clip from the call tracks.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/video_frame",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                // One video file muxed with an audio track.
                "mux" -> {
                    val video = call.argument<String>("video")
                    val audio = call.argument<String>("audio")
                    val out = call.argument<String>("out")
                    // A missing offset is 0 ms.
                    val offset = call.argument<Number>("offsetMs")?.toLong() ?: 0L
                    Thread {
                        // VideoFrame.mux returns null on success or an error string. Missing paths
                        // produce "bad_args" as the mux_failed message.
                        val error = if (video != null && audio != null && out != null)
                            VideoFrame.mux(video, audio, offset, out)
                        else "bad_args"
                        runOnUiThread {
                            if (error == null) result.success(out)
                            else result.error("mux_failed", error, null)
                        }
                    }.start()
                }
                // Several video inputs and one audio track into one clip,
                // off the UI thread.
                "compose" -> {
                    val out = call.argument<String>("out")
                    val audio = call.argument<String>("audio")
                    // Entries without a string path are skipped, offsetMs defaults to 0, and
                    // screen is set only when exactly true. The audio path may stay null and is
                    // passed on as is.
                    val inputs = (call.argument<List<*>>("videos") ?: emptyList<Any>())
                        .mapNotNull {
                            val m = it as? Map<*, *> ?: return@mapNotNull null
                            val path = m["path"] as? String ?: return@mapNotNull null
                            VideoComposer.Input(
                                path,
                                (m["offsetMs"] as? Number)?.toLong() ?: 0L,
                                m["screen"] == true,
                            )
                        }
                    Thread {
                        // Reports success with the output path when compose returns null.
                        // Otherwise it reports the returned string, or "bad_args" when out is
                        // missing or no inputs remain.
                        val error = if (out != null && inputs.isNotEmpty())
                            VideoComposer.compose(inputs, audio, out)
                        else "bad_args"
                        runOnUiThread {
                            if (error == null) result.success(out)
                            else result.error("compose_failed", error, null)
                        }
                    }.start()
                }
                "poster" -> {
                    val path = call.argument<String>("path")
                    Thread {
                        // A missing path, or a poster that yields nothing, answers success with
                        // null rather than an error.
                        val bytes = path?.let { VideoFrame.poster(it) }
                        runOnUiThread { result.success(bytes) }
                    }.start()
                }
                else -> result.notImplemented()
            }
        }
        // Local address book for the in-app contacts import.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/contacts",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "readAll" -> {
                    // With permission already granted, the contacts are read directly.
                    if (checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        readSystemContacts(result)
                    } else if (pendingContactsRead != null) {
                        // A permission request is already in flight: answer
                        // this call as not granted.
                        result.success(mapOf("granted" to false))
                    } else {
                        // The result is parked until the permission dialog answers through
                        // contactsPermission.
                        pendingContactsRead = result
                        contactsPermission.launch(Manifest.permission.READ_CONTACTS)
                    }
                }
                "insert" -> {
                    // Opens the system contact editor prefilled with whichever of phone, email and
                    // name were given. true means the editor was launched, not that a contact was
                    // saved.
                    val intent = Intent(Intent.ACTION_INSERT).apply {
                        type = ContactsContract.Contacts.CONTENT_TYPE
                        call.argument<String>("phone")?.let { putExtra(ContactsContract.Intents.Insert.PHONE, it) }
                        call.argument<String>("email")?.let { putExtra(ContactsContract.Intents.Insert.EMAIL, it) }
                        call.argument<String>("name")?.let { putExtra(ContactsContract.Intents.Insert.NAME, it) }
                    }
                    try {
                        startActivity(intent)
                        result.success(true)
                    } catch (_: Exception) {
                        // No activity to handle the insert, or any other launch failure, answers
                        // false.
                        result.success(false)
                    }
                }
                else -> result.notImplemented()
            }
        }
        // Speech recognition plays its own tones; Dart mutes these streams
        // around listening. The muted streams are remembered in
        // SharedPreferences, so a process death in between is undone here.
        restoreRecognitionSounds()
        // Dart calls mute before listening and restore after. Both always report true, even when
        // single streams fail.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/recognition_sounds",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "mute" -> {
                    muteRecognitionSounds()
                    result.success(true)
                }
                "restore" -> {
                    restoreRecognitionSounds()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        // The device's user-visible name (Global.DEVICE_NAME) for the
        // sessions/devices screen, falling back to manufacturer + model.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/device_info",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "deviceName" -> result.success(deviceName())
                // The app's own version name and build number.
                "appBuildInfo" -> {
                    try {
                        // longVersionCode is used on API 28+, the deprecated int versionCode
                        // before that. Both are sent as a decimal string, and versionName may be
                        // null.
                        val pi = packageManager.getPackageInfo(packageName, 0)
                        val build =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                pi.longVersionCode
                            } else {
                                @Suppress("DEPRECATION")
                                pi.versionCode.toLong()
                            }
                        result.success(
                            mapOf(
                                "version" to pi.versionName,
                                "buildNumber" to build.toString(),
                            ),
                        )
                    } catch (_: PackageManager.NameNotFoundException) {
                        result.error(
                            "app_metadata_unavailable",
                            "Package metadata unavailable",
                            null,
                        )
                    }
                }
                else -> result.notImplemented()
            }
        }
        // Segmented speech recognition registers its own channel.
        SegmentedSpeech(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
        // The result is answered from the compressor's callback with the path it passes.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/video_compress",
        ).setMethodCallHandler { call, result ->
            val input = call.argument<String>("input")
            val output = call.argument<String>("output")
            // Any other method, or a missing input or output, is answered as not implemented.
            if (call.method == "compress" && input != null && output != null) {
                VideoCompressor.compress(applicationContext, input, output) { path ->
                    result.success(path)
                }
            } else {
                result.notImplemented()
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/device_integrity",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "isCompromised" -> result.success(isDeviceCompromised())
                else -> result.notImplemented()
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/timezone",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "localZone" -> result.success(TimeZone.getDefault().id)
                else -> result.notImplemented()
            }
        }
        // The handler is set before the channel is stored, so any ping from captureIncomingIntent
        // reaches a channel that already answers takePendingText.
        val sharedText = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/shared_text",
        )
        sharedText.setMethodCallHandler { call, result ->
            when (call.method) {
                "takePendingText" -> {
                    // Read-and-clear, so the shared text is delivered once.
                    val text = pendingSharedText
                    pendingSharedText = null
                    result.success(text)
                }
                else -> result.notImplemented()
            }
        }
        sharedTextChannel = sharedText
        val sharedFiles = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/shared_files",
        )
        sharedFiles.setMethodCallHandler { call, result ->
            when (call.method) {
                "takePendingFiles" -> {
                    // Read-and-clear: a batch of copied files is handed out once.
                    val files = pendingSharedFiles
                    pendingSharedFiles = null
                    result.success(files)
                }
                "takeShareTarget" -> {
                    // The shortcut id picked in the share sheet, or null; also cleared on read.
                    val target = pendingShareTarget
                    pendingShareTarget = null
                    result.success(target)
                }
                // Per-chat shortcuts for the system share sheet; an empty
                // list removes them.
                "publishConversations" -> {
                    // A missing items list is treated as empty and clears the shortcuts.
                    val items = call.argument<List<Map<String, String>>>("items") ?: emptyList()
                    try {
                        if (items.isEmpty()) {
                            ConversationShortcuts.clear(this)
                        } else {
                            ConversationShortcuts.publish(this, items)
                        }
                        result.success(true)
                    } catch (e: Exception) {
                        // Publishing or clearing failures answer false instead of an error.
                        result.success(false)
                    }
                }
                else -> result.notImplemented()
            }
        }
        sharedFilesChannel = sharedFiles
        quickChatChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/quick_chat",
        ).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "takePendingQuickChat" -> {
                        // Returns whether an OPEN_CHATS intent arrived since the last call, then
                        // resets the flag.
                        val pending = pendingQuickChat
                        pendingQuickChat = false
                        result.success(pending)
                    }
                    else -> result.notImplemented()
                }
            }
        }
        // tel: links arrive as ACTION_DIAL or ACTION_VIEW when Obnoren handles
        // the tel scheme.
        val dialChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obnoren.mobile/dial",
        )
        dialChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "takePendingDial" -> {
                    // Read-and-clear of the number from the last tel: intent.
                    val number = pendingDialNumber
                    pendingDialNumber = null
                    result.success(number)
                }
                // Enables or disables the tel: handler alias.
                "setDialHandler" -> {
                    // Enables the alias only on exactly true. The component name is this class's
                    // package plus ".TelDialAlias", and DONT_KILL_APP keeps the process running
                    // while the state changes.
                    val enabled = call.argument<Boolean>("enabled") == true
                    packageManager.setComponentEnabledSetting(
                        ComponentName(
                            packageName,
                            "${MainActivity::class.java.getPackage()!!.name}" +
                                ".TelDialAlias",
                        ),
                        if (enabled)
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        else
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP,
                    )
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        // Stored last, so captureIncomingIntent can ping dialAvailable.
        this.dialChannel = dialChannel
        // A cold start may already carry the intent.
        captureIncomingIntent(intent)
    }

    /**
     * The scheme-specific part of a tel: URI, for example "+100" from "tel:+100".
     */
    private var pendingDialNumber: String? = null
    private var dialChannel: MethodChannel? = null
    private var screenshotEvents: ScreenshotEvents? = null
    private var cloudMessengerBackground: CloudMessengerBackgroundChannel? = null

    /**
     * The URIs an intent carries. ACTION_SEND gives at most one stream, ACTION_SEND_MULTIPLE the
     * first 20, and ACTION_VIEW only a vCard. Example: sending 25 images yields 20 URIs and the
     * rest are dropped.
     */
    private fun sharedUris(intent: Intent): List<Uri> = when (intent.action) {
        Intent.ACTION_SEND ->
            listOfNotNull(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The typed getter exists from API 33; older releases use the deprecated
                    // untyped one.
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                },
            )
        Intent.ACTION_SEND_MULTIPLE -> {
            val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }
            list?.take(20).orEmpty()  // one send never floods the chat
        }
        // A contact card opened from outside the app: only an actual vCard
        // type or a .vcf name is taken.
        Intent.ACTION_VIEW -> {
            val uri = intent.data
            // The type is taken from the intent, then from the resolver, then "", and lowercased.
            // Example: type null, resolver type null, last segment "Card.VCF" is accepted via the
            // .vcf check.
            val isVcard = uri != null && run {
                val type = (
                    intent.type
                        ?: contentResolver.getType(uri)
                        ?: ""
                    ).lowercase()
                type.contains("vcard") || type == "text/directory" ||
                    (uri.lastPathSegment ?: "").lowercase().endsWith(".vcf")
            }
            listOfNotNull(if (isVcard) uri else null)
        }
        else -> emptyList()
    }

    // Copies a shared URI into the app cache and describes the copy; null
    // when it cannot be read.
    private fun copySharedUri(uri: Uri): Map<String, Any>? {
        // Any exception while querying abandons the whole copy. A missing cursor, column or row
        // only falls back to the name "file".
        val name = (
            try {
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (column >= 0 && cursor.moveToFirst()) {
                        cursor.getString(column)
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                return null
            }
            ) ?: "file"
        // Replaces slash, backslash, colon, *, ?, quote, <, >, | and NUL with "_", keeps at most
        // 200 chars, and uses "file" if blank. Example: "a/b:c.txt" becomes "a_b_c.txt".
        val safeName = name
            .replace(Regex("[/\\\\:*?\"<>|\\u0000]"), "_")
            .take(200)
            .ifBlank { "file" }
        try {
            // A file address into this app's own data directory is refused, so another app cannot
            // have a private file copied out as an attachment.
            if (uri.scheme == "file" && File(uri.path ?: "").canonicalPath
                    .startsWith(File(applicationInfo.dataDir).canonicalPath + File.separator)
            ) return null
            // Each copy gets its own random directory, so two shared files with the same name
            // never overwrite each other.
            val dir = File(cacheDir, "shared_in/${UUID.randomUUID()}")
            dir.mkdirs()
            val out = File(dir, safeName)
            var size = 0L
            // A URI the resolver cannot open yields null.
            val input = contentResolver.openInputStream(uri) ?: return null
            input.use {
                FileOutputStream(out).use { output ->
                    val buffer = ByteArray(65536)
                    // Copies in 64 KiB chunks and counts bytes.
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        // The limit is 2 × 1024³ = 2,147,483,648 bytes. The chunk that crosses it
                        // throws before it is written, and the outer catch turns that into null.
                        if (size > 2L * 1024 * 1024 * 1024) throw IOException("too large")
                        output.write(buffer, 0, read)
                    }
                }
            }
            // size is the byte count actually copied. mime comes from the resolver, or "" when
            // unknown.
            return mapOf(
                "path" to out.absolutePath,
                "name" to safeName,
                "size" to size,
                "mime" to (contentResolver.getType(uri) ?: ""),
            )
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * True between call start and stop. It drives auto-entry on API 31+ and manual entry in
     * onUserLeaveHint below that.
     */
    private var callFloating = false

    /**
     * Portrait 3:4 frame. On API 31+ auto-enter follows callFloating, so params must be rebuilt
     * whenever that flag changes.
     */
    private fun pipParams(): PictureInPictureParams =
        PictureInPictureParams.Builder()
            .setAspectRatio(Rational(3, 4))
            .also {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    it.setAutoEnterEnabled(callFloating)
                    it.setSeamlessResizeEnabled(true)
                }
            }.build()

    /**
     * Updates the flag, and when it is turned off while in PiP, sends the task to the back. It
     * then pushes fresh params so auto-entry matches the flag, only on devices with the PiP
     * feature, ignoring any exception.
     */
    private fun setCallFloating(on: Boolean) {
        callFloating = on
        if (!on && isInPictureInPictureMode) moveTaskToBack(false)
        if (packageManager.hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE
            )
        ) {
            try {
                setPictureInPictureParams(pipParams())
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Always answers granted=true, because it runs only with permission. A read failure adds an
     * "error" message instead of "contacts".
     */
    private fun readSystemContacts(result: MethodChannel.Result) {
        // Off the main thread: a large address book can take seconds to read.
        Thread {
            val payload = try {
                mapOf("granted" to true, "contacts" to querySystemContacts())
            } catch (e: Exception) {
                mapOf("granted" to true, "error" to (e.message ?: "read_failed"))
            }
            runOnUiThread { result.success(payload) }
        }.start()
    }

    /** Contacts with their phones, emails, websites, notes and organizations,
     *  grouped by contact id from one parameterized query. */
    private fun querySystemContacts(): List<Map<String, Any?>> {
        // Insertion-ordered, so contacts keep the query's case-insensitive display-name order.
        val byId = LinkedHashMap<Long, MutableMap<String, Any?>>()
        // One row per data item. The five placeholders limit rows to phone, email, website, note
        // and organization.
        contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME_PRIMARY,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.IS_PRIMARY,
                ContactsContract.CommonDataKinds.Organization.TITLE,
            ),
            "${ContactsContract.Data.MIMETYPE} IN (?,?,?,?,?)",
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
            ),
            "${ContactsContract.Data.DISPLAY_NAME_PRIMARY} COLLATE NOCASE",
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val existing = byId[id]
                // At most 5000 distinct contacts. The first row of a 5001st contact ends the whole
                // scan, including any later rows of contacts already collected.
                if (existing == null && byId.size >= 5000) {  // a sane address-book ceiling
                    break
                }
                // The first row seen for an id creates the entry with its display name and an
                // empty "ways" list.
                val entry = existing ?: mutableMapOf<String, Any?>(
                    "id" to id.toString(),
                    "name" to (c.getString(1) ?: ""),
                    "ways" to mutableListOf<Any>(),
                ).also { byId[id] = it }
                // DATA1, trimmed. It holds the number, address, URL, note text or company name,
                // depending on the mimetype.
                val value = c.getString(3)?.trim().orEmpty()
                val mime = c.getString(2)
                // The job title sits on the organization row.
                if (mime == ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE) {
                    // The job title is read before the empty-value check, so an organization row
                    // with a blank company still sets jobTitle.
                    c.getString(7)?.trim()?.takeIf { it.isNotEmpty() }
                        ?.let { entry["jobTitle"] = it }
                }
                if (value.isEmpty()) continue
                // DATA2 is the type code and DATA3 the custom label. getTypeLabel turns them into
                // a localized label, using the custom text for custom types.
                val type = c.getInt(4)
                val custom = c.getString(5)
                @Suppress("UNCHECKED_CAST")
                val ways = entry["ways"] as MutableList<Any?>
                when (mime) {
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE ->
                        ways.add(mapOf(
                            "kind" to "phone",
                            "value" to value,
                            "label" to ContactsContract.CommonDataKinds.Phone
                                .getTypeLabel(resources, type, custom).toString(),
                            "primary" to (c.getInt(6) != 0),
                        ))
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ->
                        ways.add(mapOf(
                            "kind" to "email",
                            "value" to value,
                            "label" to ContactsContract.CommonDataKinds.Email
                                .getTypeLabel(resources, type, custom).toString(),
                            "primary" to (c.getInt(6) != 0),
                        ))
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE ->
                        ways.add(mapOf("kind" to "url", "value" to value))
                    // Note and organization are single values, so a later row for the same contact
                    // overwrites an earlier one.
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE ->
                        entry["note"] = value
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE ->
                        entry["organization"] = value
                }
            }
        }
        // Copied into a new list so the map's mutable entries are sent as plain values.
        return byId.values.toList()
    }

    /**
     * Shared text from an ACTION_SEND text/plain intent, waiting for takePendingText.
     */
    private var pendingSharedText: String? = null
    /**
     * Descriptions of copied shared files, waiting for takePendingFiles. A new batch replaces one
     * that was never taken.
     */
    private var pendingSharedFiles: List<Map<String, Any?>>? = null
    private var sharedTextChannel: MethodChannel? = null
    private var sharedFilesChannel: MethodChannel? = null
    /**
     * Shortcut id from the last ACTION_SEND, waiting for takeShareTarget.
     */
    private var pendingShareTarget: String? = null
    // Call lifecycle: Dart drives the foreground service + PiP, Kotlin reports
    // entering/leaving PiP back to Dart over the same channel.
    private var callServiceChannel: MethodChannel? = null
    /**
     * Room id from the last OPEN_CALL intent, waiting for takePendingCall.
     */
    private var pendingCallRoom: String? = null
    private var voiceChatBackground: VoiceChatBackgroundChannel? = null

    /**
     * Disposes per-engine helpers and nulls them, so a later cleanUpFlutterEngine does not dispose
     * them twice.
     */
    override fun onDestroy() {
        voiceChatBackground?.dispose()
        voiceChatBackground = null
        cloudMessengerBackground?.dispose()
        cloudMessengerBackground = null
        screenshotEvents?.dispose()
        screenshotEvents = null
        // Answer an open permission call so it cannot hang forever.
        pendingContactsRead?.success(mapOf("granted" to true, "error" to "interrupted"))
        pendingContactsRead = null
        // A finishing activity stops the ringback tone.
        if (isFinishing) CallCue.ringback(applicationContext, false)
        super.onDestroy()
    }

    /**
     * Undoes the per-engine setup from configureFlutterEngine before the engine goes away. Fields
     * are nulled so that onDestroy skips them.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        screenshotEvents?.dispose()
        screenshotEvents = null
        voiceChatBackground?.dispose()
        voiceChatBackground = null
        cloudMessengerBackground?.dispose()
        cloudMessengerBackground = null
        fileSave.detach()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    /**
     * Prefers the Settings.Global "device_name"; a lookup that throws counts as absent.
     */
    private fun deviceName(): String {
        val explicit = try {
            Settings.Global.getString(contentResolver, "device_name")
        } catch (e: Exception) {
            null
        }
        if (!explicit.isNullOrBlank()) return explicit.trim()
        val make = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        // MODEL may already start with the manufacturer; don't repeat it.
        return if (model.startsWith(make, ignoreCase = true)) model
        else listOf(make.replaceFirstChar { it.uppercase() }, model)
            .filter { it.isNotBlank() }.joinToString(" ")
    }

    /**
     * True when the build tags contain "test-keys" or any listed path exists. It only checks for
     * the existence of these files.
     */
    private fun isDeviceCompromised(): Boolean {
        if (Build.TAGS?.contains("test-keys") == true) return true
        val pathCandidates =
            listOf(
                "/system/app/Superuser.apk",
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/su/bin/su",
                "/data/local/bin/su",
                "/data/local/xbin/su",
                "/data/local/su",
                "/sbin/.magisk",
            )
        return pathCandidates.any { File(it).exists() }
    }

    override fun onResume() {
        super.onResume()
        // Foreground visibility is reported on resume and withdrawn on pause.
        cloudMessengerBackground?.setVisible(true)
    }

    override fun onPause() {
        cloudMessengerBackground?.setVisible(false)
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // Also started from configureFlutterEngine when the engine attaches after onStart.
        screenshotEvents?.start()
        // Marks this activity as the foreground one before notifying the installer.
        AppUpdateInstaller.foreground = this
        AppUpdateInstaller.onAppStarted(this)
    }

    override fun onStop() {
        screenshotEvents?.stop()
        // Cleared only if still pointing at this instance, so a newer activity that already took
        // over is kept.
        if (AppUpdateInstaller.foreground === this) {
            AppUpdateInstaller.foreground = null
        }
        AppUpdateInstaller.onAppStopped(this)
        super.onStop()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Before Android 12 the call has to enter PiP by hand; on 12+
        // setAutoEnterEnabled takes care of it.
        if (callFloating && Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) {
            try {
                // Exceptions from entering PiP are ignored; the call simply stays full-screen.
                enterPictureInPictureMode(pipParams())
            } catch (_: Exception) {
            }
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Dart gets "pipChanged" with the new mode, when a call channel exists.
        callServiceChannel?.invokeMethod("pipChanged", isInPictureInPictureMode)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so getIntent returns the latest one.
        setIntent(intent)
        captureIncomingIntent(intent)
    }

    /**
     * Checks run in order. A tel: intent returns at once, and an intent carrying URIs returns
     * after starting the copy, so text or call actions on it are not handled. Later checks are
     * independent ifs.
     */
    private fun captureIncomingIntent(intent: Intent) {
        if ((intent.action == Intent.ACTION_DIAL ||
                intent.action == Intent.ACTION_VIEW) &&
            intent.data?.scheme == "tel"
        ) {
            // Stored before pinging, so Dart can take it later even if the channel is not set yet.
            pendingDialNumber = intent.data?.schemeSpecificPart
            dialChannel?.invokeMethod("dialAvailable", null)
            return
        }
        if (
            intent.action == CloudMessengerForegroundService.ACTION_OPEN
        ) {
            // The session extra may be null and is passed on as is.
            cloudMessengerBackground?.opened(
                intent.getStringExtra(CloudMessengerForegroundService.EXTRA_SESSION),
            )
        }
        if (intent.action == Intent.ACTION_SEND ||
            intent.action == Intent.ACTION_SEND_MULTIPLE
        ) {
            // The Direct Share shortcut the user picked, if any.
            pendingShareTarget = intent.getStringExtra(
                ConversationShortcuts.EXTRA_SHORTCUT_ID,
            )
        }
        // A send that carries both a stream and text yields only the files.
        val uris = sharedUris(intent)
        if (uris.isNotEmpty()) {
            // Copied off the main thread; Dart is only notified and takes
            // the files over the shared_files channel.
            Thread {
                // Failed copies are dropped; if every copy fails, Dart is not notified at all.
                val files = uris.mapNotNull { copySharedUri(it) }
                runOnUiThread {
                    if (files.isNotEmpty()) {
                        pendingSharedFiles = files
                        sharedFilesChannel?.invokeMethod("sharedFilesAvailable", null)
                    }
                }
            }.start()
            return
        }
        if (
            intent.action == Intent.ACTION_SEND &&
            intent.type == "text/plain"
        ) {
            // Only intents whose type is exactly "text/plain" are taken; an intent without the
            // text extra is skipped.
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.let {
                pendingSharedText = it
                sharedTextChannel?.invokeMethod("sharedTextAvailable", null)
            }
        }
        if (intent.action == ACTION_STOP_SCREEN) {
            // Screen sharing was stopped from outside the app: tell Dart.
            callServiceChannel?.invokeMethod("stopScreenShare", null)
        }
        if (intent.action == ACTION_OPEN_CALL) {
            intent.getStringExtra(EXTRA_ROOM_ID)?.let {
                // Stored and pinged, so the room reaches Dart whether or not the channel already
                // exists.
                pendingCallRoom = it
                callServiceChannel?.invokeMethod("openCall", it)
            }
        }
        if (intent.action == ACTION_OPEN_CHATS) {
            // Set even when the channel is null, so Dart can pick it up with takePendingQuickChat.
            pendingQuickChat = true
            quickChatChannel?.invokeMethod("quickChatAvailable", null)
        }
    }

    /**
     * Creates two high-importance channels with fixed ids. Names and descriptions come from string
     * resources.
     */
    private fun createAttentionChannel() {
        // Without a NotificationManager no channel is created.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                "obnoren_attention",
                getString(R.string.push_channel_attention),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = getString(
                    R.string.push_channel_attention_description,
                )
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                "obnoren_reply_needed",
                getString(R.string.push_channel_reply),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = getString(R.string.push_channel_reply_description)
            },
        )
    }

    /**
     * Custom actions and the extra key that other intents use to target this activity, matched in
     * captureIncomingIntent.
     */
    companion object {
        const val ACTION_OPEN_CALL = "com.obnoren.obnoren_mobile.action.OPEN_CALL"
        const val ACTION_OPEN_CHATS = "com.obnoren.obnoren_mobile.action.OPEN_CHATS"
        const val ACTION_STOP_SCREEN = "com.obnoren.obnoren_mobile.action.STOP_SCREEN"
        const val EXTRA_ROOM_ID = "room_id"

        /**
         * Returns the Russian label when the first configured locale's language is "ru", and
         * English for every other locale.
         */
        fun stopScreenLabel(context: Context): String =
            if (context.resources.configuration.locales[0].language == "ru")
                "Перестать показывать экран"
            else "Stop sharing the screen"
    }

}

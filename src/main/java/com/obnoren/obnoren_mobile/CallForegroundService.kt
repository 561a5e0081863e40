/*
 * Companion calls drive the service: start() records the title, text and room as the last values,
 * clears screenReady and, where the microphone grant allows the start, sends them as intent
 * extras, and screen() replays those values with a new screen flag. Each onStartCommand rebuilds
 * the notification. It then promotes the service with a foreground type chosen from the API level,
 * the RECORD_AUDIO grant and the screen extra. The result is published through screenReady, which
 * callers read after start() to learn whether capture is available, and stop() ends the service.
 */
package com.obnoren.obnoren_mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that keeps an ongoing call notification while a call is
 * active. When screen sharing is requested it also runs with the media
 * projection foreground type and offers a stop action in the notification.
 *
 * When the user swipes the task away, onTaskRemoved stops the ringback and
 * tears the service down.
 */
class CallForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing extras fall back to a default title and an empty text; the title also becomes
        // the channel's visible name.
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Obnoren"
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: ""
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is registered on every start; registering an existing id does not create a
        // second channel.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                title,
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // Tapping the notification reopens the call screen.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .setAction(MainActivity.ACTION_OPEN_CALL)
                .putExtra(MainActivity.EXTRA_ROOM_ID, intent?.getStringExtra("room_id"))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Ongoing keeps the notification in place while the call runs, and the call category marks
        // it as call-related.
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_obnoren)
            .setOngoing(true)
            .setContentIntent(open)
            .setCategory(Notification.CATEGORY_CALL)
        // Only an explicit true extra enables the screen branch; a null intent or a missing extra
        // counts as false.
        val screen = intent?.getBooleanExtra(EXTRA_SCREEN, false) == true
        // The stop action uses request code 1, separate from the open intent's 0, and reaches
        // MainActivity with the STOP_SCREEN action.
        if (screen) {
            // Stop action for screen sharing.
            builder.addAction(
                Notification.Action.Builder(
                    null,
                    MainActivity.stopScreenLabel(this),
                    PendingIntent.getActivity(
                        this,
                        1,
                        Intent(this, MainActivity::class.java)
                            .setAction(MainActivity.ACTION_STOP_SCREEN)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                ).build(),
            )
        }
        val notification = builder.build()
        // The microphone foreground type is used only when RECORD_AUDIO is granted, so this grant
        // gates every typed start below.
        val microphoneGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && microphoneGranted) {
                if (screen) {
                    try {
                        // Example: screen=true with the grant on API 29+ requests both types in
                        // one start and, if accepted, reports screenReady=true.
                        startForeground(
                            NOTIFICATION_ID,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                        )
                        screenReady = true
                    } catch (error: Exception) {
                        // Projection was refused: keep the call running with the
                        // microphone type only.
                        screenReady = false
                        startForeground(
                            NOTIFICATION_ID,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                        )
                    }
                } else {
                    // Plain calls run with the microphone type only; screenReady is not assigned
                    // here and stays null after start() cleared it.
                    startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                    )
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before API 29 there are no foreground service types.
                startForeground(NOTIFICATION_ID, notification)
                // Without types, the result simply mirrors the requested flag, with no separate
                // check of projection.
                screenReady = screen
            } else {
                // No microphone grant: the service cannot run with the
                // microphone type, so stand down.
                screenReady = false
                // The service never goes foreground in this branch, and screenReady=false tells a
                // waiting caller that capture is off.
                stopSelf()
            }
        } catch (error: Exception) {
            // startForeground() can be refused by the system; stop instead of
            // crashing the app.
            screenReady = false
            stopSelf()
        }
        // If the process is killed, the system does not recreate the service; a new start() is
        // needed.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The user killed the app from recents: stop the ringback and tear the
        // service down.
        CallCue.ringback(applicationContext, false)
        // STOP_FOREGROUND_REMOVE also takes down the ongoing notification before the service
        // stops.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    companion object {
        private const val CHANNEL_ID = "obnoren_call_ongoing"
        /**
         * A fixed id means each start replaces the same notification rather than posting a new
         * one.
         */
        private const val NOTIFICATION_ID = 51729
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
        const val EXTRA_SCREEN = "screen"

        // The last requested notification contents, reused by screen().
        private var lastTitle = "Obnoren"
        private var lastText = ""
        /**
         * These companion statics last only as long as the process and are shared by every caller.
         */
        private var lastRoom: String? = null

        /**
         * Outcome of the launch attempt for `screen`: true when the service
         * started with screen capture, false when it was refused or the service
         * stood down, null until a start has reported.
         */
        @Volatile
        var screenReady: Boolean? = null

        fun start(
            context: Context,
            title: String,
            text: String,
            roomId: String?,
            screen: Boolean = false,
        ) {
            // Cleared first, so a caller waiting on screenReady cannot mistake the previous
            // start's outcome for this one.
            screenReady = null
            lastTitle = title
            lastText = text
            lastRoom = roomId
            // Without the microphone grant on API 29+ the service could not go foreground, and a
            // foreground start that never calls startForeground crashes the app, so none is made;
            // screenReady=false tells a waiting caller that capture is off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            ) {
                screenReady = false
                return
            }
            val intent = Intent(context, CallForegroundService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text)
                .putExtra("room_id", roomId)
                .putExtra(EXTRA_SCREEN, screen)
            context.startForegroundService(intent)
        }

        /**
         * Starts or stops screen sharing for the current call, reusing the
         * room id and labels of the call already being shown.
         */
        fun screen(context: Context, on: Boolean) =
            start(context, lastTitle, lastText, lastRoom, on)

        /**
         * stopService ends the service and its foreground notification; screenReady keeps its last
         * value.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }
}

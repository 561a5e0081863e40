/*
 * Runs one background messaging session as a foreground service with an ongoing notification,
 * accepts push wakes for that session and reports each change of state to an attached channel.
 * Callers use the companion: requestStart records a PendingStart and launches the service, and
 * onStartCommand goes to the foreground only if the intent's session and the owner still match
 * that request. Wakes arrive through receiveWake and are posted to the main looper, where each
 * takes a partial wake lock that finishWake, a 30-second timeout or the session deadline releases.
 * The companion fields owner, instance, pending and lastState are shared between the static entry
 * points and the service instance. Each change becomes a running/session/reason snapshot that is
 * returned or emitted, and bg_service_ events are also appended as JSON lines to a file on a
 * background executor.
 */
package com.obnoren.obnoren_mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.time.Instant
import java.util.concurrent.Executors

class CloudMessengerForegroundService : Service() {
  /**
   * The active session descriptor. Renew replaces it and stop does not clear it, so every check
   * pairs it with running.
   */
  private var start: CloudMessengerBackgroundStart? = null
  /**
   * True only between a successful startForeground and stopNow. wake, renew and finish all refuse
   * while it is false.
   */
  private var running = false
  /**
   * True while a wake lock is held. It also selects busyText or idleText in the notification.
   */
  private var busy = false
  /**
   * Counts accepted wakes since the last start or renew. It is reset to 0, so the first wake is
   * generation 1, and finishWake must echo the current value.
   */
  private var wakeGeneration = 0L
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * The posted Runnables are kept so that later steps can remove them from the shared handler.
   */
  private var sessionDeadline: Runnable? = null
  private var wakeDeadline: Runnable? = null

  override fun onCreate() {
    super.onCreate()
    // Publishing the context and the instance lets the companion functions reach this service.
    // onDestroy clears instance only if it still points here.
    appContext = applicationContext
    instance = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Stop intents come from the notification's action or its delete intent. They act only when
    // stopMatches accepts the session extra, and the dismissed flag chooses the reason. If the
    // service is not running, stopSelf(startId) ends a service instance that the stop intent
    // itself created.
    if (intent?.action == ACTION_STOP) {
    val session = intent.getStringExtra(EXTRA_SESSION)
    val dismissed = intent.getBooleanExtra(EXTRA_DISMISSED, false)
      if (running && CloudMessengerBackgroundPolicy.stopMatches(session, start?.session)) {
        stopNow(if (dismissed) REASON_DISMISSED else REASON_USER)
      } else if (!running) {
        stopSelf(startId)
      }
      return START_NOT_STICKY
    }
    // The start intent must still match the pending request in action, session extra and owner
    // identity. A stale intent that arrives after a timeout or an engine swap is therefore
    // dropped.
    val requested = pending
    if (
      intent?.action != ACTION_START ||
      requested == null ||
      intent.getStringExtra(EXTRA_SESSION) != requested.start.session ||
      owner !== requested.owner
    ) {
      if (!running) stopSelf(startId)
      return START_NOT_STICKY
    }
    // The owner gets a last chance to refuse. A non-null reason completes the caller through
    // cancelPending and ends the service.
    requested.owner.startReason(requested.start)?.let { reason ->
      cancelPending(reason)
      stopSelf(startId)
      return START_NOT_STICKY
    }
    start = requested.start
    wakeGeneration = 0L
    try {
      val notification = notification(requested.start)
      // On API 34 and later the foreground service type is passed explicitly. Older versions use
      // the two-argument overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      // running and lastState are set before pending is cleared, and the caller is completed last
      // with the started snapshot. Once pending is null, the timeout Runnable's identity check
      // makes it a no-op, so removing the callback is a second guard.
      running = true
      lastState = snapshot(true, requested.start.session, null)
      trace("bg_service_started")
      scheduleDeadline(requested.start)
      pending = null
      handler.removeCallbacks(requested.timeout)
      owner?.emitState(lastState)
      requested.complete(lastState)
    } catch (error: SecurityException) {
      cancelPending("foreground_start_denied")
      stopNow("foreground_start_denied")
    } catch (error: Exception) {
      cancelPending("foreground_start_failed")
      stopNow("foreground_start_failed")
    }
    return START_NOT_STICKY
  }

  /**
   * Runs on the main looper through receiveWake. The checks run in this order: running, deadline,
   * payload match, owner, notification readiness and generation cap. The first failing check
   * decides the reported reason and whether the session is stopped.
   */
  private fun wake(data: Map<String, String>) {
    val active = start
    if (!running || active == null) {
      trace("native_wake_refused", "service_not_running")
      return
    }
    if (SystemClock.elapsedRealtime() >= active.deadlineElapsed) {
      trace("native_wake_refused", "session_expired")
      stopNow("session_expired")
      return
    }
    // When matchesWake rejects the payload, the first failing test names the reason. For example,
    // a malformed device_id gives invalid_wake even if the session also differs, and
    // session_expired is used only when all fields match. A mismatch only refuses, so a wake meant
    // for another session leaves this one running.
    if (!CloudMessengerBackgroundPolicy.matchesWake(active, data, SystemClock.elapsedRealtime())) {
      val reason = when {
        !CloudMessengerBackgroundPolicy.validUuid(data["background_session"]) ||
          !CloudMessengerBackgroundPolicy.validUuid(data["device_id"]) -> "invalid_wake"
        data["background_session"] != active.session -> "session_mismatch"
        data["device_id"] != active.deviceId -> "device_mismatch"
        else -> "session_expired"
      }
      trace("native_wake_refused", reason)
      return
    }
    if (owner == null) {
      trace("native_wake_refused", "engine_unavailable")
      stopNow("engine_unavailable")
      return
    }
    notificationReason(this, active.title)?.let { reason ->
      trace("native_wake_refused", reason)
      stopNow(reason)
      return
    }
    // The counter stops at this fixed bound. Reaching it ends the session instead of letting the
    // generation keep growing.
    if (wakeGeneration >= CloudMessengerBackgroundPolicy.MAX_GENERATION) {
      trace("native_wake_refused", "wake_generation_exhausted")
      stopNow("wake_generation_exhausted")
      return
    }
    wakeGeneration += 1
    try {
      // Only the first wake of a busy period takes a non-reference-counted partial wake lock with
      // a 30 s timeout and posts a matching wake_timeout finish. A wake that arrives while busy
      // only bumps the generation and is traced as coalesced, so it does not extend the lock. For
      // example, wakes at 0 s and 20 s share one lock that ends by 30 s.
      val wasBusy = busy
      if (!wasBusy) {
        val power = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          "$packageName:cloud_messenger_background",
        ).apply {
          setReferenceCounted(false)
          acquire(CloudMessengerBackgroundPolicy.WAKE_MS)
        }
        busy = true
        wakeDeadline = Runnable {
          finish(active.session, REASON_WAKE_TIMEOUT)
        }
        handler.postDelayed(wakeDeadline!!, CloudMessengerBackgroundPolicy.WAKE_MS)
        // busy was just set, so notification() now shows busyText.
        updateNotification(active)
      }
      trace("native_wake_accepted", if (wasBusy) "coalesced" else "awake")
      // Every accepted wake is emitted with its new generation. A later finishWake must carry that
      // generation to be accepted.
      owner?.emitWake(active.session, active.deviceId, wakeGeneration)
    } catch (error: Exception) {
      trace("native_wake_refused", "wake_failed")
      stopNow("wake_failed")
    }
  }

  /**
   * Removes the previous deadline and posts a new one at the remaining time, clamped to 0 so that
   * a past deadline fires at once. For example, a deadline at 600000 with now at 540000 fires in
   * 60000 ms. The Runnable compares session ids when it fires, so an old deadline does nothing
   * after a renew.
   */
  private fun scheduleDeadline(scheduled: CloudMessengerBackgroundStart) {
    sessionDeadline?.let(handler::removeCallbacks)
    sessionDeadline = Runnable {
      if (start?.session == scheduled.session) stopNow(REASON_DEADLINE)
    }
    handler.postDelayed(
      sessionDeadline!!,
      (scheduled.deadlineElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0L),
    )
  }

  /**
   * Refusals are checked in order: not running, no owner, no match, busy and notification
   * readiness. A renew is refused while a wake is in progress.
   */
  private fun renewTo(request: CloudMessengerBackgroundRenew): Map<String, Any?> {
    val active = start
    val reason = when {
      !running || active == null -> "service_not_running"
      owner == null -> "engine_unavailable"
      !CloudMessengerBackgroundPolicy.renewMatches(request, active) -> "session_mismatch"
      busy -> "renew_busy"
      else -> notificationReason(this, active.title)
    }
    if (reason != null) {
      trace("bg_service_renew_refused", reason)
      // Only an engine_unavailable or notification refusal stops the session. A mismatch, busy or
      // not-running refusal just reports and leaves the session as it was.
      if (
        active != null &&
          reason != "session_mismatch" &&
          reason != "renew_busy" &&
          reason != "service_not_running"
      ) {
        stopNow(reason)
      }
      return snapshot(running, start?.session, reason)
    }

    val before = active ?: return snapshot(false, null, "service_not_running")
    // Swaps in the next session id and deadline and keeps the other fields. The generation reset
    // works with the session check in finish, which turns away a finishWake aimed at the old
    // session.
    val renewed = before.copy(
      session = request.next,
      deadlineElapsed = request.deadlineElapsed,
    )
    start = renewed
    wakeGeneration = 0L
    scheduleDeadline(renewed)
    lastState = snapshot(true, renewed.session, null)
    // The notification's PendingIntents carry the session id, so they are rebuilt. If that fails,
    // stopNow overwrites lastState, so the stopped snapshot is returned.
    try {
      updateNotification(renewed)
    } catch (error: Exception) {
      stopNow("notification_failed")
      return lastState
    }
    trace("bg_service_renewed")
    return lastState
  }

  /**
   * finishWake calls this with a generation. The wake timeout calls it without one, so only the
   * session id is checked then. After releasing the lock it stops the session if the deadline has
   * passed or notifications are unusable. Otherwise it redraws the notification with idleText.
   */
  private fun finish(
    expected: String,
    reason: String = REASON_COMPLETED,
    expectedGeneration: Long? = null,
  ) {
    val active = start ?: return
    if (!running || active.session != expected) {
      trace("native_wake_refused", "stale_finish")
      return
    }
    if (
      expectedGeneration != null &&
      !CloudMessengerBackgroundPolicy.finishMatches(
        expected,
        expectedGeneration,
        active.session,
        wakeGeneration,
      )
    ) {
      trace("native_wake_refused", "stale_finish")
      return
    }
    val wasBusy = busy
    releaseWake()
    // Traced only when a lock was actually held, so a repeated finish after release traces nothing
    // here.
    if (wasBusy) trace("native_wake_finished", reason)
    if (SystemClock.elapsedRealtime() >= active.deadlineElapsed) {
      stopNow(REASON_DEADLINE)
      return
    }
    notificationReason(this, active.title)?.let { refusal ->
      stopNow(refusal)
      return
    }
    try {
      updateNotification(active)
    } catch (error: Exception) {
      stopNow("notification_failed")
    }
  }

  /**
   * Repeat calls do nothing more: it removes the wake deadline, releases the lock if it is held
   * and clears busy. finish, stopNow and onDestroy all call it.
   */
  private fun releaseWake() {
    wakeDeadline?.let(handler::removeCallbacks)
    wakeDeadline = null
    wakeLock?.let {
      try {
        if (it.isHeld) it.release()
      } catch (ignored: Exception) {
        // Release failures are ignored.
      }
    }
    wakeLock = null
    busy = false
  }

  /**
   * running is cleared first, and the state is emitted only when the session was running. A repeat
   * call, such as the one from onDestroy, therefore emits nothing, yet it still removes the
   * foreground notification and calls stopSelf.
   */
  private fun stopNow(reason: String) {
    val session = start?.session
    val wasRunning = running
    running = false
    releaseWake()
    sessionDeadline?.let(handler::removeCallbacks)
    sessionDeadline = null
    if (wasRunning) {
      lastState = snapshot(false, session, reason)
      trace("bg_service_stopped", reason)
      owner?.emitState(lastState)
    }
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * Each data URI carries the session id, so intents for different sessions are not matched as the
   * same PendingIntent, because extras are not part of that match. FLAG_UPDATE_CURRENT refreshes
   * the extras. Request codes 0 and 1 keep the stop and dismiss service intents apart.
   */
  private fun notification(active: CloudMessengerBackgroundStart): Notification {
    val stop = PendingIntent.getService(
      this,
      0,
      Intent(this, CloudMessengerForegroundService::class.java)
        .setAction(ACTION_STOP)
        .setData(Uri.parse("obnoren-cloud-background://stop/${active.session}"))
        .putExtra(EXTRA_SESSION, active.session),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val dismiss = PendingIntent.getService(
      this,
      1,
      Intent(this, CloudMessengerForegroundService::class.java)
        .setAction(ACTION_STOP)
        .setData(Uri.parse("obnoren-cloud-background://dismiss/${active.session}"))
        .putExtra(EXTRA_SESSION, active.session)
        .putExtra(EXTRA_DISMISSED, true),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val open = PendingIntent.getActivity(
      this,
      0,
      Intent(this, MainActivity::class.java)
        .setAction(ACTION_OPEN)
        .setData(Uri.parse("obnoren-cloud-background://open/${active.session}"))
        .putExtra(EXTRA_SESSION, active.session)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // The notification is ongoing, alerts only once and uses VISIBILITY_SECRET. Its text follows
    // busy.
    return Notification.Builder(this, NOTIFICATION_CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_obnoren)
      .setContentTitle(active.title)
      .setContentText(if (busy) active.busyText else active.idleText)
      .setContentIntent(open)
      .setDeleteIntent(dismiss)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setVisibility(Notification.VISIBILITY_SECRET)
      .addAction(
        Notification.Action.Builder(null, active.stopLabel, stop).build(),
      )
      .build()
  }

  private fun updateNotification(active: CloudMessengerBackgroundStart) {
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
      .notify(NOTIFICATION_ID, notification(active))
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Removing the app's task ends the session.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    stopNow(REASON_TASK)
    super.onTaskRemoved(rootIntent)
  }

  /**
   * Stops with service_destroyed if still running. The cleanup steps are then repeated for the
   * case where stopNow did not run.
   */
  override fun onDestroy() {
    if (running) stopNow(REASON_DESTROYED)
    releaseWake()
    sessionDeadline?.let(handler::removeCallbacks)
    sessionDeadline = null
    if (instance === this) instance = null
    super.onDestroy()
  }

  companion object {
    /**
     * notificationReason deletes the legacy id every time, so only the current channel remains.
     */
    private const val LEGACY_NOTIFICATION_CHANNEL = "obnoren_cloud_messenger_background"
    const val NOTIFICATION_CHANNEL = "obnoren_cloud_messenger_background_v2"
    /**
     * startForeground and notify share this id, so an update replaces the foreground notification
     * in place.
     */
    private const val NOTIFICATION_ID = 49421
    private const val ACTION_START =
      "com.obnoren.obnoren_mobile.action.START_CLOUD_MESSENGER_BACKGROUND"
    private const val ACTION_STOP =
      "com.obnoren.obnoren_mobile.action.STOP_CLOUD_MESSENGER_BACKGROUND"
    const val ACTION_OPEN =
      "com.obnoren.obnoren_mobile.action.OPEN_CLOUD_MESSENGER_BACKGROUND"
    /**
     * The same key names the session field in the wake payload.
     */
    const val EXTRA_SESSION = "background_session"
    private const val EXTRA_DISMISSED = "notification_dismissed"
    private const val REASON_USER = "stopped_by_user"
    private const val REASON_DISMISSED = "notification_dismissed"
    private const val REASON_DEADLINE = "session_expired"
    private const val REASON_WAKE_TIMEOUT = "wake_timeout"
    private const val REASON_COMPLETED = "completed"
    private const val REASON_TASK = "task_removed"
    private const val REASON_DESTROYED = "service_destroyed"

    /**
     * Companion state lives for the whole process and outlasts individual service instances.
     */
    private var appContext: Context? = null
    private var owner: CloudMessengerBackgroundChannel? = null
    private var instance: CloudMessengerForegroundService? = null
    /**
     * Holds at most one in-flight start. It is cleared on foreground success or by cancelPending.
     */
    private var pending: PendingStart? = null
    /**
     * The last reported snapshot, returned by stop, state and finishWake.
     */
    private var lastState: Map<String, Any?> = snapshot(false, null, null)
    /**
     * A single thread keeps appended journal lines in submission order.
     */
    private val journal = Executors.newSingleThreadExecutor()
    /**
     * The main-looper handler runs the deadlines, start timeouts and wake handling.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * When a different channel replaces an existing one, the pending start is cancelled and the
     * running session is stopped before the switch. Re-attaching the same channel changes nothing.
     */
    internal fun attach(next: CloudMessengerBackgroundChannel) {
      if (owner !== next && owner != null) {
        cancelPending("engine_replaced")
        instance?.stopNow("engine_replaced")
      }
      owner = next
    }

    /**
     * Only the current owner can detach. Its stop call passes no session before the owner is
     * cleared.
     */
    internal fun detach(context: Context, previous: CloudMessengerBackgroundChannel) {
      if (owner !== previous) return
      stop(context, null, "engine_detached")
      owner = null
    }

    internal fun isAttached(candidate: CloudMessengerBackgroundChannel): Boolean =
      owner === candidate

    /**
     * Returns null when notifications can be posted, or a reason code otherwise. The channel is
     * re-created on every check with the title as its name, and it is read back afterwards. That
     * read-back catches a channel the user has set to no importance.
     */
    internal fun notificationReason(context: Context, title: String): String? {
      if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
          android.content.pm.PackageManager.PERMISSION_GRANTED
      ) {
        return "notification_permission_required"
      }
      val manager =
        context.getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
          ?: return "notifications_unavailable"
      if (!manager.areNotificationsEnabled()) return "notifications_disabled"
      return try {
        manager.deleteNotificationChannel(LEGACY_NOTIFICATION_CHANNEL)
        manager.createNotificationChannel(
          NotificationChannel(
            NOTIFICATION_CHANNEL,
            title,
            NotificationManager.IMPORTANCE_DEFAULT,
          ).apply {
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
          },
        )
        val channel = manager.getNotificationChannel(NOTIFICATION_CHANNEL)
          ?: return "notifications_unavailable"
        if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
          "notification_channel_disabled"
        } else {
          null
        }
      } catch (error: Exception) {
        "notifications_unavailable"
      }
    }

    /**
     * State is refreshed first, which may stop an expired session. A running session with the same
     * id and device returns lastState. A different running session gives session_conflict, an
     * instance that is not running gives service_stopping, and an existing request gives
     * start_pending. complete runs later, from onStartCommand on success or from cancelPending.
     */
    internal fun requestStart(
      context: Context,
      candidate: CloudMessengerBackgroundChannel,
      start: CloudMessengerBackgroundStart,
      complete: (Map<String, Any?>) -> Unit,
    ) {
      appContext = context.applicationContext
      state(context)
      val active = instance
      if (active != null && active.running) {
        complete(
          if (active.start?.session == start.session && active.start?.deviceId == start.deviceId) {
            lastState
          } else {
            snapshot(false, start.session, "session_conflict")
          },
        )
        return
      }
      if (active != null) {
        complete(snapshot(false, start.session, "service_stopping"))
        return
      }
      if (pending != null) {
        complete(snapshot(false, start.session, "start_pending"))
        return
      }
      candidate.startReason(start)?.let { reason ->
        complete(snapshot(false, start.session, reason))
        return
      }
      val request = PendingStart(context, candidate, start, complete)
      // The timeout acts only if this request is still pending. It then stops a service that may
      // exist but has not reached the foreground.
      request.timeout = Runnable {
        if (pending === request) {
          cancelPending("start_timeout")
          context.stopService(
            Intent(context, CloudMessengerForegroundService::class.java),
          )
        }
      }
      pending = request
      handler.postDelayed(request.timeout, 4000L)
      try {
        context.startForegroundService(
          Intent(context, CloudMessengerForegroundService::class.java)
            .setAction(ACTION_START)
            .putExtra(EXTRA_SESSION, start.session),
        )
      } catch (error: SecurityException) {
        cancelPending("foreground_start_denied")
      } catch (error: IllegalStateException) {
        cancelPending("foreground_start_denied")
      } catch (error: Exception) {
        cancelPending("foreground_start_failed")
      }
    }

    /**
     * Does nothing when no start is pending. It clears pending and the timeout before completing,
     * so the timeout cannot cancel a second time.
     */
    private fun cancelPending(reason: String) {
      val request = pending ?: return
      pending = null
      handler.removeCallbacks(request.timeout)
      lastState = snapshot(false, request.start.session, reason)
      trace("bg_service_start_refused", reason)
      owner?.emitState(lastState)
      request.complete(lastState)
    }

    /**
     * Cancels a matching pending start and stops a matching running instance. The returned
     * lastState reflects whichever of these ran last.
     */
    internal fun stop(
      context: Context,
      session: String?,
      reason: String,
    ): Map<String, Any?> {
      pending?.takeIf {
        CloudMessengerBackgroundPolicy.stopMatches(session, it.start.session)
      }?.let {
        cancelPending(reason)
        context.stopService(Intent(context, CloudMessengerForegroundService::class.java))
      }
      val service = instance
      if (service != null && CloudMessengerBackgroundPolicy.stopMatches(session, service.start?.session)) {
        service.stopNow(reason)
      }
      return lastState
    }

    /**
     * Stops a running session whose owner is gone, whose deadline has passed or that can no longer
     * post notifications, and then returns lastState.
     */
    internal fun state(context: Context): Map<String, Any?> {
      val service = instance
      val active = service?.start
      if (service?.running == true && active != null) {
        val reason = when {
          owner == null -> "engine_unavailable"
          SystemClock.elapsedRealtime() >= active.deadlineElapsed -> "session_expired"
          else -> notificationReason(context, active.title)
        }
        reason?.let { service.stopNow(it) }
      }
      return lastState
    }

    /**
     * The health check runs first, so an expired session is stopped before a renew is attempted.
     */
    internal fun renew(
      context: Context,
      request: CloudMessengerBackgroundRenew,
    ): Map<String, Any?> {
      state(context)
      val service = instance
      if (service == null) {
        return snapshot(false, request.session, "service_not_running")
      }
      return service.renewTo(request)
    }

    /**
     * With no instance, this only returns lastState.
     */
    internal fun finishWake(session: String, generation: Long): Map<String, Any?> {
      instance?.finish(session, expectedGeneration = generation)
      return lastState
    }

    /**
     * Missing keys become empty strings. Any other kind is ignored without a trace, and the rest
     * runs later on the main looper.
     */
    fun receiveWake(data: Map<String, String>) {
      val payload = mapOf(
        "kind" to (data["kind"] ?: ""),
        "background_session" to (data[EXTRA_SESSION] ?: ""),
        "device_id" to (data["device_id"] ?: ""),
      )
      if (payload["kind"] != "cloud_messenger_wake") return
      trace("native_wake_received")
      handler.post {
        val service = instance
        if (service == null) {
          trace("native_wake_refused", "service_not_running")
          return@post
        }
        service.wake(payload)
      }
    }

    /**
     * Codes outside the fixed set are logged as "unknown" and a null code stays null. For example,
     * trace("x", "foo") logs "x reason=unknown". Only bg_service_ events are persisted.
     */
    private fun trace(event: String, code: String? = null) {
      val safeCode = code?.takeIf {
        it in setOf(
          "service_not_running",
          "session_expired",
          "engine_unavailable",
          "notifications_unavailable",
          "notification_permission_required",
          "notifications_disabled",
          "notification_channel_disabled",
          "session_mismatch",
          "device_mismatch",
          "invalid_wake",
          "stale_finish",
          "coalesced",
          "awake",
          "completed",
          "wake_timeout",
          "wake_failed",
          "foreground_start_denied",
          "foreground_start_failed",
          "start_timeout",
          "engine_replaced",
          "engine_detached",
          "stopped_by_user",
          "task_removed",
          "service_destroyed",
          "notification_failed",
          "activity_not_visible",
          "wake_generation_exhausted",
          "notification_dismissed",
          "renew_busy",
          "stopped_by_app",
        )
      } ?: code?.let { "unknown" }
      Log.i("ObnorenCloudBridge", "$event${safeCode?.let { " reason=$it" }.orEmpty()}")
      if (event.startsWith("bg_service_")) {
        persist(event, safeCode)
      }
    }

    /**
     * Builds one JSON line by hand with the event prefixed by native_. For example,
     * bg_service_stopped with task_removed gives
     * {"at":…,"area":"agent","event":"native_bg_service_stopped","code":"task_removed"}. If there
     * is no context or no external directory, nothing is written.
     */
    private fun persist(event: String, code: String?) {
      val context = appContext ?: return
      val line = buildString {
        append("{\"at\":\"")
        append(Instant.now())
        append("\",\"area\":\"agent\",\"event\":\"native_")
        append(event)
        append('"')
        if (code != null) {
          append(",\"code\":\"")
          append(code)
          append('"')
        }
        append("}\n")
      }
      journal.execute {
        try {
          context.getExternalFilesDir(null)
            ?.let { File(it, "obnoren-live.log").appendText(line) }
        } catch (ignored: Exception) {
          // Journal write failures are ignored.
        }
      }
    }

    /**
     * Every reported state has this three-key shape.
     */
    private fun snapshot(
      running: Boolean,
      session: String?,
      reason: String?,
    ): Map<String, Any?> =
      mapOf(
        "running" to running,
        "session" to session,
        "reason" to reason,
      )

    /**
     * requestStart assigns timeout right after construction, before the Runnable is posted or
     * read.
     */
    private class PendingStart(
      val context: Context,
      val owner: CloudMessengerBackgroundChannel,
      val start: CloudMessengerBackgroundStart,
      val complete: (Map<String, Any?>) -> Unit,
    ) {
      lateinit var timeout: Runnable
    }
  }
}

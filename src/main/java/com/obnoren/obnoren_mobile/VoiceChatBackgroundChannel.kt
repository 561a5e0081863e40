package com.obnoren.obnoren_mobile

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Мост голосового чата между Flutter и [VoiceChatForegroundService]:
 * Flutter запускает и останавливает сервис, сервис сообщает о завершении.
 */
internal class VoiceChatBackgroundChannel(
    private val activity: MainActivity,
    messenger: BinaryMessenger,
) {
    private val channel =
        MethodChannel(
            messenger,
            "com.obnoren.mobile/voice_chat_background",
        )
    private var disposed = false

    init {
        // Replaces any earlier callback, so only this channel hears session ends. After dispose
        // they are dropped.
        VoiceChatForegroundService.ended = { token ->
            if (!disposed) channel.invokeMethod("end", token)
        }
        channel.setMethodCallHandler { call, result ->
            val token = call.arguments as? String
            // Every method, even an unknown one, needs a 36-character token of lowercase hex and
            // hyphens.
            if (token == null ||
                !Regex("[0-9a-f-]{36}").matches(token)
            ) {
                result.error(
                    "invalid_token",
                    "Expected a session token",
                    null,
                )
                return@setMethodCallHandler
            }
            // "start" replies later, with true or false, once the service confirms or the attempt
            // fails.
            when (call.method) {
                "start" -> VoiceChatForegroundService.request(
                    activity,
                    token,
                ) { result.success(it) }
                "stop" -> {
                    VoiceChatForegroundService.stop(activity, token)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /** Идемпотентно: завершает текущий сеанс сервиса и отключает канал. */
    fun dispose() {
        if (disposed) return
        // detach runs while disposed is still false, so the active session's end still reaches
        // Flutter.
        VoiceChatForegroundService.detach(activity)
        disposed = true
        VoiceChatForegroundService.ended = null
        channel.setMethodCallHandler(null)
    }
}

/*
 * Gathers newer platform calls (biometric prompt builder and crypto object, context-taking
 * MediaRecorder, recognition support callback, typed startForeground) behind @JvmStatic functions
 * on one object. Each function only constructs, casts or forwards, and none checks Build.VERSION
 * itself.
 */
package com.obnoren.obnoren_mobile

import android.app.Notification
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.media.MediaRecorder
import android.speech.RecognitionSupportCallback
import com.dexterous.flutterlocalnotifications.ForegroundService
import javax.crypto.Cipher

// Thin wrappers around newer platform APIs.
object NewerApis {
    /**
     * Does nothing and returns Unit.
     */
    @JvmStatic fun noOp(): Unit = Unit

    @JvmStatic fun promptBuilder(context: Context): BiometricPrompt.Builder {
        return BiometricPrompt.Builder(context)
    }

    @JvmStatic fun cryptoObject(cipher: Cipher): BiometricPrompt.CryptoObject {
        return BiometricPrompt.CryptoObject(cipher)
    }

    @JvmStatic fun mediaRecorder(context: Context): MediaRecorder {
        return MediaRecorder(context)
    }

    /**
     * An unchecked cast: any argument that is not a RecognitionSupportCallback, including null,
     * throws.
     */
    @JvmStatic fun recognitionSupportCallback(callback: Any?): RecognitionSupportCallback {
        return callback as RecognitionSupportCallback
    }

    @JvmStatic fun noOp2(): Unit = Unit

    /**
     * Forwards to the three-argument startForeground that takes a service type (API 29+). The four
     * overloads differ only in service class.
     */
    @JvmStatic fun startForeground(service: CallForegroundService, id: Int, notification: Notification, type: Int) {
        service.startForeground(id, notification, type)
    }

    @JvmStatic fun startForeground(service: CloudMessengerForegroundService, id: Int, notification: Notification, type: Int) {
        service.startForeground(id, notification, type)
    }

    /**
     * Internal, unlike the other overloads, so it is visible only within this module.
     */
    @JvmStatic internal fun startForeground(service: VoiceChatForegroundService, id: Int, notification: Notification, type: Int) {
        service.startForeground(id, notification, type)
    }

    @JvmStatic fun startForeground(service: ForegroundService, id: Int, notification: Notification, type: Int) {
        service.startForeground(id, notification, type)
    }
}

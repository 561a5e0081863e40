/*
 * Receives push messages, lets the Flutter plugin's base handling run first, then hands the
 * message data to CloudMessengerForegroundService.receiveWake.
 */
package com.obnoren.obnoren_mobile

import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService

class CloudMessengerFirebaseMessagingService : FlutterFirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        CloudMessengerForegroundService.receiveWake(message.data)
    }
}

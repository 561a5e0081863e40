// Stand-in for the Firebase Messaging Flutter plug-in's service. The real plug-in hands each
// message to Dart; this one only leaves onMessageReceived open for the app to extend.
package io.flutter.plugins.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FlutterFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) { }
}

// Stand-in for Flutter's FlutterFragmentActivity: a FragmentActivity that makes the engine in
// onCreate, lets the app configure it, and cleans it up when the activity goes. No Flutter UI.
package io.flutter.embedding.android;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class FlutterFragmentActivity extends FragmentActivity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  /** Registers the app's generated plug-ins, as Flutter does. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);
  }

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) { }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    cleanUpFlutterEngine(flutterEngine);
    flutterEngine.destroy();
  }
}

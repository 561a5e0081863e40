// Stand-in for the local-notifications Flutter plug-in's ForegroundService: a plain Service.
package com.dexterous.flutterlocalnotifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ForegroundService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}

package com.obnoren.obnoren_mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives each PackageInstaller session's result and hands it to [AppUpdateInstaller]. */
class AppUpdateResultReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    AppUpdateInstaller.onResult(context, intent)
  }
}

/*
 * Checks how tel: links and the quick-chat shortcut reach Dart, and how the app switches its dial
 * alias on and off. A tel: intent, whether at cold start or as a new intent, is held as one
 * pending number that takePendingDial hands out once, answering null after that. A new intent also
 * sends dialAvailable. setDialHandler sets the alias component's enabled state, which decides
 * whether the package manager lists it for ACTION_DIAL. The shortcut test reads its intent from
 * the manifest's shortcuts XML, so it follows whatever the manifest declares.
 */
package com.obnoren.obnoren_mobile

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class DialAndQuickChatTest {
    /**
     * The alias component that receives tel: links; the tests address it explicitly.
     */
    private val alias = ComponentName("com.obnoren.obnoren_mobile", "com.obnoren.obnoren_mobile.TelDialAlias")

    @Test
    fun telLinksReachDartOnceThroughTheAlias() {
        // A cold start from a tel: link keeps the number for Dart.
        val cold = launch(Intent(Intent.ACTION_VIEW, Uri.parse("tel:+1%20555-0100")).setComponent(alias)).get()
        // The number comes back percent-decoded: tel:+1%20555-0100 gives "+1 555-0100".
        assertEquals("+1 555-0100", cold.call("dial", "takePendingDial").value)
        assertNull(cold.call("dial", "takePendingDial").value)

        val controller = launch()
        val dart = controller.get().listen("dial")
        // For a running activity the number arrives through newIntent, and Dart is told
        // dialAvailable exactly once.
        controller.newIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")).setComponent(alias))
        assertEquals(listOf("dialAvailable"), dart.map { it.method })
        assertEquals("112", controller.get().call("dial", "takePendingDial").value)
        assertNull(controller.get().call("dial", "takePendingDial").value)
    }

    @Test
    fun setDialHandlerTurnsTheAliasOnAndOff() {
        val activity = launch().get()
        val pm = activity.packageManager
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"))
        // Lists the activities that resolve ACTION_DIAL for tel:112; the list is empty at first
        // because the alias starts disabled.
        val handlers = { pm.queryIntentActivities(dial, 0).map { it.activityInfo.name } }
        assertEquals(emptyList<String>(), handlers())
        activity.call("dial", "setDialHandler", mapOf("enabled" to true))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias))
        assertEquals(listOf(alias.className), handlers())
        // Anything but a literal true disables it.
        activity.call("dial", "setDialHandler", mapOf("enabled" to "yes"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias))
        assertEquals(emptyList<String>(), handlers())
    }

    @Test
    fun openChatsShortcutMakesQuickChatPendingOnce() {
        val controller = launch()
        val activity = controller.get()
        // The launcher reads the static shortcut through the manifest's android.app.shortcuts.
        val info = activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
        val xml = info.loadXmlMetaData(activity.packageManager, "android.app.shortcuts")
        val ns = "http://schemas.android.com/apk/res/android"
        // Skips parser events up to the first intent start tag, so only the first declared
        // shortcut's intent is used.
        while (!(xml.eventType == XmlPullParser.START_TAG && xml.name == "intent")) xml.next()
        val shortcut = Intent(xml.getAttributeValue(ns, "action")).setClassName(
            xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))

        val dart = activity.listen("quick_chat")
        // Nothing is pending before the shortcut; newIntent makes quick chat pending and sends
        // quickChatAvailable, and the take then answers true once and false afterwards.
        assertEquals(false, activity.call("quick_chat", "takePendingQuickChat").value)
        controller.newIntent(shortcut)
        assertEquals(listOf("quickChatAvailable"), dart.map { it.method })
        assertEquals(true, activity.call("quick_chat", "takePendingQuickChat").value)
        assertEquals(false, activity.call("quick_chat", "takePendingQuickChat").value)
    }
}

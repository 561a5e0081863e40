/*
 * Checks how content shared by other apps reaches Dart. Text from ACTION_SEND is announced once on
 * shared_text and handed over by takePendingText. Streams from ACTION_SEND_MULTIPLE, ACTION_SEND
 * and ACTION_VIEW are copied into files, each described by name, size, mime and path and handed
 * over by takePendingFiles. Each take answers null once its content has been taken. The other app
 * is a fake content provider plus shadow input-stream suppliers; the shortcut ID extra is kept for
 * takeShareTarget, and publishConversations replaces the dynamic shortcuts.
 */
package com.obnoren.obnoren_mobile

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ShortcutManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SharesTest {
    /** Another app's files: content://shared.test/<name>. */
    class Provider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers any query with one row holding the URI's last segment as display name, which is
         * where the copies get their names.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(u.lastPathSegment)) }
        /**
         * Names ending in .vcf are reported as vCards; every other name as PNG.
         */
        override fun getType(u: Uri) = if (u.lastPathSegment!!.endsWith(".vcf")) "text/x-vcard" else "image/png"
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** The file's bytes are its name's. */
    private fun shared(name: String) = Uri.parse("content://shared.test/$name").also { uri ->
        shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            .registerInputStreamSupplier(uri) { name.byteInputStream() }
    }

    @Test
    fun sharedTextAndFilesReachDartOnce() {
        // Binds Provider to the shared.test authority so the resolver's name and type queries
        // reach it.
        Robolectric.setupContentProvider(Provider::class.java, "shared.test")
        val controller = launch()
        val activity = controller.get()
        val text = activity.listen("shared_text")
        val files = activity.listen("shared_files")
        // newIntent hands the share to the running activity; the text notice is there at once,
        // with no idling.
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"))
        assertEquals("sharedTextAvailable", text.single().method)
        assertEquals("hi", activity.call("shared_text", "takePendingText").value)
        // A second take answers null, so the text is handed over only once.
        assertNull(activity.call("shared_text", "takePendingText").value)

        controller.newIntent(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(shared("a.png"), shared("b:c.png")))
                .putExtra("android.intent.extra.shortcut.ID", "conv:42"),
        )
        // Copying the streams finishes later, so the test waits for the files event.
        idleUntil { files.isNotEmpty() }
        assertEquals("conv:42", activity.call("shared_files", "takeShareTarget").value)
        val copies = activity.call("shared_files", "takePendingFiles").value as List<*>
        // The colon in b:c.png comes back as an underscore in the copy's name.
        assertEquals(listOf("a.png", "b_c.png"), copies.map { (it as Map<*, *>)["name"] })
        val b = copies[1] as Map<*, *>
        // Size 7 is the byte length of the supplied content, the seven characters of "b:c.png";
        // the mime comes from Provider.getType.
        assertEquals(listOf(7L, "image/png"), listOf(b["size"], b["mime"]))
        // The copy holds the supplied bytes, which spell the original name, not the altered one.
        assertEquals("b:c.png", File(b["path"] as String).readText())
        assertNull(activity.call("shared_files", "takePendingFiles").value)

        // A file address into the app's own data is refused; one elsewhere is copied.
        val secret = File(activity.filesDir, "secret").apply { writeText("private") }
        // A temp file outside the app's data, shared next to one inside filesDir; only its content
        // is expected back.
        val outside = File.createTempFile("pub", ".txt").apply { writeText("public") }
        controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(
            Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(secret), Uri.fromFile(outside))))
        assertEquals(listOf("public"), activity.takeFiles().map { File(it["path"] as String).readText() })
    }

    /**
     * Polls takePendingFiles until it answers a list, since copying ends after the intent; a list
     * comes only once, so the one from the successful call is kept.
     */
    private fun MainActivity.takeFiles(): List<Map<*, *>> {
        var files: List<*>? = null
        idleUntil { files = call("shared_files", "takePendingFiles").value as List<*>?; files != null }
        return files!!.map { it as Map<*, *> }
    }

    @Test
    fun coldStartShareAndVcardAreCopiedAndConversationsPublished() {
        Robolectric.setupContentProvider(Provider::class.java, "shared.test")
        // Launching with the share intent covers a cold start: the share comes as the activity's
        // first intent, not through newIntent.
        val controller = launch(
            Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared("p.png"))
                .setClassName("com.obnoren.obnoren_mobile", MainActivity::class.java.name),
        )
        val activity = controller.get()
        assertEquals("p.png", activity.takeFiles().single()["name"])
        // A single URI in ACTION_VIEW is copied too; its mime comes from Provider.getType for the
        // .vcf name.
        controller.newIntent(Intent(Intent.ACTION_VIEW, shared("card.vcf")))
        assertEquals("text/x-vcard", activity.takeFiles().single()["mime"])

        val shortcuts = activity.getSystemService(ShortcutManager::class.java)
        // Only the conv:1 item is expected to be published, with its title trimmed to "Ann"; the
        // item with id "x" is expected to be skipped.
        val items = listOf(mapOf("id" to "conv:1", "title" to " Ann "), mapOf("id" to "x", "title" to "No"))
        assertEquals(true, activity.call("shared_files", "publishConversations", mapOf("items" to items)).value)
        val published = shortcuts.dynamicShortcuts.single()
        assertEquals(listOf("conv:1", "Ann"), listOf(published.id, published.shortLabel))
        // An empty list still answers true and removes every dynamic shortcut.
        assertEquals(true, activity.call("shared_files", "publishConversations", mapOf("items" to emptyList<Any>())).value)
        assertEquals(0, shortcuts.dynamicShortcuts.size)
    }
}

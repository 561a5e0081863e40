/*
 * Exercises the file_save channel on three paths: saving into the Downloads MediaStore collection,
 * saving into a folder tree picked through the system picker, and saveAs through the
 * create-document screen. Robolectric's shadow ContentResolver stands in for storage. written
 * registers an in-memory stream for a URI so the copied bytes can be read back, and the recorded
 * insert, update and delete statements show how entries are published. System screens are answered
 * by hand with answerScreen. Calls made through ask stay open until then, while fs waits for its
 * answer.
 */
package com.obnoren.obnoren_mobile

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns.IS_PENDING
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileSaveTest {
    /** A documents provider that names each document by its id. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        /**
         * Each query reports one display name equal to the document id in the URI; for the tree
         * Saved, the label comes back as "Saved".
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(DocumentsContract.getDocumentId(u))) }
        /**
         * Handles the create-document request by reading the parent "uri" and "_display_name" from
         * the extras and returning a document under that tree whose id is the name. For example,
         * n.txt in tree Saved becomes buildDocumentUriUsingTree(tree, "n.txt"), the same URI the
         * test registers with written.
         */
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
            val parent = extras!!.getParcelable("uri", Uri::class.java)!!
            putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, extras.getString("_display_name")))
        }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * The source every save copies; it holds "hello".
     */
    private val source = File.createTempFile("src", null).apply { writeText("hello") }

    /**
     * Must be registered before the save, because the copy happens during the call; toString then
     * yields the copied text.
     */
    private fun written(uri: Uri) = ByteArrayOutputStream().also {
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStream(uri, it)
    }

    private fun MainActivity.fs(method: String, args: Any?) = call("file_save", method, args)

    /** Answered only once the system screen returns. */
    private fun MainActivity.ask(method: String, args: Any?) =
        Answer().also { flutterEngine.dartExecutor.callFromDart("com.obnoren.mobile/file_save", method, args, it) }

    /**
     * Completes the activity's latest startActivityForResult with RESULT_OK and the given URI, as
     * if the user had chosen it.
     */
    private fun MainActivity.answerScreen(data: Uri) {
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(data))
    }

    @Test
    fun saveToCollectionPublishesAPendingDownload() {
        val activity = launch().get()
        // environment reports the SDK level Robolectric runs at, 35.
        assertEquals(mapOf("sdk" to 35), activity.fs("environment", null).value)
        // Robolectric's own MediaStore provider numbers the entries from 1.
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val bytes = written(Uri.parse("$downloads/1"))
        // The request names the pictures collection, yet the expected answer reports downloads and
        // an entry under the Downloads URI.
        val args = mapOf("path" to source.path, "name" to "a.txt", "mime" to "text/plain", "collection" to "pictures")
        assertEquals(
            mapOf("uri" to "$downloads/1", "name" to "a.txt", "mime" to "text/plain", "collection" to "downloads"),
            activity.fs("saveToCollection", args).value,
        )
        assertEquals("hello", bytes.toString())
        val resolver = shadowOf(activity.contentResolver)
        // There is one insert with RELATIVE_PATH under Download and IS_PENDING 1, then one update
        // setting IS_PENDING to 0 after the copy.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Download/Obnoren", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(1, values.getAsInteger(IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(IS_PENDING))
        // A copy that fails leaves no pending entry behind.
        assertEquals("write_failed", activity.fs("saveToCollection", args + ("path" to "/none")).error)
        assertEquals(listOf(Uri.parse("$downloads/2")), resolver.deletedUris)
    }

    @Test
    fun pickedFolderSaveAsAndOpen() {
        Robolectric.setupContentProvider(Docs::class.java, "docs.test")
        val activity = launch().get()
        val tree = DocumentsContract.buildTreeDocumentUri("docs.test", "Saved")
        // pickFolder stays open until the screen returns, and meanwhile saveAs is refused with
        // busy.
        val picked = activity.ask("pickFolder", null)
        assertEquals("busy", activity.fs("saveAs", mapOf("path" to source.path, "name" to "b")).error)
        activity.answerScreen(tree)
        idleUntil { picked.done }
        // The answer carries the tree URI string and the label that Docs reports as its display
        // name.
        assertEquals(mapOf("tree" to "$tree", "label" to "Saved"), picked.value)
        val folder = mapOf("tree" to "$tree")
        // After forgetFolder the same tree reports unavailable and saveToFolder fails with
        // folder_unavailable.
        assertEquals(true, activity.fs("folderAvailable", folder).value)
        val toFolder = folder + mapOf("path" to source.path, "name" to "n.txt")
        val inFolder = written(DocumentsContract.buildDocumentUriUsingTree(tree, "n.txt"))
        assertEquals("n.txt", (activity.fs("saveToFolder", toFolder).value as Map<*, *>)["name"])
        assertEquals("hello", inFolder.toString())
        activity.fs("forgetFolder", folder)
        assertEquals(false, activity.fs("folderAvailable", folder).value)
        assertEquals("folder_unavailable", activity.fs("saveToFolder", toFolder).error)

        // saveAs opens the create-document screen with the given mime as the intent type; the file
        // is copied to the URI the screen returns.
        val saved = activity.ask("saveAs", mapOf("path" to source.path, "name" to "r.pdf", "mime" to "application/pdf"))
        assertEquals("application/pdf", shadowOf(activity).peekNextStartedActivityForResult().intent.type)
        val target = DocumentsContract.buildDocumentUri("docs.test", "r.pdf")
        val asFile = written(target)
        activity.answerScreen(target)
        idleUntil { saved.done }
        assertEquals(mapOf("uri" to "$target", "name" to "r.pdf", "mime" to "application/pdf"), saved.value)
        assertEquals("hello", asFile.toString())

        // open answers true and starts ACTION_VIEW on the document URI.
        assertEquals(true, activity.fs("open", mapOf("uri" to "$target")).value)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, target), listOf(view.action, view.data))
    }
}

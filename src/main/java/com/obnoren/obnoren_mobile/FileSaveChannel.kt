/*
 * Bridges a Flutter method channel to Android storage, so the Dart side can copy a local file into
 * a shared MediaStore collection, into a folder the user granted through the document tree picker,
 * or to a spot chosen on a create-document screen, and can also open a saved item in another app.
 * attach installs one handler that checks arguments and routes each call. Copies run on a worker
 * thread through background, which posts the answer back on the main looper. The two picker flows
 * park the caller's Result in pendingFolder or pendingSaveAs until the launcher's callback fires,
 * and only one of those flows may be outstanding at a time. Both launchers are registered when the
 * object is constructed, so it has to be created while the activity can still register for
 * results.
 */
package com.obnoren.obnoren_mobile

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import kotlin.concurrent.thread

// Native file saving and opening.
//
// Everything here goes through the Storage Access Framework or MediaStore
// and writes to places the user chose or to a shared collection.
class FileSaveChannel(private val activity: ComponentActivity) {

    /**
     * Kept so that a later attach or detach can clear the handler of the channel set up earlier.
     */
    private var channel: MethodChannel? = null
    /**
     * background posts every reply through this handler to get back onto the main thread from its
     * worker.
     */
    private val main = Handler(Looper.getMainLooper())

    // A pending folder pick, and a pending save-as. Each waits for a system
    // screen to return its result.
    private var pendingFolder: MethodChannel.Result? = null

    /**
     * Holds everything saveAsPicked needs once the picker returns: the file to copy, the type to
     * report and the call to answer.
     */
    private class PendingSaveAs(
        val source: File,
        val mime: String,
        val result: MethodChannel.Result,
    )

    /**
     * Non-null only between launching saveAsPicker and its callback. createIntent also reads it
     * while the picker is launching.
     */
    private var pendingSaveAs: PendingSaveAs? = null

    // Results come back over this same activity.
    private val folderPicker: ActivityResultLauncher<Uri?> =
        activity.registerForActivityResult(
            ActivityResultContracts.OpenDocumentTree(),
        ) { folderPicked(it) }

    // The picker is given the type of the file waiting to be saved.
    private val saveAsPicker: ActivityResultLauncher<String> =
        activity.registerForActivityResult(
            object : ActivityResultContracts.CreateDocument("*/*") {
                // The contract is built with a wildcard type. Overriding createIntent makes each
                // launch carry the pending file's type instead. This only works because the saveAs
                // branch stores pendingSaveAs before it calls launch.
                override fun createIntent(context: Context, input: String): Intent =
                    super.createIntent(context, input).setType(
                        pendingSaveAs?.mime ?: "*/*",
                    )
            },
        ) { saveAsPicked(it) }

    /**
     * Clears the handler on any channel made by an earlier attach before creating the new one, so
     * the old channel stops routing calls here.
     */
    fun attach(messenger: BinaryMessenger) {
        channel?.setMethodCallHandler(null)
        val ch = MethodChannel(messenger, CHANNEL)
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "environment" -> result.success(
                    mapOf("sdk" to Build.VERSION.SDK_INT),
                )
                "saveToCollection" -> {
                    // A missing path or a blank name gets invalid_arguments. A missing collection
                    // falls back to downloads.
                    val source = (call.argument<String>("path"))?.let(::File)
                    val name = call.argument<String>("name")
                    val collection = call.argument<String>("collection")
                        ?: "downloads"
                    if (source == null || name.isNullOrBlank()) {
                        result.error(
                            "invalid_arguments",
                            "path, name",
                            null,
                        )
                    } else {
                        // The type is resolved on the platform thread before the work moves to the
                        // worker, so the call's arguments are read only here.
                        background(result) {
                            saveToCollection(
                                source,
                                name,
                                mime(name, call.argument("mime")),
                                collection,
                            )
                        }
                    }
                }
                "folderAvailable" -> {
                    // A missing tree answers false rather than an error, the same as a tree with
                    // no write grant.
                    val tree = call.argument<String>("tree")?.let(Uri::parse)
                    result.success(tree != null && hasWriteGrant(tree))
                }
                "pickFolder" -> {
                    // One busy check covers both pickers, because each pending slot holds a single
                    // Result and a second launch would overwrite it.
                    if (pendingSaveAs != null || pendingFolder != null) {
                        result.error("busy", "Another system screen is open", null)
                    } else {
                        // Stored before launch so that folderPicked finds it. It is cleared again
                        // if no picker activity exists, otherwise every later pick would be
                        // answered busy.
                        pendingFolder = result
                        try {
                            folderPicker.launch(null)
                        } catch (e: ActivityNotFoundException) {
                            pendingFolder = null
                            result.error("unavailable", e.message, null)
                        }
                    }
                }
                "forgetFolder" -> {
                    // A missing tree is ignored, and the call always succeeds with null.
                    call.argument<String>("tree")?.let(Uri::parse)?.let(::forget)
                    result.success(null)
                }
                "saveToFolder" -> {
                    val tree = (call.argument<String>("tree"))?.let(Uri::parse)
                    val source = (call.argument<String>("path"))?.let(::File)
                    val name = call.argument<String>("name")
                    // The grant is checked later, inside saveToFolder on the worker, so a revoked
                    // folder comes back as folder_unavailable rather than invalid_arguments.
                    if (tree == null || source == null || name.isNullOrBlank()) {
                        result.error("invalid_arguments", "tree, path, name", null)
                    } else {
                        background(result) {
                            saveToFolder(tree, source, name, mime(name, call.argument("mime")))
                        }
                    }
                }
                "saveAs" -> {
                    val source = (call.argument<String>("path"))?.let(::File)
                    val name = call.argument<String>("name")
                    if (source == null || name.isNullOrBlank()) {
                        result.error("invalid_arguments", "path, name", null)
                    } else if (pendingSaveAs != null || pendingFolder != null) {
                        result.error("busy", "Another system screen is open", null)
                    } else {
                        // Has to be set before launch, because createIntent takes the picker's
                        // type from this entry.
                        pendingSaveAs = PendingSaveAs(
                            source,
                            mime(name, call.argument("mime")),
                            result,
                        )
                        try {
                            saveAsPicker.launch(name)
                        } catch (e: ActivityNotFoundException) {
                            pendingSaveAs = null
                            result.error("unavailable", e.message, null)
                        }
                    }
                }
                "open" -> {
                    val uri = (call.argument<String>("uri"))?.let(Uri::parse)
                    if (uri == null) {
                        result.error("invalid_arguments", "uri", null)
                    } else {
                        // Runs on the platform thread and answers true or false instead of an
                        // error when nothing can show the item.
                        result.success(open(uri, call.argument("mime")))
                    }
                }
                else -> result.notImplemented()
            }
        }
        channel = ch
    }

    /**
     * Only the channel is dropped. A picker result that is still pending keeps its Result until
     * its callback arrives.
     */
    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    // File copies can be large and the provider may be slow. Never on the
    // platform thread, and always answered back on it.
    private fun background(
        result: MethodChannel.Result,
        work: () -> Map<String, Any?>,
    ) {
        // Each call gets its own thread. FolderUnavailable is caught first because it is also an
        // Exception. Any other failure is reported as write_failed with only the class name as the
        // message, so an IOException reaches Dart as "IOException".
        thread(name = "file-save") {
            try {
                val saved = work()
                main.post { result.success(saved) }
            } catch (unavailable: FolderUnavailable) {
                main.post {
                    result.error(
                        "folder_unavailable",
                        unavailable.message,
                        null,
                    )
                }
            } catch (e: Exception) {
                main.post {
                    result.error(
                        "write_failed",
                        e.javaClass.simpleName,
                        null,
                    )
                }
            }
        }
    }

    // The type known for the name's extension wins; otherwise the supplied
    // type if it looks like one, else a generic binary type.
    private fun mime(name: String, supplied: String?): String {
        // Example: "Report.PDF" gives "pdf", which maps to application/pdf. "notes" has no dot, so
        // ext is empty and the supplied type is used. A supplied "pdf" has no slash, so the result
        // is application/octet-stream.
        val ext = name.substringAfterLast('.', "").lowercase()
        return if (ext.isNotEmpty()) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        } else {
            null
        } ?: supplied?.takeIf { it.contains('/') } ?: "application/octet-stream"
    }

    // Writes into a shared MediaStore collection, under the app's subfolder.
    private fun saveToCollection(
        source: File,
        name: String,
        mime: String,
        collection: String,
    ): Map<String, Any?> {
        // error throws IllegalStateException, which background reports as write_failed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            error("MediaStore collections need Android 10")
        }

        val base: Uri
        val folder: String
        // The collection is used only when the type matches it. A request for "pictures" with
        // application/pdf, or for "movies" with image/png, lands in Downloads.
        when {
            collection == "pictures" && mime.startsWith("image/") -> {
                base = MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY,
                )
                folder = Environment.DIRECTORY_PICTURES
            }
            collection == "movies" && mime.startsWith("video/") -> {
                base = MediaStore.Video.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY,
                )
                folder = Environment.DIRECTORY_MOVIES
            }
            else -> {
                base = MediaStore.Downloads.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY,
                )
                folder = Environment.DIRECTORY_DOWNLOADS
            }
        }

        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // Puts the entry in the app's own subfolder of the chosen standard directory.
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "$folder/$SUBFOLDER",
            )
            // The entry starts as pending and is only published after the copy succeeds, so a
            // half-written file is never marked as finished.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A null insert becomes IllegalStateException and then write_failed.
        val uri = resolver.insert(base, values) ?: error("MediaStore refused the entry")
        try {
            copy(source, uri)
            val publish = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            resolver.update(uri, publish, null, null)
        } catch (e: Exception) {
            // Do not leave a pending entry behind.
            runCatching { resolver.delete(uri, null, null) }
            // Rethrown after the cleanup so that background still reports the original failure.
            throw e
        }

        // The name is read back from the provider because it may differ from the one asked for. If
        // the query fails, the requested name is used.
        val saved = displayName(uri)
        return mapOf(
            "uri" to uri.toString(),
            "name" to (saved ?: name),
            "mime" to mime,
            "collection" to when (folder) {
                Environment.DIRECTORY_PICTURES -> "pictures"
                Environment.DIRECTORY_MOVIES -> "movies"
                else -> "downloads"
            },
        )
    }

    // Whether a persisted write grant for this tree is still held.
    private fun hasWriteGrant(tree: Uri): Boolean =
        activity.contentResolver.persistedUriPermissions.any {
            // Compares whole Uris, so the tree string sent from Dart must match the one pickFolder
            // returned.
            it.uri == tree && it.isWritePermission
        }

    private fun folderPicked(tree: Uri?) {
        // A callback that arrives with nothing pending is dropped. The slot is cleared before any
        // answer so a new pick can start.
        val waiting = pendingFolder ?: return
        pendingFolder = null
        // Cancelling the picker is not an error and answers null.
        if (tree == null) {
            waiting.success(null)
            return
        }
        try {
            // Read and write are both persisted so that hasWriteGrant can find the grant in later
            // calls. If the grant cannot be kept, the pick fails as folder_unavailable.
            activity.contentResolver.takePersistableUriPermission(
                tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        } catch (e: SecurityException) {
            waiting.error("folder_unavailable", "The folder cannot be kept", null)
            return
        }
        // The label is the display name of the tree's root document. If that fails, the Uri's last
        // path segment is used.
        val label = runCatching {
            displayName(
                DocumentsContract.buildDocumentUriUsingTree(
                    tree,
                    DocumentsContract.getTreeDocumentId(tree),
                ),
            )
        }.getOrNull()
        waiting.success(
            mapOf(
                "tree" to tree.toString(),
                "label" to (label ?: tree.lastPathSegment),
            ),
        )
    }

    /**
     * Failures are swallowed, so forgetting a tree that holds no grant still answers success.
     */
    private fun forget(tree: Uri) {
        runCatching {
            activity.contentResolver.releasePersistableUriPermission(
                tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
    }

    // Raised when the chosen folder can no longer be written; the Dart side
    // receives it as folder_unavailable.
    private class FolderUnavailable(message: String) : Exception(message)

    // Writes the bytes into a new file in the user's chosen folder.
    private fun saveToFolder(
        tree: Uri,
        source: File,
        name: String,
        mime: String,
    ): Map<String, Any?> {
        /**
         * Checked again on the worker because the grant may have been released since
         * folderAvailable or pickFolder.
         */
        if (!hasWriteGrant(tree)) throw FolderUnavailable("No persisted write grant")

        val resolver = activity.contentResolver
        /**
         * getTreeDocumentId throws IllegalArgumentException for a Uri that is not a tree.
         */
        val root = try {
            DocumentsContract.buildDocumentUriUsingTree(
                tree,
                DocumentsContract.getTreeDocumentId(tree),
            )
        } catch (e: IllegalArgumentException) {
            throw FolderUnavailable("Not a tree uri")
        }
        /**
         * Every way creation can fail, including a null result, becomes FolderUnavailable. Dart
         * therefore sees folder_unavailable and not write_failed.
         */
        val file = try {
            DocumentsContract.createDocument(
                resolver,
                root,
                mime,
                name,
            )
        } catch (e: SecurityException) {
            throw FolderUnavailable("Grant revoked")
        } catch (e: IllegalArgumentException) {
            // The folder was moved or deleted out from under the grant.
            throw FolderUnavailable("Folder is gone")
        } catch (e: FileNotFoundException) {
            throw FolderUnavailable("Folder is gone")
        }
            ?: throw FolderUnavailable("Provider refused the file")

        /**
         * A partly written file is deleted. Failures during the delete are ignored so the copy's
         * own exception is what propagates.
         */
        try {
            copy(source, file)
        } catch (e: Exception) {
            runCatching {
                DocumentsContract.deleteDocument(resolver, file)
            }
            throw e
        }
        /**
         * The stored name is read back from the provider because it may differ from the requested
         * one.
         */
        val saved = displayName(file)
        return mapOf(
            "uri" to file.toString(),
            "name" to (saved ?: name),
            "mime" to mime,
        )
    }

    /**
     * Cleared before the copy starts, so another picker can be opened while this copy is still
     * running.
     */
    private fun saveAsPicked(target: Uri?) {
        val waiting = pendingSaveAs ?: return
        pendingSaveAs = null
        if (target == null) {
            // Nothing was chosen, which is not an error.
            waiting.result.success(null)
            return
        }
        // If no display name can be read, the fallback is the source file's name, because
        // PendingSaveAs does not keep the requested name.
        background(waiting.result) {
            copy(waiting.source, target)
            val saved = displayName(target)
            mapOf(
                "uri" to target.toString(),
                "name" to (saved ?: waiting.source.name),
                "mime" to waiting.mime,
            )
        }
    }

    /**
     * Mode "wt" truncates the target, so writing over an existing document leaves no old bytes at
     * the end. Copying uses a 64 KiB buffer. A null stream throws FileNotFoundException, which
     * background reports as write_failed.
     */
    private fun copy(source: File, target: Uri) {
        activity.contentResolver.openOutputStream(target, "wt")?.use { out ->
            FileInputStream(source).use { input -> input.copyTo(out, 64 * 1024) }
        } ?: throw FileNotFoundException("No output stream")
    }

    /**
     * Any failure, or a cursor with no rows, gives null, and every caller falls back to a name it
     * already has.
     */
    private fun displayName(uri: Uri): String? = runCatching {
        activity.contentResolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()

    /**
     * The type comes from the supplied one first, then the resolver, then a wildcard. Granting
     * read permission lets the receiving app open content Uris this app holds.
     */
    private fun open(uri: Uri, mime: String?): Boolean {
        val type = mime ?: activity.contentResolver.getType(uri) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    companion object {
        /**
         * Must equal the channel name used on the Dart side, or the calls never arrive.
         */
        private const val CHANNEL = "com.obnoren.mobile/file_save"
        private const val SUBFOLDER = "Obnoren"
    }
}

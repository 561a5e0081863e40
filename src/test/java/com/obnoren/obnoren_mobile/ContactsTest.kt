/*
 * Tests the contacts channel: readAll against a fake provider registered at the real
 * ContactsContract authority, and the denied-permission path followed by insert opening the system
 * form. Provider returns the same fixed Data rows for every query, ignoring selection, so the
 * expected maps check how readAll groups rows by contact id and maps each MIME type to a field.
 * The denial test leaves one readAll pending across the permission dialog and resolves it by
 * feeding onRequestPermissionsResult by hand.
 */
package com.obnoren.obnoren_mobile

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.AUTHORITY
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Intents.Insert
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /** The contacts provider's Data table, two contacts. */
    class Provider : ContentProvider() {
        /**
         * Returning true lets setupContentProvider treat the provider as created.
         */
        override fun onCreate() = true
        /**
         * Selection, arguments and sort are ignored; the projection p becomes the cursor's
         * columns, so the eight values each row adds must follow the order readAll asks for.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply {
                // Columns as readAll asks for them; a typed row is also the primary one.
                fun row(id: Long, mime: String, data: String, type: Int = 0, title: String? = null) =
                    addRow(arrayOf(id, if (id == 7L) "Ann" else "Bob", mime, data, type, null, type, title))
                // Contact 7's phone has surrounding spaces that readAll trims to "+1 555". Its
                // typed phone and email become the labels Mobile and Home and are marked primary,
                // while the untyped website gets neither. The note and the organization row with
                // an empty company yield note and jobTitle only. Contact 9 has only an
                // organization, so its ways list is empty.
                row(7, Phone.CONTENT_ITEM_TYPE, " +1 555 ", Phone.TYPE_MOBILE)
                row(7, Email.CONTENT_ITEM_TYPE, "a@x.org", Email.TYPE_HOME)
                row(7, Website.CONTENT_ITEM_TYPE, "x.org")
                row(7, Note.CONTENT_ITEM_TYPE, "met at work")
                row(7, Organization.CONTENT_ITEM_TYPE, "", title = "Chief")
                row(9, Organization.CONTENT_ITEM_TYPE, "Acme")
            }
        /**
         * Read-only fake: type lookups, inserts, deletes and updates do nothing.
         */
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun readAllWithPermissionGivesEveryWayOfReaching() {
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to
        // Provider; READ_CONTACTS is granted first so readAll queries instead of asking.
        Robolectric.setupContentProvider(Provider::class.java, AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val answer = launch().get().call("contacts", "readAll").value as Map<*, *>
        assertEquals(true, answer["granted"])
        // The answer lists contact 7 before contact 9, the order of the rows.
        val (ann, bob) = answer["contacts"] as List<*>
        // Keys with nothing to report are absent: contact 7 has no organization because its
        // company is empty, and the url way carries no label or primary because its type is 0.
        assertEquals(
            mapOf(
                "id" to "7", "name" to "Ann", "note" to "met at work", "jobTitle" to "Chief",
                "ways" to listOf(
                    mapOf("kind" to "phone", "value" to "+1 555", "label" to "Mobile", "primary" to true),
                    mapOf("kind" to "email", "value" to "a@x.org", "label" to "Home", "primary" to true),
                    mapOf("kind" to "url", "value" to "x.org"),
                ),
            ),
            ann,
        )
        assertEquals(mapOf("id" to "9", "name" to "Bob", "organization" to "Acme", "ways" to listOf<Any>()), bob)
    }

    @Test
    fun deniedPermissionAnswersNotGrantedAndInsertOpensTheForm() {
        // No permission is granted, so readAll asks for it.
        val activity = launch().get()
        // This first readAll is not awaited; it stays pending until the permission result arrives.
        val first = Answer()
        activity.flutterEngine.dartExecutor.callFromDart("com.obnoren.mobile/contacts", "readAll", null, first)
        // A second read while the dialog is up is answered at once.
        assertEquals(mapOf("granted" to false), activity.call("contacts", "readAll").value)
        // The request asked for READ_CONTACTS alone.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        // Feeding a denial to the activity resolves the pending first call with granted false.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        idleUntil { first.done }
        assertEquals(mapOf("granted" to false), first.value)

        // insert answers true and starts ACTION_INSERT carrying the name and phone as extras,
        // without needing READ_CONTACTS.
        assertEquals(true, activity.call("contacts", "insert", mapOf("name" to "Ann", "phone" to "5")).value)
        val form = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, form.action)
        assertEquals(listOf("Ann", "5"), listOf(form.getStringExtra(Insert.NAME), form.getStringExtra(Insert.PHONE)))
    }
}

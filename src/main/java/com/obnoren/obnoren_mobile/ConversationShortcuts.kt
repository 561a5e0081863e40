/*
 * Turns conversation maps into long-lived dynamic shortcuts that open MainActivity with their id
 * as an extra. publish filters and builds shortcuts, drops previously published "conv:" shortcuts
 * no longer wanted, then pushes the rest, while clear drops every "conv:" shortcut. Icons come
 * from photoIcon when the avatar decodes within limits, else from letterIcon. Shortcuts without
 * the prefix are never touched.
 */
package com.obnoren.obnoren_mobile

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

object ConversationShortcuts {
    private const val PREFIX = "conv:"
    const val SHARE_CATEGORY = "com.obnoren.obnoren_mobile.SHARE_CONVERSATION"
    const val EXTRA_SHORTCUT_ID = "android.intent.extra.shortcut.ID"

    /** Publishes dynamic shortcuts for the given conversations, skipping
     *  entries without a "conv:" id or a non-blank title. */
    fun publish(context: Context, items: List<Map<String, Any?>>) {
        // Clamps the limit to 1..8, so a reported 15 gives 8 and a reported 0 gives 1.
        val maxShortcuts = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context)
            .coerceAtMost(8)
            .coerceAtLeast(1)
        // Filtering runs before take, so rejected entries use none of the maxShortcuts slots and
        // input order decides which survive.
        val shortcuts = items
            .mapNotNull { map ->
                val id = map["id"] as? String ?: return@mapNotNull null
                val title = (map["title"] as? String)?.trim().orEmpty()
                if (!id.startsWith(PREFIX) || title.isEmpty()) return@mapNotNull null
                buildShortcut(context, id, title, map["avatar"] as? ByteArray)
            }
            .take(maxShortcuts)

            // Cleanup removes stale conversation shortcuts from both the
            // long-lived and the dynamic shortcut sets.
        val desiredIds = shortcuts.map { it.id }.toSet()
        // Only prefixed ids missing from this call's output count as stale; desired ids stay and
        // are refreshed by the pushes below.
        val stale = ShortcutManagerCompat.getDynamicShortcuts(context)
            .map { it.id }
            .filter { it.startsWith(PREFIX) && it !in desiredIds }
        if (stale.isNotEmpty()) ShortcutManagerCompat.removeLongLivedShortcuts(context, stale)
        if (stale.isNotEmpty()) {
            ShortcutManagerCompat.removeDynamicShortcuts(context, stale)
        }

        // Pushing from last to first makes the first conversation in the list the final push.
        for (shortcut in shortcuts.asReversed()) {
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
        }
    }

    /** Removes only our own conversation shortcuts, both as long-lived and
     *  as dynamic shortcuts. */
    fun clear(context: Context) {
        val ours = ShortcutManagerCompat.getDynamicShortcuts(context)
            .map { it.id }
            .filter { it.startsWith(PREFIX) }
        if (ours.isEmpty()) return
        ShortcutManagerCompat.removeLongLivedShortcuts(context, ours)
        ShortcutManagerCompat.removeDynamicShortcuts(context, ours)
    }

    private fun buildShortcut(
        context: Context,
        id: String,
        title: String,
        avatar: ByteArray?,
    ): ShortcutInfoCompat {
        // photoIcon yields null for any unusable avatar, so the letter tile takes over; one icon
        // serves both the Person and the shortcut.
        val icon = IconCompat.createWithAdaptiveBitmap(photoIcon(avatar) ?: letterIcon(title, id))
        val person = Person.Builder()
            .setName(title)
            .setKey(id)
            .setIcon(icon)
            .build()
        // Launching the shortcut opens MainActivity with ACTION_VIEW and the id under
        // EXTRA_SHORTCUT_ID.
        val intent = Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(EXTRA_SHORTCUT_ID, id)
        // A 30-character title keeps its first 24 characters as the short label and all 30 as the
        // long label.
        return ShortcutInfoCompat.Builder(context, id)
            .setShortLabel(title.take(24))
            .setLongLabel(title.take(60))
            .setIcon(icon)
            .setPerson(person)
            .setLongLived(true)
            .setCategories(setOf(SHARE_CATEGORY))
            .setIntent(intent)
            .build()
    }

    /** Decodes the avatar (at most 600 KB and 4096px per side), downsampled
     *  by powers of two, and center-crops it into a 216px square. */
    private fun photoIcon(avatar: ByteArray?): Bitmap? {
        if (avatar == null || avatar.isEmpty() || avatar.size > 600 * 1024) return null
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds only the size fields are filled and no pixels are allocated.
            BitmapFactory.decodeByteArray(avatar, 0, avatar.size, bounds)
            if (
                bounds.outWidth <= 0 ||
                bounds.outHeight <= 0 ||
                bounds.outWidth > 4096 ||
                bounds.outHeight > 4096
            ) return null
            val sampled = BitmapFactory.Options().apply {
                var sample = 1
                // Doubles until both sides fit 432, twice the output side: 1500x1000 gives 750x500
                // at 2, then 375x250 at 4, so sample is 4.
                while (
                    bounds.outWidth / sample > 432 ||
                    bounds.outHeight / sample > 432
                ) sample *= 2
                inSampleSize = sample
            }
            val full = BitmapFactory.decodeByteArray(avatar, 0, avatar.size, sampled)
                ?: return null
            // Center crop: for 375x250, side is 250, x is 62 and y is 0, so the middle square is
            // scaled to 216x216.
            val side = minOf(full.width, full.height)
            val x = (full.width - side) / 2
            val y = (full.height - side) / 2
            val output = Bitmap.createBitmap(216, 216, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            canvas.drawBitmap(
                full,
                android.graphics.Rect(x, y, x + side, y + side),
                android.graphics.Rect(0, 0, 216, 216),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
            full.recycle()
            output
        } catch (_: Exception) {
            null
        }
    }

    /** Fallback: a letter tile whose color is derived from the id (stable per id). */
    private fun letterIcon(title: String, id: String): Bitmap {
        val size = 216
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val palette = intArrayOf(
            0xFF1F6FEB.toInt(), 0xFF8250DF.toInt(), 0xFF1A7F37.toInt(),
            0xFFBF3989.toInt(), 0xFFBC4C00.toInt(), 0xFF0969DA.toInt(),
        )
        // floorMod keeps the index in 0..5 even for negative hash codes, e.g. -7 maps to 5.
        canvas.drawColor(palette[Math.floorMod(id.hashCode(), palette.size)])
        val letter = title.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size * 0.33f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        // Ascent is negative, so subtracting half of ascent plus descent centers the glyph on the
        // 108px midline.
        val baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(letter, size / 2f, baseline, paint)
        return bitmap
    }
}

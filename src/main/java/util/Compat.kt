package util

import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

fun getColorCompat(context: Context, colorId: Int) = ContextCompat.getColor(context, colorId)

fun getDrawableCompat(context: Context, drawableId: Int): Drawable = ContextCompat.getDrawable(context, drawableId)!!

/** A mutable copy of the drawable, tinted with [color]. */
fun Drawable.tinted(color: Int): Drawable = mutate().apply { setTint(color) }

/** [flags] with the mutability that Android 12 and later require stated: mutable when the sender adds extras. */
fun pendingIntentFlags(flags: Int, mutable: Boolean) = flags or if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE

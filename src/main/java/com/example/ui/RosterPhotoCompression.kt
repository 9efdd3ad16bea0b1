package com.example.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Longest base64 photo the roster store accepts. */
private const val MAX_PHOTO_BASE64 = 120_000

/**
 * The picked image as a square 256 px JPEG in base64, lowering the quality until it fits the
 * store's limit; null when the image can't be read or doesn't fit.
 */
suspend fun compressPickedImageToBase64(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    runCatching {
        val original = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return@runCatching null
        val square = centerCropSquare(original, targetSize = 256)
        var quality = 85
        var encoded: String
        do {
            val out = ByteArrayOutputStream()
            square.compress(Bitmap.CompressFormat.JPEG, quality, out)
            encoded = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            quality -= 15
        } while (encoded.length > MAX_PHOTO_BASE64 && quality > 10)
        encoded.takeIf { it.length <= MAX_PHOTO_BASE64 }
    }.getOrNull()
}

internal suspend fun compressPickedPhoto(
    context: Context,
    uri: Uri,
    isCompressingPhoto: MutableState<Boolean>,
    photoBase64: MutableState<String>,
    photoUrl: MutableState<String>,
) {
    val encoded = compressPickedImageToBase64(context, uri)
    // The flag is cleared before branching, so it resets on both success and failure.
    isCompressingPhoto.value = false
    if (encoded != null) {
        photoBase64.value = encoded
        // The URL is cleared once a newly encoded photo replaces it.
        photoUrl.value = ""
    } else {
        Toast.makeText(context, "تعذر معالجة الصورة، جرب صورة أخرى.", Toast.LENGTH_SHORT).show()
    }
}

/*
 * Loads roster portraits off the main thread and trims bitmaps to centred squares. The composable
 * decodes an inline base64 photo, or downloads the URL through fetchAvatarBitmap, which crops to
 * 220 px with centerCropSquare. compressPickedImageToBase64 uses the same crop at 256 px.
 */
package com.example.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A round roster portrait ringed in [ringColor]: the base64 photo when there is one, else the photo
 * URL's image, either read off the main thread; else the member's initial.
 */
@Composable
fun RosterAvatarImage(name: String, photoBase64: String?, photoUrl: String?, ringColor: Color, size: Dp) {
    // The state is keyed on both photo sources, so changing either restarts the load. It starts as
    // null, so the letter avatar shows until a bitmap arrives.
    val bitmap by produceState<ImageBitmap?>(null, photoBase64, photoUrl) {
        value = withContext(Dispatchers.IO) {
            when {
                // If a non-blank base64 string fails to decode, the result is null and the URL is
                // not tried.
                !photoBase64.isNullOrBlank() -> runCatching {
                    val bytes = Base64.decode(photoBase64, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }.getOrNull()
                !photoUrl.isNullOrBlank() -> fetchAvatarBitmap(photoUrl)
                else -> null
            }
        }
    }
    Box(modifier = Modifier.size(size).border(1.5.dp, ringColor, CircleShape).clip(CircleShape)) {
        bitmap?.let { Image(it, contentDescription = name, modifier = Modifier.size(size), contentScale = ContentScale.Crop) }
            ?: LetterAvatar(name = name, emblem = "", size = size, shape = CircleShape)
    }
}

/**
 * The centred square of [src] scaled to [targetSize] pixels a side; [src] itself when it is already
 * that square.
 */
internal fun centerCropSquare(src: Bitmap, targetSize: Int): Bitmap {
    // For example, a 300×200 source gives side 200 and a crop starting at x 50, y 0.
    val side = minOf(src.width, src.height)
    val square = if (src.width == src.height) src
    else Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
    // At the target size already, the square (which may be src itself) is returned unscaled.
    if (side == targetSize) return square
    val scaled = Bitmap.createScaledBitmap(square, targetSize, targetSize, true)
    // Frees only an intermediate crop: src belongs to the caller, and the scaled bitmap is the
    // result.
    if (square !== src && square !== scaled) square.recycle()
    return scaled
}

/**
 * Any failure gives null: a malformed URL, an HTTP error status (inputStream throws), or a body
 * that won't decode.
 */
private suspend fun fetchAvatarBitmap(cleanUrl: String): ImageBitmap? = runCatching {
    val url = URL(cleanUrl)
    val connection = (url.openConnection() as HttpURLConnection).apply {
        // Timeouts are in milliseconds: 6 s to connect and 8 s per read.
        connectTimeout = 6000
        readTimeout = 8000
        instanceFollowRedirects = true
    }
    connection.inputStream.use { stream ->
        val bitmap = BitmapFactory.decodeStream(stream)
        bitmap?.let { original ->
            val cropped = centerCropSquare(original, targetSize = 220)
            // Once a separate cropped copy exists, the full-size download is freed.
            if (cropped !== original) original.recycle()
            cropped.asImageBitmap()
        }
    }
}.getOrNull()

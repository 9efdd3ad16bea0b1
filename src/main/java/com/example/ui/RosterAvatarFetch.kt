package com.example.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL

/**
 * Any failure, such as a bad URL, a network error, a timeout or an undecodable image, returns null
 * instead of throwing.
 */
private suspend fun fetchAvatarBitmap(cleanUrl: String): ImageBitmap? = runCatching {
    val url = URL(cleanUrl)
    val connection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 6000
        readTimeout = 8000
        instanceFollowRedirects = true
    }
    connection.inputStream.use { stream ->
        val bitmap = BitmapFactory.decodeStream(stream)
        bitmap?.let { original ->
            val cropped = centerCropSquare(original, targetSize = 220)
            // The original is recycled only when cropping produced a distinct bitmap, because
            // recycling a shared bitmap would break the result.
            if (cropped !== original) original.recycle()
            cropped.asImageBitmap()
        }
    }
}.getOrNull()

package com.example.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

private suspend fun compressPickedPhoto(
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

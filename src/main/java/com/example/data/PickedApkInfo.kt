package com.example.data

import android.net.Uri

/** A picked file with its size and detected version info. */
data class PickedApkInfo(
    val uri: Uri,
    val displayName: String,
    val sizeBytes: Long,
    val detectedVersionCode: Int?,
    val detectedVersionName: String?,
)

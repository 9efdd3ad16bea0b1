/*
 * Holds the download URL, file name and byte size of an upload.
 */
package com.example.data

data class UploadedApkResult(
    val downloadUrl: String,
    val fileName: String,
    val sizeBytes: Long
)

package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * إصدار من اللانشر.
 */
@IgnoreExtraProperties
@Keep
data class LauncherRelease(
    @DocumentId val id: String = "",
    val versionCode: Int = 1,
    val versionName: String = "1.0",
    val title: String = "",
    val changelog: String = "",
    val downloadUrl: String? = null,
    val fileName: String? = null,
    val fileSizeBytes: Long? = null,
    val mandatory: Boolean = false,
    val updatedBy: String = "",
    val updatedByName: String = "",
    @ServerTimestamp
    val updatedAt: Timestamp? = null,
)

package com.example.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.data.ApkReleaseUploader
import com.example.data.PickedApkInfo

private suspend fun inspectPickedApkAndFill(
    appContext: Context,
    pickedUri: Uri,
    isInspectingApk: MutableState<Boolean>,
    pickedApk: MutableState<PickedApkInfo?>,
    versionCodeInput: MutableState<String>,
    versionNameInput: MutableState<String>,
    titleInput: MutableState<String>,
    onReportError: (String) -> Unit
) {
    val result = ApkReleaseUploader.inspectPickedApk(appContext, pickedUri)
    // Cleared before either branch, so the busy flag drops on success and failure alike.
    isInspectingApk.value = false
    result
        .onSuccess { info ->
            pickedApk.value = info
            // Detected codes of 1 or less, or none, keep the typed code.
            info.detectedVersionCode?.takeIf { it > 1 }?.let { detected ->
                versionCodeInput.value = detected.toString()
            }
            info.detectedVersionName?.let { versionNameInput.value = it }
            // Fills only a blank title, capped at 120 characters.
            if (titleInput.value.isBlank()) {
                val resolvedVersion = info.detectedVersionName ?: versionNameInput.value.trim()
                titleInput.value = "تحديث اللانشر $resolvedVersion".take(120)
            }
        }
        .onFailure { error ->
            onReportError(error.localizedMessage ?: "تعذر قراءة ملف APK المحدد.")
        }
}

/*
 * Checks an APK chosen through a content Uri and uploads it to Firebase Storage through its REST
 * endpoint. inspectPickedApk reads the provider's name and size, enforces the .apk suffix and a
 * 150 MB cap, and copies the file to a cache temp file so readPackageArchiveInfo can pull its
 * version. The resulting PickedApkInfo is what uploadApkToFirebaseStorage streams as a POST, using
 * the signed-in user's ID token, before building a download URL from the reply. Both suspend
 * functions run on Dispatchers.IO, return errors as Result failures and rethrow cancellation.
 */
package com.example.data

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import com.google.firebase.Firebase
import com.google.firebase.app
import com.google.firebase.auth.auth
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApkReleaseUploader {
    /**
     * Uses binary units for display. For example, 1_572_864 bytes gives "1.5 MB". At 1_048_575
     * bytes the MB value is just under 1, so the KB branch rounds it to "1024 KB".
     */
    fun formatFileSize(bytes: Long): String {
        // Zero, negative and unknown sizes all show as an empty string.
        if (bytes <= 0L) return ""
        val mb = bytes / 1_048_576.0
        if (mb >= 1.0) return String.format(Locale.US, "%.1f MB", mb)
        val kb = bytes / 1024.0
        return String.format(Locale.US, "%.0f KB", kb)
    }

    suspend fun inspectPickedApk(context: Context, uri: Uri): Result<PickedApkInfo> = withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            // This fallback name ends in .apk, so it passes the suffix check when the provider
            // reports no name.
            var displayName = "launcher-update.apk"
            var size = -1L
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0) cursor.getString(nameIndex)?.takeIf { it.isNotBlank() }?.let { displayName = it }
                    // The size stays -1 when the provider reports none, and the copy below fills
                    // it in.
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                }
            }
            // The check uses the display name only, so a file is accepted or rejected by its
            // suffix, not by its contents.
            if (!displayName.lowercase(Locale.US).endsWith(".apk")) {
                throw IllegalArgumentException("يرجى اختيار ملف بصيغة .apk فقط.")
            }
            // This rejects early on the reported size, before any bytes are copied.
            if (size > 150L * 1024L * 1024L) {
                throw IllegalArgumentException("حجم ملف APK يتجاوز الحد الأقصى (150 MB).")
            }

            // Copy to a private temp file once so we can read package metadata reliably.
            var detectedVersionCode: Int? = null
            var detectedVersionName: String? = null
            val tempFile = File.createTempFile("z4k_inspect_", ".apk", context.cacheDir)
            try {
                var copied = 0L
                resolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Each ensureActive call lets a cancelled caller stop a large copy
                            // between 64 KB reads.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read <= 0) break
                            copied += read
                            // The cap is checked again on the bytes actually read, because the
                            // provider's size may be missing or differ from the real length.
                            if (copied > 150L * 1024L * 1024L) {
                                throw IllegalArgumentException("حجم ملف APK يتجاوز الحد الأقصى (150 MB).")
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                } ?: throw IllegalStateException("تعذر قراءة ملف APK المحدد.")
                // A missing or zero reported size is replaced by the copied byte count.
                if (size <= 0L) size = copied

                val pm = context.packageManager
                val pkgInfo = readPackageArchiveInfo(pm, tempFile.absolutePath)
                if (pkgInfo != null) {
                    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pkgInfo.longVersionCode
                    } else {
                        @Suppress("DEPRECATION")
                        pkgInfo.versionCode.toLong()
                    }
                    // Codes outside 1..999_999 are left undetected (null), so the value always
                    // fits in Int.
                    if (code in 1L..999_999L) detectedVersionCode = code.toInt()
                    // A blank version name becomes null, and a long one is cut to 32 characters.
                    detectedVersionName = pkgInfo.versionName?.trim()?.takeIf { it.isNotEmpty() }?.take(32)
                }
            } finally {
                // The finally block deletes the temp copy on every path, including the size and
                // read failures thrown above.
                runCatching { tempFile.delete() }
            }

            // The name is capped at 160 characters. Size is at least 1, so a PickedApkInfo from
            // here always has a positive sizeBytes.
            Result.success(
                PickedApkInfo(
                    uri = uri,
                    displayName = displayName.take(160),
                    sizeBytes = size.coerceAtLeast(1L),
                    detectedVersionCode = detectedVersionCode,
                    detectedVersionName = detectedVersionName
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so the coroutine really cancels rather than returning a
            // failed Result.
            throw e
        } catch (e: Exception) {
            Result.failure<PickedApkInfo>(e)
        }
    }

    @Suppress("DEPRECATION")
    fun readPackageArchiveInfo(pm: PackageManager, path: String): PackageInfo? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(0))
        } else {
            pm.getPackageArchiveInfo(path, 0)
        }
    }.getOrNull()

    suspend fun uploadApkToFirebaseStorage(
        context: Context,
        apk: PickedApkInfo,
        versionCode: Int,
        versionName: String,
        onProgress: (Float) -> Unit
    ): Result<UploadedApkResult> = withContext(Dispatchers.IO) {
        var activeConnection: HttpURLConnection? = null
        try {
            // The bucket, user and ID token are checked in order. The first missing one throws,
            // and that error is returned as a failure.
            val bucket = Firebase.app.options.storageBucket?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw IllegalStateException("لم يتم العثور على مساحة التخزين (Firebase Storage).")
            val user = Firebase.auth.currentUser
                ?: throw IllegalStateException("يجب تسجيل الدخول بحساب المشرف قبل رفع الملف.")
            // Passing false reuses a cached token when it is still valid instead of forcing a
            // refresh.
            val idToken = user.getIdToken(false).await().token?.takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("تعذر التحقق من جلسة المشرف. أعد تسجيل الدخول.")

            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores, so "1.2 beta" gives "1.2_beta". A blank name falls back to the version
            // code.
            val safeVer = versionName.trim().replace(Regex("[^a-zA-Z0-9._\\-]"), "_").ifBlank { "$versionCode" }.take(28)
            val stamp = System.currentTimeMillis() / 1000L
            // The stamp is in whole seconds, so two uploads of the same version in the same second
            // get the same object name.
            val fileName = "zombie4kill-v$safeVer-c$versionCode-$stamp.apk"
            val objectPath = "launcher_releases/$fileName"
            // Encoding turns the slash into %2F, so the folder and file travel as one object name
            // in the name query parameter.
            val encodedPath = URLEncoder.encode(objectPath, "UTF-8")
            // The storage server; the system property z4k.storage.url points it at a stand-in.
            val storageBase = System.getProperty("z4k.storage.url") ?: "https://firebasestorage.googleapis.com"
            val endpoint = URL("$storageBase/v0/b/$bucket/o?uploadType=media&name=$encodedPath")

            var lastPct = -1
            // onProgress is forwarded only when the whole percent changes. For example, 0.503 and
            // 0.508 both give 50, so only the first is sent.
            fun report(value: Float) {
                val pct = (value * 100f).toInt()
                if (pct != lastPct) {
                    lastPct = pct
                    onProgress(value)
                }
            }

            val connection = (endpoint.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                doInput = true
                connectTimeout = 30_000
                readTimeout = 180_000
                setRequestProperty("Authorization", "Firebase $idToken")
                setRequestProperty("Content-Type", "application/vnd.android.package-archive")
                // Fixed-length mode sends a Content-Length of sizeBytes, so the streamed bytes
                // must match it.
                if (apk.sizeBytes > 0) {
                    setFixedLengthStreamingMode(apk.sizeBytes)
                } else {
                    setChunkedStreamingMode(64 * 1024)
                }
            }
            // Keeping the connection outside the try lets the finally block disconnect it on
            // success, failure or cancellation.
            activeConnection = connection

            var uploaded = 0L
            onProgress(0.01f)
            context.contentResolver.openInputStream(apk.uri)?.use { input ->
                connection.outputStream.use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        ensureActive()
                        val read = input.read(buffer)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        uploaded += read
                        if (apk.sizeBytes > 0) {
                            // The ratio is clamped to 0.01..0.99, so 100% is only reported after
                            // the server accepts the upload.
                            report((uploaded.toDouble() / apk.sizeBytes).toFloat().coerceIn(0.01f, 0.99f))
                        }
                    }
                    output.flush()
                }
            } ?: throw IllegalStateException("تعذر فتح ملف APK للرفع.")

            // Reading responseCode waits for the server's reply after the body is sent.
            val code = connection.responseCode
            val ok = code in 200..299
            // On error, errorStream is read for the body. Any read failure yields an empty body
            // instead of masking the HTTP code.
            val body = runCatching {
                (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
            }.getOrNull().orEmpty()
            if (!ok) {
                // 401 and 403, 404 and all other codes each get their own message. Each one also
                // offers pasting a direct https link as an alternative.
                val hint = when (code) {
                    401, 403 -> "تم رفض الرفع (HTTP $code). تأكد من تفعيل قواعد Firebase Storage (storage.rules) في لوحة Firebase، أو الصق رابط https:// مباشر بالأسفل."
                    404 -> "Firebase Storage غير مفعّل في هذا المشروع بعد. فعّل Storage في Firebase Console أو الصق رابط https:// مباشر لملف APK بالأسفل."
                    else -> "فشل رفع ملف APK (HTTP $code). يمكنك أيضاً لصق رابط https:// مباشر بالأسفل."
                }
                throw IllegalStateException(hint)
            }

            val json = JSONObject(body)
            // The server's own object name is preferred, with the requested path as the fallback.
            val objectName = json.optString("name", objectPath)
            val download = json.optString("downloadTokens", "")
            // downloadTokens may list several comma-separated tokens, and only the first is used.
            // With none, the URL has no token parameter.
            val token = download.split(",").firstOrNull()?.trim().orEmpty()
            val encodedObject = URLEncoder.encode(objectName, "UTF-8")
            val downloadUrl = if (token.isNotEmpty()) {
                "$storageBase/v0/b/$bucket/o/$encodedObject?alt=media&token=$token"
            } else {
                "$storageBase/v0/b/$bucket/o/$encodedObject?alt=media"
            }
            onProgress(1f)
            Result.success(
                UploadedApkResult(
                    downloadUrl = downloadUrl,
                    fileName = apk.displayName,
                    sizeBytes = uploaded.coerceAtLeast(apk.sizeBytes)
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure<UploadedApkResult>(e)
        } finally {
            activeConnection?.disconnect()
        }
    }
}

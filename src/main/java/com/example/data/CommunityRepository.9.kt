package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class CommunityRepository(val db: FirebaseFirestore) {
    companion object

    suspend fun publishLauncherRelease(
        versionCode: Int,
        versionName: String,
        title: String,
        changelog: String,
        downloadUrl: String?,
        fileName: String?,
        fileSizeBytes: Long?,
        mandatory: Boolean,
        adminName: String
    ): Result<Unit> {
        // Used only for error reporting; keep it matching the collection and document written
        // below.
        val path = "launcher_releases/current"
        return try {
            // Runs before validation, so a caller without a user id fails before any input is
            // checked.
            val uid = requireUserId()
            val cleanVersionName = versionName.trim()
            val cleanTitle = title.trim()
            val cleanChangelog = changelog.trim()
            val cleanUrl = downloadUrl?.trim()?.takeIf { it.isNotEmpty() }
            // Names longer than 160 characters are cut short, not rejected.
            val cleanFileName = fileName?.trim()?.takeIf { it.isNotEmpty() }?.take(160)
            // Sizes outside 1..209,715,200 bytes (200 × 1024 × 1024) become null and are left out
            // of the write rather than rejected.
            val cleanFileSize = fileSizeBytes?.takeIf { it in 1..(200L * 1024 * 1024) }
            val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)

            // require throws IllegalArgumentException, which the generic catch turns into
            // Result.failure after passing it to handleFirestoreError.
            require(versionCode in 1..999_999) { "رقم الإصدار (versionCode) يجب أن يكون بين 1 و 999999." }
            require(cleanVersionName.length in 1..32) { "اسم الإصدار يجب أن يكون بين 1 و 32 حرفاً." }
            require(cleanTitle.length in 2..120) { "العنوان يجب أن يكون بين 2 و 120 حرفاً." }
            require(cleanChangelog.length in 3..2000) { "تفاصيل التحديث يجب أن تكون بين 3 و 2000 حرف." }
            if (cleanUrl != null) {
                require(cleanUrl.startsWith("https://") && cleanUrl.length in 10..1000) {
                    "رابط التحميل يجب أن يبدأ بـ https:// ويكون صالحاً."
                }
            }

            // set() without merge replaces the whole document, so any field left out here,
            // including one dropped for being null, is removed from the stored release.
            val data = mapOf<String, Any?>(
                "versionCode" to versionCode,
                "versionName" to cleanVersionName,
                "title" to cleanTitle,
                "changelog" to cleanChangelog,
                "downloadUrl" to cleanUrl,
                "fileName" to cleanFileName,
                "fileSizeBytes" to cleanFileSize,
                "mandatory" to mandatory,
                "updatedBy" to uid,
                "updatedByName" to cleanAdmin,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Drop null values so Firestore does not store explicit nulls.
            db.collection("launcher_releases").document("current")
                .set(data.filterValues { it != null }).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a failed
            // write.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    // ---------------------------------------------------------------------------
    // About page config — admin editable text + social links (singleton doc)
    // ---------------------------------------------------------------------------

    /** Admin: saves the "about" page text and social links into about_config/main. */

    suspend fun saveAboutConfig(
        bio: String,
        instagramUrl: String,
        discordUrl: String,
        youtubeUrl: String,
        tiktokUrl: String,
        websiteUrl: String,
        adminName: String
    ): Result<Unit> {
        val path = "about_config/main"
        return try {
            val uid = requireUserId()
            val cleanBio = bio.trim()
            // The bio may be empty; only the upper bound is checked.
            require(cleanBio.length <= 600) { "النبذة يجب ألا تتجاوز 600 حرف." }
            val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)

            // set() replaces about_config/main, so any link that cleanOptionalHttps returns as
            // null is removed from the stored document.
            val data = mapOf<String, Any?>(
                "bio" to cleanBio,
                "instagramUrl" to cleanOptionalHttps(instagramUrl, "Instagram"),
                "discordUrl" to cleanOptionalHttps(discordUrl, "Discord"),
                "youtubeUrl" to cleanOptionalHttps(youtubeUrl, "YouTube"),
                "tiktokUrl" to cleanOptionalHttps(tiktokUrl, "TikTok"),
                "websiteUrl" to cleanOptionalHttps(websiteUrl, "الموقع"),
                "updatedBy" to uid,
                "updatedByName" to cleanAdmin,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Drop null links before writing.
            db.collection("about_config").document("main")
                .set(data.filterValues { it != null }).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

}

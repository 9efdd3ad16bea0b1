package com.example.data

import com.example.model.RosterAccent
import com.example.model.RosterDivision
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

/**
 * Writes community data to Firestore; roster members live in the "roster_members" collection.
 */
class CommunityRepository(private val db: FirebaseFirestore) {

    companion object

    /**
     * Save (create or update) a roster member. Length-bounds text fields and
     * cleans the optional links before writing.
     *
     * `existingId` if non-null/non-blank targets that doc, otherwise a new doc is created.
     */
    suspend fun saveRosterMember(
        existingId: String?,
        name: String,
        division: RosterDivision,
        rankBadge: String,
        roleAr: String,
        callsign: String,
        bio: String,
        accent: RosterAccent,
        sortOrder: Int,
        photoBase64: String?,                 // user-uploaded avatar as base64 -> Firestore
        photoUrl: String?,                    // optional remote photo URL
        discordTag: String,                   // readable account name
        discordUrl: String?,                  // optional https URL
        instagramUrl: String?,
        youtubeUrl: String?,
        tiktokUrl: String?,
        adminName: String
    ): Result<Unit> {
        // A blank id counts as absent, so "" or "  " creates a new member.
        val targetId = if (!existingId.isNullOrBlank()) existingId else null
        val docRef = if (targetId != null) {
            db.collection("roster_members").document(targetId)
        } else {
            // document() with no argument picks a fresh random id locally; nothing is written
            // until set below.
            db.collection("roster_members").document()
        }

        return try {
            // Resolved inside try, so a failure here is returned as Result.failure after going
            // through handleFirestoreError.
            val uid = requireUserId()
            // Blank becomes "Admin"; longer names are cut to their first 60 characters.
            val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)
            val cleanName = name.trim()
            val cleanRank = rankBadge.trim()
            val cleanRole = roleAr.trim()
            val cleanCallsign = callsign.trim()
            val cleanBio = bio.trim().ifBlank { null }
            // Out-of-range orders are clamped, not rejected: -5 becomes 0 and 1500 becomes 999.
            val cleanOrder = sortOrder.coerceIn(0, 999)
            // Photo is stored inline as base64.
            val cleanPhotoB64 = photoBase64?.trim()?.ifBlank { null }
            val cleanDiscordTag = discordTag.trim().ifBlank { null }

            // Every check runs before seeding or any write, so a failed require leaves the store
            // untouched and comes back as Result.failure carrying its message.
            require(cleanName.length in 1..40) { "الاسم يجب أن يكون بين 1 و 40 حرفاً." }
            require(cleanRank.length in 1..40) { "الرتبة / الدور يجب أن تكون بين 1 و 40 حرفاً." }
            require(cleanRole.length <= 200) { "وصف الدور يجب ألا يتجاوز 200 حرف." }
            require(cleanCallsign.length <= 20) { "الرمز (Callsign) يجب ألا يتجاوز 20 حرفاً." }
            require(cleanBio == null || cleanBio.length <= 300) { "النبذة يجب ألا تتجاوز 300 حرف." }
            require(cleanDiscordTag == null || cleanDiscordTag.length <= 60) { "حساب ديسكورد يجب ألا يتجاوز 60 حرفاً." }
            // Cap the inline photo at 120,000 characters.
            require(cleanPhotoB64 == null || cleanPhotoB64.length <= 120_000) { "حجم الصورة كبير جداً، اختر صورة أصغر." }

            val cleanPhotoUrl = cleanHttps(photoUrl, "الصورة")
            val cleanDiscordUrl = cleanHttps(discordUrl, "Discord")
            val cleanIgUrl = cleanHttps(instagramUrl, "Instagram")
            val cleanYtUrl = cleanHttps(youtubeUrl, "YouTube")
            val cleanTtUrl = cleanHttps(tiktokUrl, "TikTok")

            // Seed the default roster first if it is still empty, skipping the member being saved.
            seedDefaultsIfEmpty(uid, cleanAdmin, targetId)

            // Existence, not targetId, picks the branch: an id given for a missing doc is created
            // with createdAt.
            val existing = docRef.get().await()
            if (existing.exists()) {
                val update = mutableMapOf<String, Any?>(
                    "name" to cleanName,
                    "division" to division.raw,
                    "rankBadge" to cleanRank,
                    "roleAr" to cleanRole,
                    "callsign" to cleanCallsign,
                    "accentKey" to accent.raw,
                    "sortOrder" to cleanOrder,
                    "updatedBy" to uid,
                    "updatedByName" to cleanAdmin,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // Null-out (remove) optional profile fields when blank so future
                // reads don't keep stale values.
                update["bio"] = cleanBio ?: FieldValue.delete()
                update["photoBase64"] = cleanPhotoB64 ?: FieldValue.delete()
                update["photoUrl"] = cleanPhotoUrl ?: FieldValue.delete()
                update["discordTag"] = cleanDiscordTag ?: FieldValue.delete()
                update["discordUrl"] = cleanDiscordUrl ?: FieldValue.delete()
                update["instagramUrl"] = cleanIgUrl ?: FieldValue.delete()
                update["youtubeUrl"] = cleanYtUrl ?: FieldValue.delete()
                update["tiktokUrl"] = cleanTtUrl ?: FieldValue.delete()
                // update changes only the listed fields, so createdAt is kept.
                docRef.update(update).await()
            } else {
                val payload = mapOf(
                    "name" to cleanName,
                    "division" to division.raw,
                    "rankBadge" to cleanRank,
                    "roleAr" to cleanRole,
                    "callsign" to cleanCallsign,
                    "bio" to cleanBio,
                    "accentKey" to accent.raw,
                    "sortOrder" to cleanOrder,
                    "photoBase64" to cleanPhotoB64,
                    "photoUrl" to cleanPhotoUrl,
                    "discordTag" to cleanDiscordTag,
                    "discordUrl" to cleanDiscordUrl,
                    "instagramUrl" to cleanIgUrl,
                    "youtubeUrl" to cleanYtUrl,
                    "tiktokUrl" to cleanTtUrl,
                    "updatedBy" to uid,
                    "updatedByName" to cleanAdmin,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ).filterValues { it != null } // strip nulls so missing profile fields stay absent
                // set replaces the whole document; with nulls filtered, empty optional fields are
                // simply absent.
                docRef.set(payload).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, docRef.path)
            Result.failure(e)
        }
    }

}

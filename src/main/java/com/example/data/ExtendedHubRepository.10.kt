package com.example.data

import com.example.model.UserProfile
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale
import kotlinx.coroutines.tasks.await

class ExtendedHubRepository(
    val db: FirebaseFirestore
) {
    companion object { private const val PROFILES = "user_profiles" }

    // Rewrites the profile with the added XP (capped per call), keeping the other stored fields.
    suspend fun addXpToProfile(uid: String, defaultCallsign: String, deltaXp: Int) {
        val ref = db.collection(PROFILES).document(uid)
        val current = ref.get().await().toObject(UserProfile::class.java)
        val safeCallsign = current?.callsign?.takeIf { it.isNotBlank() }
            ?: defaultCallsign.trim().ifBlank { "Survivor" }.take(30)
        val clan = current?.clanTag.orEmpty()
        val xp = ((current?.xp ?: 0) + deltaXp.coerceIn(0, 2500))
        val streak = current?.streak ?: 0
        val checkIns = current?.totalCheckIns ?: 0
        val lastDay = current?.lastCheckInDay.orEmpty()
        ref.set(mapOf(
            "uid" to uid,
            "callsign" to safeCallsign,
            "clanTag" to clan,
            "xp" to xp,
            "streak" to streak,
            "totalCheckIns" to checkIns,
            "lastCheckInDay" to lastDay,
            "updatedAt" to FieldValue.serverTimestamp()
        )).await()
    }

    suspend fun createClan(
        name: String,
        tag: String,
        description: String,
        leaderName: String,
        memberCount: Int,
        recruiting: Boolean,
        discordUrl: String?
    ) = safeWrite("clans") {
        val uid = requireUid()
        val cleanName = name.trim()
        val cleanTag = tag.trim().uppercase(Locale.US)
        val cleanDescription = description.trim().take(240)
        require(cleanName.length in 2..36) { "اسم الكلان بين 2 و 36 حرفاً." }
        require(cleanTag.length in 2..6) { "شعار الكلان (Tag) بين 2 و 6 أحرف." }
        val clean3 = discordUrl?.trim().orEmpty()
        require(clean3.isBlank() || isValidHttps(clean3)) { "رابط ديسكورد يجب أن يبدأ بـ https://" }
        val payload = mutableMapOf<String, Any>(
            "name" to cleanName,
            "tag" to cleanTag,
            "description" to cleanDescription,
            "leaderUid" to uid,
            "leaderName" to leaderName.trim().ifBlank { "Leader" }.take(36),
            "memberCount" to memberCount.coerceIn(1, 500),
            "recruiting" to recruiting,
            "verified" to false,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // The Discord link is stored only when one was given.
        if (clean3.isNotBlank()) {
            payload["discordUrl"] = clean3
        }
        db.collection("clans").document().set(payload).await()
    }

    suspend fun toggleClanVerified(clanId: String, verified: Boolean, adminName: String) = safeWrite("clans/$clanId") {
        requireUid()
        db.collection("clans").document(clanId).update(mapOf("verified" to verified, "updatedAt" to FieldValue.serverTimestamp())).await()
        recordAudit(adminName, "VERIFY_CLAN", clanId.take(12), "verified=$verified")
    }

}

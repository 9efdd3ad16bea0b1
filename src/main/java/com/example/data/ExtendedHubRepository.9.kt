package com.example.data

import com.example.model.UserProfile
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class ExtendedHubRepository(
    @JvmField val db: FirebaseFirestore
) {
    // ---- PROFILE & DAILY CHECK-IN ----
    suspend fun saveProfile(callsign: String, clanTag: String): Result<Unit> = safeWrite("user_profiles") {
        val uid = requireUid()
        val cleanCallsign = callsign.trim().take(30)
        // Locale.US keeps uppercasing the same whatever the device locale.
        val cleanTag = clanTag.trim().uppercase(java.util.Locale.US).take(8)
        if (cleanCallsign.isBlank()) throw IllegalArgumentException("أدخل اسم الناجي.")
        val docRef = db.collection("user_profiles").document(uid)
        val snap = docRef.get().await()
        val existing = snap.toObject(UserProfile::class.java)
        // set replaces the whole document, so stored counters are copied forward to keep them.
        docRef.set(
            mapOf(
                "uid" to uid,
                "callsign" to cleanCallsign,
                "clanTag" to cleanTag,
                "xp" to (existing?.xp ?: 0),
                "streak" to (existing?.streak ?: 0),
                "totalCheckIns" to (existing?.totalCheckIns ?: 0),
                "lastCheckInDay" to (existing?.lastCheckInDay ?: ""),
                "updatedAt" to FieldValue.serverTimestamp()
            )
        ).await()
    }

    /** Earns streak bonus XP once per UTC day; returns the new streak and the XP gained. */
    suspend fun performDailyCheckIn(defaultCallsign: String): Result<Pair<Int, Int>> {
        return try {
            val uid = requireUid()
            val today = todayUtcKey(0)
            val yesterday = todayUtcKey(-1)
            val docRef = db.collection("user_profiles").document(uid)
            val snap = docRef.get().await()
            val existing = snap.toObject(UserProfile::class.java)

            // A second check-in the same day throws; the catch below returns it as a failure.
            if (existing?.lastCheckInDay == today) {
                throw IllegalStateException("لقد سجلت حضورك اليوم بالفعل! عد غداً لمواصلة السلسلة.")
            }

            // The streak continues only when the last check-in was yesterday; any gap, or no
            // profile, restarts it at 1.
            val newStreak = if (existing?.lastCheckInDay == yesterday) {
                (existing.streak) + 1
            } else {
                1
            }
            // Streak bonus caps at six days: streak 1 gives 50 XP, streak 3 gives 100, streak 7 or
            // more gives 200.
            val xpGain = (newStreak - 1).coerceAtMost(6) * 25 + 50 // base 50 + up to 150 streak bonus
            val newXp = (existing?.xp ?: 0) + xpGain
            val newTotal = (existing?.totalCheckIns ?: 0) + 1

            // A stored non-blank callsign wins; otherwise the default is trimmed, falls back to
            // "Survivor" and is capped at 30 characters.
            val callsign = existing?.callsign?.takeIf { it.isNotBlank() } ?: defaultCallsign.trim().ifBlank { "Survivor" }.take(30)
            val clanTag = existing?.clanTag ?: ""

            docRef.set(
                mapOf(
                    "uid" to uid,
                    "callsign" to callsign,
                    "clanTag" to clanTag,
                    "xp" to newXp,
                    "streak" to newStreak,
                    "totalCheckIns" to newTotal,
                    "lastCheckInDay" to today,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(newStreak to xpGain)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}

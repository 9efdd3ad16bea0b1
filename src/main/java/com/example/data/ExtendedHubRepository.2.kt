package com.example.data

import com.example.model.LauncherConfig
import com.example.model.StaffAccountRecord
import com.example.model.normalizeUsernameKey
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

class ExtendedHubRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
) {
    suspend fun removeStaffAccountRole(record: StaffAccountRecord, adminName: String): Result<Unit> = safeWrite("staff_accounts/${record.id}") {
        requireUid()
        // A blank id falls back to the normalized username key, so records loaded without an id
        // still resolve to a document.
        db.collection("staff_accounts").document(record.id.ifBlank { normalizeUsernameKey(record.username) }).delete().await()
        recordAudit(adminName, "REMOVE_ROLE", record.username, "إزالة رتبة ${record.role}")
    }

    // Audit failures are swallowed so they never break the calling write.
    suspend fun recordAudit(adminName: String, action: String, target: String, details: String) {
        runCatching {
            // Without a signed-in user no audit entry is written, and the caller is not told.
            val uid = auth.currentUser?.uid ?: return@runCatching
            db.collection("audit_logs").document().set(
                mapOf(
                    "adminUid" to uid,
                    "adminName" to adminName.trim().ifBlank { "Admin" }.take(60),
                    "action" to action.trim().take(60).padEnd(2, '_'),
                    "target" to target.trim().take(80),
                    "details" to details.trim().take(240),
                    "createdAt" to FieldValue.serverTimestamp()
                )
            ).await()
        }
    }

    suspend fun saveLauncherConfig(config: LauncherConfig, adminName: String): Result<Unit> = safeWrite("launcher_config/main") {
        val uid = requireUid()
        val cleanAdmin = adminName.trim().ifBlank { "Admin" }.take(60)
        // set() without merge replaces the whole document, so any field not listed in this map is
        // dropped from launcher_config/main.
        db.collection("launcher_config").document("main").set(
            mapOf(
                "maintenanceMode" to config.maintenanceMode,
                "maintenanceMessage" to config.maintenanceMessage.trim().take(300),
                "tickerEnabled" to config.tickerEnabled,
                "tickerText" to config.tickerText.trim().take(220),
                "shopEnabled" to config.shopEnabled,
                "eventsEnabled" to config.eventsEnabled,
                "pollsEnabled" to config.pollsEnabled,
                "chatEnabled" to config.chatEnabled,
                "clansEnabled" to config.clansEnabled,
                "checkInEnabled" to config.checkInEnabled,
                "redeemEnabled" to config.redeemEnabled,
                "reportsEnabled" to config.reportsEnabled,
                "autoNotifyOrders" to config.autoNotifyOrders,
                "updatedBy" to uid,
                "updatedByName" to cleanAdmin,
                "updatedAt" to FieldValue.serverTimestamp()
            )
        ).await()
        // Reached only after the config write has completed, so a failed save leaves no audit
        // entry.
        recordAudit(cleanAdmin, "UPDATE_CONFIG", "launcher_config", "صيانة=${config.maintenanceMode} • شريط=${config.tickerEnabled}")
    }
}

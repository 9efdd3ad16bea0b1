package com.example.model

import androidx.compose.ui.graphics.Color
import com.example.ui.theme.BloodRed
import com.example.ui.theme.MutedRose
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber
import java.util.Locale

/**
 * Staff rank, stored by its raw value in staff_accounts.role. Each level adds to the one below:
 * HELPER opens the staff panel, ADMIN also manages D17 orders and uses keygen and firewall, OWNER
 * also assigns and removes the lower staff roles. PLAYER has no staff permission.
 */
enum class StaffRole(
    val raw: String,
    val level: Int,
    val color: Color,
    private val labelAr: String,
    private val labelEn: String,
    private val labelFr: String,
) {
    PLAYER("player", 0, MutedRose, "لاعب", "Player", "Joueur"),
    HELPER("helper", 1, SurvivorGreen, "مساعد", "Helper", "Assistant"),
    ADMIN("admin", 2, BloodRed, "أدمن", "Admin", "Admin"),
    OWNER("owner", 3, WarningAmber, "المالك", "Owner", "Propriétaire");

    val isStaff: Boolean get() = level >= HELPER.level
    val canAccessAdminPanel: Boolean get() = level >= HELPER.level
    val canManageOrders: Boolean get() = level >= ADMIN.level
    val canUseKeygenAndFirewall: Boolean get() = level >= ADMIN.level
    val canManageStaff: Boolean get() = level >= OWNER.level

    /** Only a staff manager hands out or removes a staff role, and only one below its own. */
    fun canAssignRole(role: StaffRole): Boolean =
        canManageStaff && role.isStaff && role.level < level

    fun label(lang: LauncherLanguage): String = byLanguage(lang, labelAr, labelEn, labelFr)

    /** The permissions this role grants, joined with bullets. */
    fun permissionsSummary(lang: LauncherLanguage): String = listOfNotNull(
        byLanguage(lang, "لوحة الإدارة", "Staff panel", "Panel staff")
            .takeIf { canAccessAdminPanel },
        byLanguage(lang, "طلبات D17", "D17 orders", "Commandes D17")
            .takeIf { canManageOrders },
        byLanguage(lang, "المولد والجدار الناري", "Keygen & firewall", "Keygen & pare-feu")
            .takeIf { canUseKeygenAndFirewall },
        byLanguage(lang, "تعيين الرتب وإزالتها", "Assign & remove roles", "Gérer les rôles")
            .takeIf { canManageStaff },
    ).joinToString(" • ").ifEmpty {
        byLanguage(lang, "بدون صلاحيات إدارية", "No staff permissions", "Aucune permission staff")
    }

    companion object {
        /** The roles a staff account can hold, lowest first; canAssignRole says who gives each. */
        val STAFF_ASSIGNABLE: List<StaffRole> = entries.filter { it.isStaff }

        /** Case and surrounding spaces are ignored; a missing or unknown role is PLAYER. */
        fun fromRaw(raw: String?): StaffRole {
            val key = raw?.trim()?.lowercase(Locale.ROOT)
            return entries.firstOrNull { it.raw == key } ?: PLAYER
        }

        fun highest(a: StaffRole, b: StaffRole): StaffRole = if (b.level > a.level) b else a
    }
}

private fun byLanguage(lang: LauncherLanguage, ar: String, en: String, fr: String): String =
    when (lang) {
        LauncherLanguage.AR -> ar
        LauncherLanguage.EN -> en
        LauncherLanguage.FR -> fr
    }

/**
 * Example: " Ann B." becomes "ann_b_". The output never exceeds 64 characters.
 */
fun normalizeUsernameKey(username: String): String =
    username.trim()
        .lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9_\\-]"), "_")
        .take(64)

package com.example.ui

import com.example.model.LaunchPayload
import com.example.model.LauncherRelease
import com.example.model.ModerationBan
import com.example.model.StaffRole

// ─── UI state ─────────────────────────────────────────────────────────────────

data class LauncherUiState(
    val currentUrl: String = "https://app.example/_z4k_launcher.html",
    val isInGame: Boolean = false,
    val isLoading: Boolean = true,
    val hasInitialPaint: Boolean = false,
    val loadProgress: Int = 0,
    val errorDescription: String? = null,
    val isOffline: Boolean = false,
    val savedSession: LaunchPayload? = null,
    val isImmersiveMode: Boolean = false,
    val keepScreenOn: Boolean = true,
    val notificationsEnabled: Boolean = true,
    val availableRelease: LauncherRelease? = null,
    val showUpdateDialog: Boolean = false,
    val hasUnreadUpdates: Boolean = false,
    val hasUnreadShop: Boolean = false,
    val hasUnreadOrders: Boolean = false,
    /** Bannière in-app. null = cachée. */
    val inAppAlertBanner: InAppNotificationBanner? = null,
    val showControlSheet: Boolean = false,
    val showFirewallSheet: Boolean = false,
    val showHubSheet: Boolean = false,
    val hubInitialTab: HubTab = HubTab.UPDATES,
    /** Utilisateur connecté au launcher. */
    val isAuthenticated: Boolean = false,
    val isAdmin: Boolean = false,
    val staffRole: StaffRole = StaffRole.PLAYER,
    val gameUsername: String? = null,
    val activeLauncherMembers: Int = 0,
    val activeBan: ModerationBan? = null,
    val reconnectNotice: String? = null,
    val isKickNotice: Boolean = false,
    val showExitDialog: Boolean = false,
    val jsDialog: JsDialogState? = null
)

/*
 * Alerts on a new shop item by picking a candidate from each emitted list and comparing its ID
 * with the last-seen shop item ID in viewModel.prefs. The first emission only records that ID. A
 * later change stores the new ID before flagging the Shop tab, showing a banner and posting a
 * notification.
 */
package com.example.ui

import android.app.Application
import com.example.model.ShopItem
import com.example.notifications.LauncherNotificationHelper
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ShopItemCollector(
    private val viewModel: LauncherViewModel,
    private val appContext: Application
) : FlowCollector<List<ShopItem>> {
    override suspend fun emit(items: List<ShopItem>) {
        // Prefers the first available item and falls back to the first item of any kind.
        val newest = items.firstOrNull { it.available } ?: items.firstOrNull()
        val lastSeen = viewModel.prefs.getLastSeenShopItemId()
        if (lastSeen == null) {
            viewModel.prefs.setLastSeenShopItemId(newest?.id.orEmpty())
            return
        }
        if (newest != null && newest.id.isNotBlank() && newest.id != lastSeen) {
            viewModel.prefs.setLastSeenShopItemId(newest.id)
            // Locale.US keeps a dot as the decimal separator, so 12.5 becomes "12.50 DT".
            val dinarText = String.format(Locale.US, "%.2f DT", newest.priceDinar)
            val title = "منتج جديد في متجر D17"
            val body = "${newest.title} — $dinarText"
            // Mark the Shop tab unread and surface a clickable in-app banner
            // that navigates to the Shop tab.
            viewModel._uiState.update {
                    it.copy(
                        hasUnreadShop = true
                    )
                }
            viewModel.showInAppBanner(
                InAppNotificationBanner(
                    title = title,
                    body = body,
                    targetTab = HubTab.SHOP
                )
            )
            LauncherNotificationHelper.notifyShopItem(
                appContext, newest.id, title, body,
                viewModel._uiState.value.notificationsEnabled
            )
        }
    }
}

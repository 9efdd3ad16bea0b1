/*
 * Turns each orders snapshot into alerts about the signed-in user's status changes. It compares
 * statuses with a map of order id to status kept in the model's prefs. The first emission only
 * stores that map as a baseline. Later emissions show an in-app banner and a system notification
 * for each known order whose status changed to approved or rejected. Each emission then overwrites
 * the map.
 */
package com.example.ui

import android.app.Application
import com.example.model.D17Order
import com.example.model.OrderStatus
import com.example.notifications.LauncherNotificationHelper
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.FlowCollector

internal class OrdersSnapshotCollector(
    private val model: LauncherViewModel,
    private val appContext: Application,
) : FlowCollector<List<D17Order>> {
    override suspend fun emit(orders: List<D17Order>) {
        // When no one is signed in, nothing is compared and the stored map is left unchanged.
        val currentUid = Firebase.auth.currentUser?.uid ?: return
        val myOrders =
            orders.filter { it.userId == currentUid && it.id.isNotBlank() }
        val currentMap =
            myOrders.associate { o -> o.id to o.status }
        // Without a stored map, every order would look new, so this emission only records the
        // baseline.
        if (!model.prefs.hasOrderStatusSnapshot()) {
            model.prefs.orderStatusSnapshot = currentMap
            return
        }
        val snap = model.prefs.orderStatusSnapshot
        for (o in myOrders) {
            // An order missing from the stored map is new since the last emission, so it raises no
            // alert.
            val prev = snap[o.id] ?: continue
            if (prev == o.status) continue
            val parsed = OrderStatus.fromRaw(o.status)
            if (parsed != OrderStatus.APPROVED && parsed != OrderStatus.REJECTED) continue
            val title =
                if (parsed == OrderStatus.APPROVED) {
                    "تم قبول طلب D17"
                } else {
                    "تم رفض طلب D17"
                }
            // For example, admin note "x" gives body "Item • x"; a blank or null note leaves just
            // the item title.
            val note = o.adminNote?.takeIf { it.isNotBlank() }?.let { " • $it" }.orEmpty()
            val body = o.itemTitle + note
            model.showInAppBanner(
                InAppNotificationBanner(
                    title = title,
                    body = body,
                    targetTab = HubTab.ORDERS,
                ),
            )
            LauncherNotificationHelper.notifyOrderStatus(
                context = appContext,
                key = "${o.id}_${o.status}",
                title = title,
                body = body,
                enabled = model._uiState.value.notificationsEnabled,
            )
        }
        // The map is replaced, not merged, so orders that no longer appear drop out of it.
        model.prefs.orderStatusSnapshot = currentMap
    }
}

/*
 * Renders the community hub's three tabs: the update feed, the D17 shop and the D17 orders. Each
 * tab passes its Firestore state to HubList, which draws a header and then a spinner, an error, an
 * empty notice or one card per element. Each tab keeps a remembered id that picks which row shows
 * a form instead of its card. Form buttons call CommunityViewModel actions with an onDone callback
 * that clears that id. The small Hub helpers and the OrderStatus extensions keep test tags,
 * spacing and status colours the same across the tabs.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.formatShortDate
import com.example.model.D17Order
import com.example.model.GameUpdate
import com.example.model.LauncherConfig
import com.example.model.OrderStatus
import com.example.model.ShopCategory
import com.example.model.ShopItem
import com.example.model.UpdateCategory
import com.example.model.computeSalesAnalytics
import com.example.ui.theme.BloodRed
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.MutedRose
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber
import com.google.firebase.Timestamp

/**
 * The news feed, pinned posts first as the repository sorts them. Staff post, edit, pin and
 * delete through [viewModel]'s actions.
 */
@Composable
internal fun UpdatesTabContent(viewModel: CommunityViewModel, state: FirestoreUiState<List<GameUpdate>>, isStaff: Boolean, isBusy: Boolean) {
    // The id of the update being edited, "" for a new post, null while no form is open.
    var editingId by remember { mutableStateOf<String?>(null) }
    // The post button shows only to staff while no form is open, so any open edit also hides it.
    // Setting editingId to "" adds a blank form item at the top, and the fixed item keys keep
    // these header items stable as they appear and disappear.
    HubList(state, stringResource(R.string.no_updates_yet), header = {
        if (isStaff && editingId == null) {
            item(key = "post_cta") {
                // The empty string is the "new post" marker, so this opens the blank form rather
                // than editing an update.
                Button(onClick = { editingId = "" }, modifier = Modifier.testTag("updates_post_cta")) { Text(stringResource(R.string.post_update_cta)) }
            }
        }
        if (editingId == "") item(key = "post_form") { UpdateForm(null, isBusy, viewModel) { editingId = null } }
    }) { update ->
        if (editingId == update.id) {
            // Only one id can be edited at a time. Opening another update's form removes this one
            // from composition and drops any unsaved text.
            UpdateForm(update, isBusy, viewModel) { editingId = null }
        } else {
            // Pinned updates get the amber accent and the rest get red. The test tag carries the
            // update id so each card can be found on its own.
            TacticalSectionCard(if (update.pinned) WarningAmber else BloodRed, Modifier.testTag("update_${update.id}")) {
                Text((if (update.pinned) "📌 " else "") + update.title, color = BoneWhite, fontWeight = FontWeight.Black)
                // A null createdAt is shown as an ellipsis by short() instead of a date.
                Text("${update.versionTag} • ${update.authorName} • ${update.createdAt.short()}", color = MutedRose, style = MaterialTheme.typography.labelSmall)
                Text(update.message, color = BoneWhite, style = MaterialTheme.typography.bodySmall)
                if (isStaff) {
                    HubActions {
                        TextButton(onClick = { editingId = update.id }, modifier = Modifier.testTag("update_edit_${update.id}")) { Text("✎") }
                        // This passes the current pinned flag, not the new one, so the view model
                        // decides the flip. The label shows the unpin mark while the update is
                        // pinned.
                        TextButton(onClick = { viewModel.togglePinUpdate(update.id, update.pinned) }, modifier = Modifier.testTag("update_pin_${update.id}")) { Text(if (update.pinned) "📌✕" else "📌") }
                        // Deletion is sent straight away, with no confirmation step in this UI.
                        TextButton(onClick = { viewModel.deleteGameUpdate(update.id) }, modifier = Modifier.testTag("update_delete_${update.id}")) { Text(LocalLauncherStrings.current.delete) }
                    }
                }
            }
        }
    }
}

/** Post form when [update] is null, edit form for it otherwise; [onDone] closes it. */
@Composable
private fun UpdateForm(update: GameUpdate?, isBusy: Boolean, viewModel: CommunityViewModel, onDone: () -> Unit) {
    val strings = LocalLauncherStrings.current
    // These remember calls have no key, so the fields take the update's values once when the form
    // opens. A later change to the same update does not overwrite what the user is typing.
    var title by remember { mutableStateOf(update?.title.orEmpty()) }
    var message by remember { mutableStateOf(update?.message.orEmpty()) }
    var versionTag by remember { mutableStateOf(update?.versionTag.orEmpty()) }
    var pinned by remember { mutableStateOf(update?.pinned ?: false) }
    // The category is not editable here. An edit keeps the stored category when its raw value
    // matches an entry, and a new post, or a raw value that matches no entry, is sent as PATCH.
    val category = UpdateCategory.entries.firstOrNull { it.raw == update?.category } ?: UpdateCategory.PATCH
    TacticalSectionCard(WarningAmber, Modifier.testTag("update_form")) {
        HubField(title, { title = it }, "Title", "update_form_title")
        HubField(message, { message = it }, "Message", "update_form_message", singleLine = false)
        HubField(versionTag, { versionTag = it }, "Version", "update_form_version")
        // The switch only changes local state; the pinned flag is sent when the form is submitted.
        HubSwitch("📌", pinned, "update_form_pinned") { pinned = it }
        HubActions {
            TextButton(onClick = onDone) { Text(strings.cancel) }
            // The button is disabled while the view model is busy, which blocks a second submit
            // mid-request. The form closes only when the view model calls onDone, not when the
            // button is pressed.
            Button(enabled = !isBusy, modifier = Modifier.testTag("update_form_submit"), onClick = {
                if (update == null) viewModel.postGameUpdate(title, message, versionTag, category, pinned, onDone)
                else viewModel.editGameUpdate(update.id, title, message, versionTag, category, pinned, onDone)
            }) { Text(if (update == null) stringResource(R.string.post_update_cta) else strings.save) }
        }
    }
}

/**
 * The D17 shop: items with their price and D17 number, a checkout form per available item, and
 * staff create, edit, availability toggle and delete. A disabled shop (LauncherConfig.shopEnabled)
 * shows only its notice.
 */
@Composable
internal fun ShopTabContent(
    viewModel: CommunityViewModel,
    state: FirestoreUiState<List<ShopItem>>,
    config: LauncherConfig,
    linkedUsername: String?,
    isStaff: Boolean,
    isBusy: Boolean,
) {
    val strings = LocalLauncherStrings.current
    // Returning early skips the list and both remembered ids. If the flag turns back on, editing
    // and checkout start closed again.
    if (!config.shopEnabled) {
        HubNotice(strings.shopDisabledNotice, "shop_disabled_notice")
        return
    }
    // As in the updates tab: "" is a new item, an id the item being edited.
    var editingId by remember { mutableStateOf<String?>(null) }
    // Holds the id of the one item whose checkout is open, or null. Opening checkout on a second
    // item closes the first.
    var checkoutId by remember { mutableStateOf<String?>(null) }
    // Same header pattern as the updates tab. Staff see the add button only while no form is open,
    // and "" inserts the blank item form.
    HubList(state, stringResource(R.string.no_shop_items_yet), header = {
        if (isStaff && editingId == null) {
            item(key = "add_cta") {
                Button(onClick = { editingId = "" }, modifier = Modifier.testTag("shop_add_cta")) { Text(stringResource(R.string.add_shop_item_cta)) }
            }
        }
        if (editingId == "") item(key = "add_form") { ShopItemForm(null, isBusy, viewModel) { editingId = null } }
    }) { item ->
        if (editingId == item.id) {
            // The staff edit form replaces the item's card while it is open.
            ShopItemForm(item, isBusy, viewModel) { editingId = null }
        } else TacticalSectionCard(if (item.available) SurvivorGreen else MutedRose, Modifier.testTag("shop_item_${item.id}")) {
            Text(item.title, color = BoneWhite, fontWeight = FontWeight.Black)
            // priceDinar is printed with Kotlin's Double formatting, so 10.0 shows as "10.0 DT".
            Text("${item.priceDinar} DT • ${item.rewardSummary}", color = SurvivorGreen, style = MaterialTheme.typography.labelMedium)
            Text(item.description, color = BoneWhite, style = MaterialTheme.typography.bodySmall)
            D17NumberRow(item)
            HubActions {
                // Pressing buy on the item whose checkout is open sets checkoutId to null and
                // closes it; pressing it on another item moves checkout there. Unavailable items
                // cannot be bought.
                Button(
                    onClick = { checkoutId = if (checkoutId == item.id) null else item.id },
                    enabled = item.available,
                    modifier = Modifier.testTag("shop_buy_${item.id}"),
                ) { Text(stringResource(R.string.buy_d17_cta)) }
                if (isStaff) {
                    TextButton(onClick = { editingId = item.id }, modifier = Modifier.testTag("shop_edit_${item.id}")) { Text("✎") }
                    // As with pinning, this passes the current availability and leaves the toggle
                    // to the view model.
                    Switch(checked = item.available, onCheckedChange = { viewModel.toggleShopItemAvailability(item.id, item.available) }, modifier = Modifier.testTag("shop_toggle_${item.id}"))
                    TextButton(onClick = { viewModel.deleteShopItem(item.id) }, modifier = Modifier.testTag("shop_delete_${item.id}")) { Text(strings.delete) }
                }
            }
            // Checkout also needs the item to be available. If an item becomes unavailable while
            // its form is open, the form hides even though checkoutId still holds its id.
            if (checkoutId == item.id && item.available) D17Checkout(item, linkedUsername, isBusy, viewModel) { checkoutId = null }
        }
    }
}

/** The item's D17 recipient number with its copy button. */
@Composable
private fun D17NumberRow(item: ShopItem) {
    // copyMemberText receives the context, so it is read here during composition rather than
    // inside the click lambda.
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the number all the width the button leaves, which pushes the copy
        // button to the row's end.
        Text("D17: ${item.d17RecipientPhone}", color = WarningAmber, modifier = Modifier.weight(1f))
        TextButton(
            onClick = { copyMemberText(context, "D17", item.d17RecipientPhone, R.string.copied_toast) },
            modifier = Modifier.testTag("shop_copy_${item.id}"),
        ) { Text(stringResource(R.string.copy_number)) }
    }
}

/** The D17 checkout: survivor name (the linked game account by default), transfer reference and phone hint. */
@Composable
private fun D17Checkout(item: ShopItem, linkedUsername: String?, isBusy: Boolean, viewModel: CommunityViewModel, onDone: () -> Unit) {
    // The survivor name is prefilled from the linked username, or left empty when there is none.
    // Without a remember key, a later change to linkedUsername does not refill an open form.
    var survivorName by remember { mutableStateOf(linkedUsername.orEmpty()) }
    var reference by remember { mutableStateOf("") }
    var phoneHint by remember { mutableStateOf("") }
    Column(Modifier.testTag("d17_checkout"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.d17_checkout_title), color = BoneWhite, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.d17_instructions), color = MutedRose, style = MaterialTheme.typography.bodySmall)
        HubField(survivorName, { survivorName = it }, "Survivor", "d17_name")
        HubField(reference, { reference = it }, "D17 reference", "d17_reference")
        HubField(phoneHint, { phoneHint = it }, "Phone", "d17_phone")
        // The three fields are passed as typed, with no trimming or checks here. Any validation
        // and the onDone call belong to the view model.
        Button(
            enabled = !isBusy,
            onClick = { viewModel.submitD17Order(item, survivorName, reference, phoneHint, onDone) },
            modifier = Modifier.testTag("d17_submit"),
        ) { Text(stringResource(R.string.buy_d17_cta)) }
    }
}

/** Staff form for a new shop item ([item] null) or an existing one, availability included. */
@Composable
private fun ShopItemForm(item: ShopItem?, isBusy: Boolean, viewModel: CommunityViewModel, onDone: () -> Unit) {
    val strings = LocalLauncherStrings.current
    var title by remember { mutableStateOf(item?.title.orEmpty()) }
    var description by remember { mutableStateOf(item?.description.orEmpty()) }
    // The price field starts from Double.toString, so 12.5 appears as "12.5". A new item starts
    // empty.
    var price by remember { mutableStateOf(item?.priceDinar?.toString().orEmpty()) }
    var reward by remember { mutableStateOf(item?.rewardSummary.orEmpty()) }
    var phone by remember { mutableStateOf(item?.d17RecipientPhone.orEmpty()) }
    // New items default to available. The switch appears only when editing, and createShopItem
    // takes no availability argument.
    var available by remember { mutableStateOf(item?.available ?: true) }
    // The category is fixed on this form: an existing item keeps a matching stored category, and
    // anything else, including every new item, uses COINS.
    val category = ShopCategory.entries.firstOrNull { it.raw == item?.category } ?: ShopCategory.COINS
    TacticalSectionCard(WarningAmber, Modifier.testTag("shop_form")) {
        HubField(title, { title = it }, "Title", "shop_form_title")
        HubField(description, { description = it }, "Description", "shop_form_description", singleLine = false)
        HubField(price, { price = it }, "Price (DT)", "shop_form_price")
        HubField(reward, { reward = it }, "Reward", "shop_form_reward")
        HubField(phone, { phone = it }, "D17", "shop_form_phone")
        if (item != null) HubSwitch("✓", available, "shop_form_available") { available = it }
        HubActions {
            TextButton(onClick = onDone) { Text(strings.cancel) }
            // The price text is trimmed and commas become dots before parsing. For example, " 12,5
            // " is read as 12.5 and "7" as 7.0.
            Button(enabled = !isBusy, modifier = Modifier.testTag("shop_form_submit"), onClick = {
                // An unreadable price is sent as NaN, which the repository's range check refuses.
                val priceDinar = price.trim().replace(',', '.').toDoubleOrNull() ?: Double.NaN
                if (item == null) viewModel.createShopItem(title, description, priceDinar, category, reward, phone, onDone)
                else viewModel.editShopItem(item.id, title, description, priceDinar, category, reward, phone, available, onDone)
            }) { Text(if (item == null) stringResource(R.string.add_shop_item_cta) else strings.save) }
        }
    }
}

/**
 * D17 orders as the view model scopes them (all for the bootstrapped admin, else the user's own):
 * cancel one's own pending order; order managers approve or reject with a note, and delete.
 * The full list opens with its sales analytics.
 */
@Composable
internal fun OrdersTabContent(
    viewModel: CommunityViewModel,
    state: FirestoreUiState<List<D17Order>>,
    currentUserId: String,
    canManageOrders: Boolean,
) {
    val strings = LocalLauncherStrings.current
    // The notice item is always shown. The analytics card needs canManageTeam from the view model,
    // which is separate from the canManageOrders parameter, and a loaded non-empty list; it totals
    // the same list the rows show.
    HubList(state, stringResource(R.string.no_orders_yet), header = {
        item(key = "notice") { Text(strings.ordersAdminOnlyNotice, color = MutedRose, style = MaterialTheme.typography.labelSmall) }
        val orders = (state as? FirestoreUiState.Success)?.data
        if (viewModel.canManageTeam && !orders.isNullOrEmpty()) item(key = "analytics") { SalesAnalyticsCard(orders) }
    }) { order ->
        val status = OrderStatus.fromRaw(order.status)
        // The note is keyed by order id, so each order keeps its own draft text when rows shift.
        // An order with a new id starts with an empty note.
        var note by remember(order.id) { mutableStateOf("") }
        // The card accent and the status text share the colour from color(), so a pending order is
        // amber throughout.
        TacticalSectionCard(status.color(), Modifier.testTag("order_${order.id}")) {
            Text("${order.itemTitle} • ${order.amountDinar} DT", color = BoneWhite, fontWeight = FontWeight.Black)
            Text(status.label(), color = status.color(), modifier = Modifier.testTag("order_status_${order.id}"))
            Text("${order.survivorName} • D17 ${order.d17Reference} • ${order.senderPhoneHint} • ${order.createdAt.short()}", color = MutedRose, style = MaterialTheme.typography.labelSmall)
            // The admin note line appears only when the order has one.
            order.adminNote?.let { Text("📝 $it", color = BoneWhite, style = MaterialTheme.typography.bodySmall) }
            // Only order managers get the note field, and its text is what approve and reject
            // send.
            if (canManageOrders) HubField(note, { note = it }, "Note", "order_note_${order.id}")
            HubActions {
                // Cancel is offered only to the order's owner, and only while the order is
                // pending. Approved, rejected or cancelled orders show no cancel button.
                if (order.userId == currentUserId && status == OrderStatus.PENDING) {
                    OutlinedButton(onClick = { viewModel.cancelOrder(order.id) }, modifier = Modifier.testTag("order_cancel_${order.id}")) { Text(strings.cancel) }
                }
                if (canManageOrders) {
                    // Approve and reject both send the current note text, which can be empty. The
                    // note is not cleared afterwards, so it stays in the field.
                    TextButton(onClick = { viewModel.reviewOrder(order.id, OrderStatus.APPROVED, note) }, modifier = Modifier.testTag("order_approve_${order.id}")) { Text(stringResource(R.string.status_approved)) }
                    TextButton(onClick = { viewModel.reviewOrder(order.id, OrderStatus.REJECTED, note) }, modifier = Modifier.testTag("order_reject_${order.id}")) { Text(stringResource(R.string.status_rejected)) }
                    // Managers can delete an order of any status, with no confirmation here.
                    TextButton(onClick = { viewModel.deleteOrder(order.id) }, modifier = Modifier.testTag("order_delete_${order.id}")) { Text(strings.delete) }
                }
            }
        }
    }
}

/** Totals, counts and revenue by status, the top item and the conversion of [orders]. */
@Composable
internal fun SalesAnalyticsCard(orders: List<D17Order>) {
    // The analytics are recomputed only when orders no longer equals the previous list.
    // Recompositions with an equal list reuse the cached result.
    val sales = remember(orders) { computeSalesAnalytics(orders) }
    TacticalSectionCard(SurvivorGreen, Modifier.testTag("sales_analytics")) {
        // Shows the total, the approved, pending and rejected counts, and the conversion
        // percentage exactly as computeSalesAnalytics returns them.
        Text("📊 ${sales.totalOrders} • ✓ ${sales.approvedCount} • ⏳ ${sales.pendingCount} • ✕ ${sales.rejectedCount} • ${sales.conversionPercent}%", color = BoneWhite, fontWeight = FontWeight.Bold)
        Text("✓ ${sales.approvedRevenueTnd} DT • ⏳ ${sales.pendingRevenueTnd} DT", color = SurvivorGreen)
        // The top item line is left out when the analytics give no top title.
        sales.topItemTitle?.let { Text("🏆 $it × ${sales.topItemCount}", color = WarningAmber) }
    }
}

/**
 * The when is exhaustive over OrderStatus, so adding a status fails to compile until it has a
 * label string.
 */
@Composable
private fun OrderStatus.label(): String = stringResource(
    when (this) {
        OrderStatus.PENDING -> R.string.status_pending
        OrderStatus.APPROVED -> R.string.status_approved
        OrderStatus.REJECTED -> R.string.status_rejected
        OrderStatus.CANCELLED -> R.string.status_cancelled
    }
)

/**
 * Rejected and cancelled orders share the muted colour, so only the label tells them apart.
 */
private fun OrderStatus.color() = when (this) {
    OrderStatus.PENDING -> WarningAmber
    OrderStatus.APPROVED -> SurvivorGreen
    OrderStatus.REJECTED, OrderStatus.CANCELLED -> MutedRose
}

/**
 * A null timestamp gives "…". Otherwise the value is turned into epoch milliseconds and formatted
 * by formatShortDate.
 */
private fun Timestamp?.short(): String = this?.let { formatShortDate(it.toDate().time) } ?: "…"

/** A loading spinner, the error, the empty notice, or [header] then a card per element of [state]. */
@Composable
private fun <T : Any> HubList(
    state: FirestoreUiState<List<T>>,
    emptyText: String,
    header: LazyListScope.() -> Unit,
    row: @Composable (T) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The header runs before the state branch, so call-to-action items, forms and notices show
        // while loading or after an error, not only with data.
        header()
        // Error shows the state's message. A successful but empty list shows emptyText, and the
        // header still appears above it.
        when (state) {
            FirestoreUiState.Loading -> item { CircularProgressIndicator(Modifier.padding(16.dp)) }
            is FirestoreUiState.Error -> item { HubNotice(state.message, "hub_list_error") }
            is FirestoreUiState.Success ->
                if (state.data.isEmpty()) item { HubNotice(emptyText, "hub_list_empty") }
                else items(state.data) { row(it) }
        }
    }
}

@Composable
private fun HubNotice(text: String, tag: String) {
    // The full width and padding make empty, error and disabled notices read as one block.
    Text(text, modifier = Modifier.fillMaxWidth().padding(14.dp).testTag(tag), color = MutedRose, style = MaterialTheme.typography.bodySmall)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HubActions(content: @Composable () -> Unit) {
    // FlowRow wraps the buttons onto another line when they don't fit, which matters for staff
    // rows that hold up to four controls.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) { content() }
}

@Composable
private fun HubField(value: String, onChange: (String) -> Unit, label: String, tag: String, singleLine: Boolean = true) {
    // Each field fills the width and takes the caller's test tag. Multi-line fields are used only
    // for update messages and item descriptions.
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = singleLine, modifier = Modifier.fillMaxWidth().testTag(tag))
}

@Composable
private fun HubSwitch(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    // The label sits left of the switch with a small gap. Only the switch carries the test tag.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = BoneWhite, modifier = Modifier.padding(end = 8.dp))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}

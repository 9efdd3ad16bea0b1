/*
 * Renders the admin panel: a row of five sub-tabs selects one of five sections, and each section
 * reads StateFlows from ExtendedHubViewModel or CommunityViewModel and sends edits back through
 * callbacks. Those callbacks are remembered per view model. Each form keeps its own draft in
 * Compose state until a button sends it. Create calls get a completion lambda that clears the
 * form. Every write button and delete icon is disabled while the busy flag is set. The small
 * Admin* composables at the end give all sections the same titles, fields, switches, buttons and
 * rows, each with a test tag.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.formatShortDate
import com.example.model.D17Order
import com.example.model.LauncherConfig
import com.example.model.computeSalesAnalytics
import com.example.model.ReportCategory
import com.example.model.ReportStatus
import com.example.model.StaffRole
import com.example.model.WarningSeverity
import com.example.ui.theme.BloodRed
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.MutedRose
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The hub's ADMIN tab (shown to roles that canAccessAdminPanel): the Core, Config & Sales, Events
 * & Promos, Reports & Audit and Roles sub-tabs. Writes go through the sheet's view models, which
 * record the audit entries where the repositories do.
 */
@Composable
fun AdminTabContent(staffRole: StaffRole, hubVm: ExtendedHubViewModel, communityVm: CommunityViewModel, busy: Boolean) {
    // The labels come from the current launcher strings, so they follow whatever LauncherStrings
    // is provided above this composable.
    val strings = LocalLauncherStrings.current
    // The sub-tab index is not keyed to anything, so it persists across recompositions and only
    // goes back to 0 (Core) when this composable leaves the composition.
    var sub by remember { mutableStateOf(0) }
    // The list order must match the when branches below: index 0 is core, 1 config, 2 events, 3
    // reports, and 4 falls into else (roles). The keys only build the admin_tab_<key> test tags.
    val tabs = listOf(
        "core" to strings.adminTabCore,
        "config" to strings.adminTabConfigSales,
        "events" to strings.adminTabEventsPromos,
        "reports" to strings.adminTabReportsAudit,
        "roles" to strings.adminTabRoles,
    )
    Column {
        ScrollableTabRow(selectedTabIndex = sub, edgePadding = 0.dp) {
            // Destructuring gives the key and the label; clicking a tab only changes the local
            // index.
            tabs.forEachIndexed { i, (key, label) ->
                Tab(selected = sub == i, onClick = { sub = i }, modifier = Modifier.testTag("admin_tab_$key"), text = { Text(label) })
            }
        }
        // Sections are stacked in one vertically scrolling column, so long lists of events,
        // reports or audit logs scroll together with the forms above them.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (sub) {
                0 -> AdminCoreContent(communityVm)
                1 -> {
                    // The config and the orders are collected only while sub-tab 1 is composed, so
                    // the other sub-tabs do not observe these flows.
                    val config by hubVm.config.collectAsState()
                    val orders by communityVm.ordersState.collectAsState()
                    // Remembering the callback per hubVm gives the card the same callback object
                    // on every recomposition until the view model changes.
                    AdminConfigCard(config, busy, remember(hubVm) { SaveLauncherConfigRef(hubVm) })
                    // Any state other than Success (for example loading or an error) becomes an
                    // empty list, so the card then shows zero orders and zero revenue.
                    AdminSalesCard((orders as? FirestoreUiState.Success)?.data.orEmpty())
                }
                2 -> AdminEventsPromosContent(hubVm, busy)
                3 -> AdminReportsAuditContent(hubVm, busy)
                else -> {
                    val staffAccounts by hubVm.staffAccounts.collectAsState()
                    AdminRolesManagerCard(
                        currentRole = staffRole,
                        staffAccounts = staffAccounts,
                        isBusy = busy,
                        onAssignStaffRole = remember(hubVm) { AssignStaffRoleRef(hubVm) },
                        onRemoveStaffRole = remember(hubVm) { RemoveStaffRoleRef(hubVm) },
                    )
                }
            }
        }
    }
}

/** The remote launcher config: maintenance and its message, the ticker, every kill switch, auto-notify orders. */
@Composable
private fun AdminConfigCard(config: LauncherConfig, busy: Boolean, onSave: (LauncherConfig) -> Unit) {
    // The draft is keyed on config, so a newer config from the view model replaces the draft and
    // discards unsaved switch or text changes.
    var draft by remember(config) { mutableStateOf(config) }
    TacticalSectionCard(WarningAmber) {
        AdminTitle("إعدادات اللانشر عن بُعد")
        AdminSwitch("وضع الصيانة", draft.maintenanceMode, "cfg_maintenance") { draft = draft.copy(maintenanceMode = it) }
        // Typed or pasted text is truncated at 300 characters before it reaches the draft; the
        // ticker text below is capped at 220 the same way.
        AdminField(draft.maintenanceMessage, { draft = draft.copy(maintenanceMessage = it.take(300)) }, "رسالة الصيانة", "cfg_maintenance_message")
        AdminSwitch("شريط الأخبار", draft.tickerEnabled, "cfg_ticker") { draft = draft.copy(tickerEnabled = it) }
        AdminField(draft.tickerText, { draft = draft.copy(tickerText = it.take(220)) }, "نص الشريط", "cfg_ticker_text")
        AdminSwitch("المتجر", draft.shopEnabled, "cfg_shop") { draft = draft.copy(shopEnabled = it) }
        AdminSwitch("الفعاليات", draft.eventsEnabled, "cfg_events") { draft = draft.copy(eventsEnabled = it) }
        AdminSwitch("التصويتات", draft.pollsEnabled, "cfg_polls") { draft = draft.copy(pollsEnabled = it) }
        AdminSwitch("الدردشة", draft.chatEnabled, "cfg_chat") { draft = draft.copy(chatEnabled = it) }
        AdminSwitch("الكلانات", draft.clansEnabled, "cfg_clans") { draft = draft.copy(clansEnabled = it) }
        AdminSwitch("تسجيل الحضور", draft.checkInEnabled, "cfg_checkin") { draft = draft.copy(checkInEnabled = it) }
        AdminSwitch("أكواد الهدايا", draft.redeemEnabled, "cfg_redeem") { draft = draft.copy(redeemEnabled = it) }
        AdminSwitch("البلاغات", draft.reportsEnabled, "cfg_reports") { draft = draft.copy(reportsEnabled = it) }
        AdminSwitch("إشعار الطلبات تلقائياً", draft.autoNotifyOrders, "cfg_auto_notify_orders") { draft = draft.copy(autoNotifyOrders = it) }
        // The whole draft is saved as one LauncherConfig, so every switch on the card is written
        // together; the button is disabled while busy.
        AdminButton("حفظ الإعدادات", "cfg_save", !busy) { onSave(draft) }
    }
}

/** Sales analytics of the orders the account may read (all of them for the bootstrapped admin). */
@Composable
private fun AdminSalesCard(orders: List<D17Order>) {
    // The analytics are recomputed only when the orders list changes, not on every recomposition.
    val sales = remember(orders) { computeSalesAnalytics(orders) }
    TacticalSectionCard(SurvivorGreen) {
        AdminTitle("تحليلات المبيعات")
        Text(
            "الطلبات: ${sales.totalOrders} • مقبولة: ${sales.approvedCount} • معلقة: ${sales.pendingCount} • مرفوضة: ${sales.rejectedCount}",
            color = BoneWhite,
            modifier = Modifier.testTag("sales_counts"),
        )
        // Locale.US keeps a dot as the decimal separator whatever the device language is, and %%
        // prints a literal percent sign after the conversion figure.
        Text(
            String.format(Locale.US, "الإيرادات: %.2f DT • قيد الانتظار: %.2f DT • التحويل: %d%%", sales.approvedRevenueTnd, sales.pendingRevenueTnd, sales.conversionPercent),
            color = MutedRose,
            modifier = Modifier.testTag("sales_revenue"),
        )
        // The best-seller line appears only when the analytics return a non-null top item title.
        sales.topItemTitle?.let { Text("الأكثر مبيعاً: $it (${sales.topItemCount})", color = SurvivorGreen, modifier = Modifier.testTag("sales_top_item")) }
    }
}

/**
 * Manages events, promo codes and polls, each in its own card with a create form above a list
 * whose rows edit, toggle or delete. The form state lives here, so switching sub-tabs resets it.
 */
@Composable
private fun AdminEventsPromosContent(hubVm: ExtendedHubViewModel, busy: Boolean) {
    val events by hubVm.events.collectAsState()
    val promos by hubVm.promoCodes.collectAsState()
    val polls by hubVm.polls.collectAsState()
    // The delete, create and toggle callbacks are remembered per hubVm, so list rows and buttons
    // get the same callback objects on every recomposition.
    val deleteEvent = remember(hubVm) { DeleteCommunityEventRef(hubVm) }
    val createPromo = remember(hubVm) { CreatePromoCodeRef(hubVm) }
    val togglePromo = remember(hubVm) { TogglePromoCodeRef(hubVm) }
    val deletePromo = remember(hubVm) { DeletePromoCodeRef(hubVm) }
    val createPoll = remember(hubVm) { CreatePollRef(hubVm) }
    val togglePoll = remember(hubVm) { TogglePollOpenRef(hubVm) }
    val deletePoll = remember(hubVm) { DeletePollRef(hubVm) }

    // Events: one form creates, or edits the event picked from the list.
    var editingId by remember { mutableStateOf<String?>(null) }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var reward by remember { mutableStateOf("") }
    // The defaults are computed once, at first composition: the start is now and the end is
    // 86_400_000 ms later, that is 24 × 60 × 60 × 1000, one day.
    var starts by remember { mutableStateOf(formatEventTime(System.currentTimeMillis())) }
    var ends by remember { mutableStateOf(formatEventTime(System.currentTimeMillis() + 86_400_000L)) }
    var active by remember { mutableStateOf(true) }
    // Resetting clears the id, the texts and the active flag but leaves the start and end text as
    // typed. It serves both as saveEvent's completion callback and as the cancel action.
    val resetEvent = {
        editingId = null
        title = ""
        description = ""
        reward = ""
        active = true
    }
    TacticalSectionCard(SurvivorGreen) {
        AdminTitle(if (editingId == null) "فعالية جديدة" else "تعديل الفعالية")
        AdminField(title, { title = it.take(100) }, "العنوان", "event_title")
        AdminField(description, { description = it.take(400) }, "الوصف", "event_description")
        AdminField(reward, { reward = it.take(120) }, "الجائزة", "event_reward")
        AdminField(starts, { starts = it }, "البداية (yyyy-MM-dd HH:mm)", "event_starts")
        AdminField(ends, { ends = it }, "النهاية (yyyy-MM-dd HH:mm)", "event_ends")
        AdminSwitch("مفعّلة", active, "event_active") { active = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AdminButton(if (editingId == null) "جدولة" else "حفظ", "event_save", !busy) {
                // The times are parsed only when the button is clicked, so half-typed text in the
                // fields is never parsed.
                hubVm.saveEvent(editingId, title, description, reward, parseEventTime(starts), parseEventTime(ends), active, resetEvent)
            }
            if (editingId != null) TextButton(onClick = resetEvent, modifier = Modifier.testTag("event_cancel_edit")) { Text("إلغاء") }
        }
        events.forEach { event ->
            AdminRow(
                "${event.title} • ${event.reward}",
                "${formatShortDate(event.startsAtMillis)} → ${formatShortDate(event.endsAtMillis)}" + if (event.active) "" else " • موقوفة",
            ) {
                // Editing copies the event into the form fields. The times are re-formatted to
                // minute precision, so saving again drops any seconds the stored times had.
                TextButton(onClick = {
                    editingId = event.id
                    title = event.title
                    description = event.description
                    reward = event.reward
                    starts = formatEventTime(event.startsAtMillis)
                    ends = formatEventTime(event.endsAtMillis)
                    active = event.active
                }, modifier = Modifier.testTag("event_edit_${event.id}")) { Text("تعديل") }
                // The delete callback gets the whole event object, not only its id.
                AdminDelete("event_delete_${event.id}", !busy) { deleteEvent(event) }
            }
        }
    }

    var code by remember { mutableStateOf("") }
    var promoReward by remember { mutableStateOf("") }
    // The XP field starts at "100" and the max uses field at "50".
    var xp by remember { mutableStateOf("100") }
    var maxUses by remember { mutableStateOf("50") }
    TacticalSectionCard(WarningAmber) {
        AdminTitle("أكواد الهدايا")
        AdminField(code, { code = it.take(32) }, "الكود", "promo_code")
        AdminField(promoReward, { promoReward = it.take(120) }, "الجائزة", "promo_reward")
        // Only digits are kept, up to 4 of them, so the XP value is at most 9999 and toIntOrNull
        // can only fail on an empty field.
        AdminField(xp, { xp = it.filter(Char::isDigit).take(4) }, "XP", "promo_xp", KeyboardType.Number)
        // Up to 6 digits are kept here, so max uses is at most 999999.
        AdminField(maxUses, { maxUses = it.filter(Char::isDigit).take(6) }, "أقصى عدد استخدامات", "promo_max_uses", KeyboardType.Number)
        AdminButton("إنشاء الكود", "promo_create", !busy) {
            // An empty numeric field is sent as 0. The completion lambda clears only the code and
            // the reward; XP and max uses keep their values for the next code.
            createPromo(code, promoReward, xp.toIntOrNull() ?: 0, maxUses.toIntOrNull() ?: 0) {
                code = ""
                promoReward = ""
            }
        }
        promos.forEach { promo ->
            AdminRow("${promo.code} • ${promo.rewardLabel} (+${promo.xpBonus} XP)", "${promo.usedCount}/${promo.maxUses}") {
                // The switch shows promo.active from the flow, so its position changes only when
                // the promo list is updated.
                Switch(checked = promo.active, onCheckedChange = { togglePromo(promo) }, enabled = !busy, modifier = Modifier.testTag("promo_toggle_${promo.id}"))
                AdminDelete("promo_delete_${promo.id}", !busy) { deletePromo(promo) }
            }
        }
    }

    var question by remember { mutableStateOf("") }
    // Four MutableState holders are created once, and each field writes into its holder directly,
    // so there are always exactly four option inputs.
    val options = remember { List(4) { mutableStateOf("") } }
    TacticalSectionCard(BloodRed) {
        AdminTitle("التصويتات")
        AdminField(question, { question = it.take(180) }, "السؤال", "poll_question")
        options.forEachIndexed { i, option ->
            AdminField(option.value, { option.value = it.take(80) }, "الخيار ${i + 1}", "poll_option_$i")
        }
        AdminButton("نشر التصويت", "poll_create", !busy) {
            // All four option values are passed, blank ones included.
            createPoll(question, options.map { it.value }) {
                question = ""
                options.forEach { it.value = "" }
            }
        }
        polls.forEach { poll ->
            AdminRow(poll.question, poll.options.joinToString(" • ") + if (poll.open) "" else " • مغلق") {
                Switch(checked = poll.open, onCheckedChange = { togglePoll(poll) }, enabled = !busy, modifier = Modifier.testTag("poll_toggle_${poll.id}"))
                AdminDelete("poll_delete_${poll.id}", !busy) { deletePoll(poll) }
            }
        }
    }
}

/**
 * Shows the moderation views: reports with a per-report note and status chips, a form that issues
 * warnings above the list of warnings, and a read-only audit log.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AdminReportsAuditContent(hubVm: ExtendedHubViewModel, busy: Boolean) {
    val reports by hubVm.reports.collectAsState()
    val warnings by hubVm.warnings.collectAsState()
    val auditLogs by hubVm.auditLogs.collectAsState()
    val updateReport = remember(hubVm) { UpdateReportStatusRef(hubVm) }
    val deleteReport = remember(hubVm) { DeleteReportRef(hubVm) }
    val issueWarning = remember(hubVm) { IssueWarningRef(hubVm) }
    val deleteWarning = remember(hubVm) { DeleteWarningRef(hubVm) }

    TacticalSectionCard(BloodRed) {
        AdminTitle("البلاغات (${reports.size})")
        reports.forEach { report ->
            var note by remember(report.id) { mutableStateOf(report.adminNote.orEmpty()) }
            // Both status and category are parsed from their raw strings through their fromRaw
            // functions.
            val status = ReportStatus.fromRaw(report.status)
            AdminRow(
                "${ReportCategory.fromRaw(report.category).labelAr} • ${report.targetName.orEmpty()} • ${report.reporterName}",
                report.description,
            ) {
                AdminDelete("report_delete_${report.id}", !busy) { deleteReport(report.id) }
            }
            AdminField(note, { note = it.take(240) }, "ملاحظة الإدارة", "report_note_${report.id}")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // There is one chip per ReportStatus entry, and the chip for the report's current
                // status is shown selected.
                ReportStatus.entries.forEach { s ->
                    FilterChip(
                        selected = status == s,
                        onClick = { updateReport(report.id, s, note.trim().ifBlank { null }) },
                        enabled = !busy,
                        label = { Text(s.labelAr, style = MaterialTheme.typography.labelSmall) },
                        modifier = Modifier.testTag("report_status_${report.id}_${s.raw}"),
                    )
                }
            }
        }
    }

    var target by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // A new warning starts at WARN severity.
    var severity by remember { mutableStateOf(WarningSeverity.WARN) }
    TacticalSectionCard(WarningAmber) {
        AdminTitle("التحذيرات")
        AdminField(target, { target = it.take(40) }, "اسم اللاعب", "warning_target")
        AdminField(reason, { reason = it.take(200) }, "السبب", "warning_reason")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            WarningSeverity.entries.forEach { s ->
                FilterChip(selected = severity == s, onClick = { severity = s }, label = { Text(s.labelAr) })
            }
        }
        AdminButton("إرسال التحذير", "warning_issue", !busy) {
            // On success only the target and the reason are cleared; the severity chosen stays
            // selected.
            issueWarning(target, reason, severity) {
                target = ""
                reason = ""
            }
        }
        warnings.forEach { w ->
            AdminRow("${w.targetName} • ${w.reason}", w.issuedByName) {
                AdminDelete("warning_delete_${w.id}", !busy) { deleteWarning(w.id) }
            }
        }
    }

    TacticalSectionCard(MutedRose) {
        AdminTitle("سجل الإدارة")
        auditLogs.forEach { log ->
            AdminRow(
                "${log.action} • ${log.target}",
                "${log.adminName} • ${log.details}" + (log.createdAt?.let { " • " + formatShortDate(it.toDate().time) } ?: ""),
                Modifier.testTag("audit_${log.id}"),
            ) {}
        }
    }
}

/**
 * Formatting and parsing share this pattern, so any text produced by formatEventTime parses back
 * to the same minute.
 */
private val EVENT_TIME_FORMAT = "yyyy-MM-dd HH:mm"

/**
 * A new formatter is built on each call and uses the device's default time zone, so the text shown
 * is in local time.
 */
private fun formatEventTime(millis: Long): String = SimpleDateFormat(EVENT_TIME_FORMAT, Locale.US).format(Date(millis))

/** 0 when the text is no date, which the repository refuses as a start or end. */
private fun parseEventTime(text: String): Long =
    runCatching { SimpleDateFormat(EVENT_TIME_FORMAT, Locale.US).parse(text.trim())?.time }.getOrNull() ?: 0L

@Composable
internal fun AdminTitle(text: String) {
    Text(text, color = BoneWhite, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleSmall)
}

@Composable
internal fun AdminField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Only numeric fields are single-line; text fields may grow to several lines as the text
    // wraps.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = keyboardType == KeyboardType.Number,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

@Composable
internal fun AdminSwitch(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    // SpaceBetween puts the label at the start and the switch at the end of the full-width row.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = BoneWhite, style = MaterialTheme.typography.bodySmall)
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}

@Composable
internal fun AdminButton(text: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.testTag(tag)) { Text(text, fontWeight = FontWeight.Bold) }
}

@Composable
internal fun AdminDelete(tag: String, enabled: Boolean, onClick: () -> Unit) {
    // The icon is 18 dp and tinted with the theme's error colour. Its content description comes
    // from the launcher strings for accessibility.
    IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.testTag(tag)) {
        Icon(painterResource(R.drawable.ic_delete), contentDescription = LocalLauncherStrings.current.delete, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
    }
}

/** A list row: a bold line, a muted line, and the row's actions at the end. */
@Composable
internal fun AdminRow(title: String, detail: String, modifier: Modifier = Modifier, actions: @Composable () -> Unit) {
    // Giving the text column weight(1f) takes up the free width and pushes the actions to the end
    // of the row.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = BoneWhite, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            // A blank detail produces no second line, so the row shows only its title.
            if (detail.isNotBlank()) Text(detail, color = MutedRose, style = MaterialTheme.typography.labelSmall)
        }
        actions()
    }
}

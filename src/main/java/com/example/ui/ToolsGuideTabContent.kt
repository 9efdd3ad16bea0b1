/*
 * Builds the tools and guide tab as one height-capped scrolling list. Its sections are a quick
 * server card with online and offline play buttons, graphics and effect settings, a language
 * picker, an optional player report form with the player's recent reports, and a collapsible
 * offline guide. Settings chips and switches write straight to LauncherPrefsStore but read their
 * state from the prefs argument, so they change only after the caller passes in new prefs. Report
 * text, the chosen category and the open guide topic are local remembered state. Play, sign-in and
 * report submission go back to the caller through the callback parameters.
 */
package com.example.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.LauncherPrefsStore
import com.example.model.GraphicsPreset
import com.example.model.LauncherConfig
import com.example.model.LauncherLanguage
import com.example.model.LocalLauncherPrefs
import com.example.model.PlayerReport
import com.example.model.ReportCategory
import com.example.model.ReportStatus
import com.example.network.ServerStatusState
import com.example.ui.theme.BloodRed
import com.example.ui.theme.BloodRedBright
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.MutedRose
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber

/**
 * Fixed guide entries, shown in this order by the guide list below. Each id is both the value
 * compared with expandedGuideId and the test tag suffix, so ids must stay unique: two topics with
 * the same id would open and close together. The topic open at start is chosen by the id
 * "controls", so renaming that id also needs a change where expandedGuideId gets its first value.
 */
private val OFFLINE_GUIDE_TOPICS = listOf(
    GuideTopic(
        id = "controls",
        title = "🎮 التحكم والأساسيات",
        body = "• استخدم عصا التحكم للتحرك وتفادي موجات الزومبي.\n" +
            "• اجمع الذخيرة والإسعافات الأولية بعد كل موجة.\n" +
            "• ابنِ قاعدتك وطوّر الجدران قبل حلول موجة القمر الدموي.",
    ),
    GuideTopic(
        id = "zombies",
        title = "🧟 أنواع الزومبي",
        body = "• Walker: بطيء لكنه خطير في المجموعات.\n" +
            "• Runner: سريع جداً — استخدم أسلحة سريعة الطلق.\n" +
            "• Armored Tyrant (Boss): درع ثقيل ويُسقط مكافآت نادرة.",
    ),
    GuideTopic(
        id = "d17",
        title = "💳 طريقة الشحن عبر D17",
        body = "1. اختر الحزمة من تبويب متجر D17 وانسخ رقم المستلم.\n" +
            "2. قم بالتحويل من تطبيق D17 واحتفظ برقم المرجع.\n" +
            "3. اضغط شراء، أدخل اسم الناجي ورقم المرجع وآخر أرقام هاتفك.\n" +
            "4. ستتلقى إشعاراً فور موافقة الإدارة.",
    ),
    GuideTopic(
        id = "fps",
        title = "⚡ نصائح لأداء 0 لاغ",
        body = "• اختر وضع Zero-Lag (30 FPS) للأجهزة المتوسطة أو عند انخفاض البطارية.\n" +
            "• يمكنك إيقاف مؤثرات الدم أو دوران الزومبي ثلاثي الأبعاد من الأعلى.\n" +
            "• في حال ضعف الإنترنت، استخدم وضع اللعب أوفلاين المدمج بالكامل.",
    ),
)

/**
 * The opt-in is needed because FlowRow is used in the graphics and report sections. isBusy only
 * disables the report button; the play buttons and settings stay active. onSubmitReport receives
 * the category, the trimmed target or null, the description and an onSuccess callback that clears
 * the form; the caller decides when, or whether, to call it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ToolsGuideTabContent(
    config: LauncherConfig,
    prefs: LocalLauncherPrefs,
    serverStatus: ServerStatusState,
    isAuthenticated: Boolean,
    isBusy: Boolean,
    myReports: List<PlayerReport>,
    onPlayOnline: () -> Unit,
    onPlayOffline: () -> Unit,
    onRequireSignIn: () -> Unit,
    onSubmitReport: (
        category: ReportCategory,
        targetName: String?,
        description: String,
        onSuccess: () -> Unit,
    ) -> Unit,
) {
    // The LauncherPrefsStore setters in the click handlers below need this context.
    val context = LocalContext.current
    // Section titles and button labels come from strings, but several labels and hints below are
    // fixed Arabic literals that do not change with the selected language.
    val strings = LocalLauncherStrings.current

    // Report form state lives here, above the LazyColumn, and not inside the report item. Lazy
    // items that scroll out of view are disposed, and state remembered inside them would reset.
    // After a successful submit only the target and description are cleared, so the chosen
    // category carries over to the next report.
    var reportCategory by remember { mutableStateOf(ReportCategory.CHEATER) }
    var reportTarget by remember { mutableStateOf("") }
    var reportDesc by remember { mutableStateOf("") }
    // Id of the one open guide topic, or null when all are collapsed. It starts on "controls", so
    // the first topic is expanded on entry. Holding a single id and not a set is what keeps at
    // most one topic open.
    var expandedGuideId by remember { mutableStateOf<String?>("controls") }

    // The 430 dp cap bounds the list's height, so it scrolls inside that area and does not grow
    // with its contents. Each item has a stable key so the list keeps item identity when
    // config.reportsEnabled adds or removes the report item.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 430.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // ─── Quick server ────────────────────────────────────────────────
        item(key = "server_picker") {
            TacticalSectionCard(SurvivorGreen) {
                Text(
                    text = strings.quickServerTitle,
                    color = BoneWhite,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleSmall,
                )
                // A null latency shows as "--" and a null player count as 0. For example, online
                // with latencyMs = null and playersOnline = 12 reads "-- ms • 12". When offline,
                // neither number is shown and the text points to offline play.
                val statusLabel = if (serverStatus.isOnline) {
                    "السيرفر الرسمي: متصل • ${serverStatus.latencyMs ?: "--"} ms • ${serverStatus.playersOnline ?: 0} متصل"
                } else {
                    "السيرفر الرسمي: غير متصل حالياً — يمكنك اللعب أوفلاين"
                }
                // The colour follows the same isOnline flag as the label, green when online and
                // amber when offline.
                Text(
                    text = statusLabel,
                    color = if (serverStatus.isOnline) SurvivorGreen else WarningAmber,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Both buttons have weight 1f, so each takes half of the row width left after the
                // 8 dp gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // This button calls onPlayOnline whatever serverStatus says; the screen does
                    // not disable it when the server is offline.
                    Button(
                        onClick = onPlayOnline,
                        modifier = Modifier
                            .weight(1f)
                            .minimumInteractiveComponentSize()
                            .testTag("quick_server_online_btn"),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = SurvivorGreen,
                            contentColor = Color(0xFF04140B),
                        ),
                    ) {
                        Text(strings.playOnlineBtn, fontWeight = FontWeight.Black)
                    }
                    OutlinedButton(
                        onClick = onPlayOffline,
                        modifier = Modifier
                            .weight(1f)
                            .minimumInteractiveComponentSize()
                            .testTag("quick_server_offline_btn"),
                    ) {
                        Text(strings.playOfflineBtn, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // ─── Graphics & effects preferences ──────────────────────────────
        item(key = "gfx_prefs") {
            TacticalSectionCard(WarningAmber) {
                Text(
                    text = strings.gfxTitle,
                    color = BoneWhite,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleSmall,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // One chip per GraphicsPreset entry, in declaration order. Selection is
                    // compared with prefs.graphicsPreset, so exactly one chip is marked. A tap
                    // only writes through LauncherPrefsStore, and the highlight moves once updated
                    // prefs come back in.
                    GraphicsPreset.entries.forEach { preset ->
                        val isSelected = prefs.graphicsPreset == preset
                        FilterChip(
                            selected = isSelected,
                            onClick = { LauncherPrefsStore.setGraphicsPreset(context, preset) },
                            label = { Text(text = preset.labelAr, style = MaterialTheme.typography.labelSmall) },
                            modifier = Modifier.testTag("gfx_preset_${preset.key}"),
                        )
                    }
                }
                // Describes the preset stored in prefs, so it matches the highlighted chip and not
                // a tap that has not yet reached prefs.
                Text(
                    text = prefs.graphicsPreset.summaryAr,
                    color = MutedRose,
                    style = MaterialTheme.typography.labelSmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(strings.bloodEffectsToggle, color = BoneWhite, style = MaterialTheme.typography.bodySmall)
                    // A controlled switch: checked comes from prefs and a toggle only writes to
                    // the store, so it shows the prefs value until new prefs arrive.
                    Switch(
                        checked = prefs.bloodEffectsEnabled,
                        onCheckedChange = { LauncherPrefsStore.setBloodEffectsEnabled(context, it) },
                        modifier = Modifier.testTag("toggle_blood_effects"),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(strings.zombie3dToggle, color = BoneWhite, style = MaterialTheme.typography.bodySmall)
                    // Same pattern as the blood effects switch: the state is read from prefs and
                    // written through LauncherPrefsStore.
                    Switch(
                        checked = prefs.zombie3dSpinEnabled,
                        onCheckedChange = { LauncherPrefsStore.setZombie3dSpinEnabled(context, it) },
                        modifier = Modifier.testTag("toggle_zombie_3d"),
                    )
                }
            }
        }

        // ─── Language selector ───────────────────────────────────────────
        item(key = "lang_prefs") {
            TacticalSectionCard(BloodRed) {
                Text(
                    text = strings.languageTitle,
                    color = BoneWhite,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleSmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each language chip gets weight 1f, so the row splits evenly. Unlike the
                    // FlowRow sections this Row does not wrap, so every added language makes each
                    // chip narrower.
                    LauncherLanguage.entries.forEach { lang ->
                        FilterChip(
                            selected = prefs.language == lang,
                            onClick = { LauncherPrefsStore.setLanguage(context, lang) },
                            label = { Text(text = lang.label, style = MaterialTheme.typography.labelSmall) },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("lang_chip_${lang.code}"),
                        )
                    }
                }
            }
        }

        // ─── Report a player ─────────────────────────────────────────────
        if (config.reportsEnabled) {
            // This item exists only when config.reportsEnabled; the form state declared above is
            // kept even while it is hidden.
            item(key = "report_form") {
                TacticalSectionCard(BloodRed) {
                    Text(
                        text = strings.reportTitle,
                        color = BoneWhite,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Category chips change only local state. Nothing is sent until the submit
                        // button is pressed.
                        ReportCategory.entries.forEach { category ->
                            FilterChip(
                                selected = reportCategory == category,
                                onClick = { reportCategory = category },
                                label = {
                                    Text(text = category.labelAr, style = MaterialTheme.typography.labelSmall)
                                },
                            )
                        }
                    }
                    // take(40) caps the target name: pasting a 50-character name keeps the first
                    // 40, and typing past 40 has no effect.
                    OutlinedTextField(
                        value = reportTarget,
                        onValueChange = { reportTarget = it.take(40) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("report_target_input"),
                        singleLine = true,
                        label = { Text("اسم اللاعب المخالف (اختياري)") },
                    )
                    // take(600) caps the description length. minLines and maxLines only size the
                    // field and do not limit the text.
                    OutlinedTextField(
                        value = reportDesc,
                        onValueChange = { reportDesc = it.take(600) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("report_desc_input"),
                        maxLines = 4,
                        minLines = 2,
                        label = { Text("وصف المخالفة (للتحقيق)") },
                    )
                    // Signed-out users can press the button whatever the description, because it
                    // only leads to sign-in. Signed-in users need at least 5 characters after
                    // trimming. For example, "  abc  " trims to 3 and keeps it disabled, while
                    // "wallhack" enables it. isBusy disables it in both cases.
                    val canSubmit =
                        !isBusy && (!isAuthenticated || reportDesc.trim().length >= 5)
                    // The same button either asks for sign-in or submits, depending on
                    // isAuthenticated when it is clicked.
                    Button(
                        onClick = {
                            if (!isAuthenticated) {
                                // No report data is sent on this path, and the typed text stays in
                                // the fields for after sign-in.
                                onRequireSignIn()
                            } else {
                                // The target is trimmed and a blank one becomes null, so "  " is
                                // sent as null and " x " as "x". The description is passed as
                                // typed, without trimming.
                                onSubmitReport(
                                    reportCategory,
                                    reportTarget.trim().ifBlank { null },
                                    reportDesc,
                                ) {
                                    // The onSuccess lambda clears only the two text fields. It
                                    // runs only if the caller invokes it, so a failed submit
                                    // leaves the text in place for a retry.
                                    reportTarget = ""
                                    reportDesc = ""
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .minimumInteractiveComponentSize()
                            .testTag("submit_report_btn"),
                        enabled = canSubmit,
                        colors = ButtonDefaults.buttonColors(containerColor = BloodRed),
                    ) {
                        // The label switches with isAuthenticated, so signed-out users see the
                        // sign-in prompt and not the submit text.
                        Text(
                            text = if (isAuthenticated) strings.reportSubmit else strings.reportSignInPrompt,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The header counts every report in myReports, but only the first five are
                    // drawn below. With 8 reports it reads 8 and shows five cards.
                    if (myReports.isNotEmpty()) {
                        Text(
                            text = "بلاغاتك السابقة (${myReports.size}):",
                            color = MutedRose,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // take(5) keeps the first five in the order the caller gives. No sorting
                        // is done here.
                        myReports.take(5).forEach { report ->
                            val reportStatus = ReportStatus.fromRaw(report.status)
                            // The when has no else branch, so adding a ReportStatus value means
                            // adding its colour here or the code will not compile.
                            val statusTint = when (reportStatus) {
                                ReportStatus.OPEN -> WarningAmber
                                ReportStatus.INVESTIGATING -> Color(0xFF38BDF8)
                                ReportStatus.RESOLVED -> SurvivorGreen
                                ReportStatus.DISMISSED -> MutedRose
                            }
                            // The card border uses the status colour at 35% alpha, so each card's
                            // outline hints at its status.
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                                color = Color(0xFF100405),
                                border = BorderStroke(1.dp, statusTint.copy(alpha = 0.35f)),
                            ) {
                                Column(
                                    modifier = Modifier.padding(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.Top,
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                    ) {
                                        // The category label comes from ReportCategory.fromRaw on
                                        // the stored raw value. The target name is appended after
                                        // a bullet only when it is non-blank.
                                        Text(
                                            text = "${ReportCategory.fromRaw(report.category).labelAr}" +
                                                if (!report.targetName.isNullOrBlank()) " • ${report.targetName}" else "",
                                            color = BoneWhite,
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                        Text(
                                            text = reportStatus.labelAr,
                                            color = statusTint,
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme
                                                .typography.labelSmall.copy(fontSize = 10.sp),
                                        )
                                    }
                                    Text(
                                        text = report.description,
                                        color = MutedRose,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    // The admin reply line appears only when adminNote is non-null
                                    // and non-blank.
                                    if (!report.adminNote.isNullOrBlank()) {
                                        Text(
                                            text = "رد الإدارة: ${report.adminNote}",
                                            color = SurvivorGreen,
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // ─── Offline wiki / FAQ ──────────────────────────────────────────
        item(key = "wiki_header") {
            Text(
                text = strings.wikiTitle,
                color = BloodRedBright,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The whole guide is one lazy item, so all topics are composed together and expanding one
        // never triggers lazy loading.
        item(key = "wiki_list") {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each topic reads isOpen from the shared expandedGuideId, so opening one topic
                // closes whichever was open before.
                OFFLINE_GUIDE_TOPICS.forEach { topic ->
                    val isOpen = expandedGuideId == topic.id
                    // The border is stronger for the open topic (alpha 0.55 against 0.22), marking
                    // it even before its body appears.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Clicking the open topic sets null and collapses everything.
                                // Clicking any other topic replaces the id. For example, with
                                // "controls" open, a click on "fps" opens fps and closes controls.
                                expandedGuideId = if (isOpen) null else topic.id
                            }
                            .testTag("guide_topic_${topic.id}"),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF140507),
                        border = BorderStroke(
                            1.dp,
                            BloodRed.copy(alpha = if (isOpen) 0.55f else 0.22f),
                        ),
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Text(
                                    text = topic.title,
                                    color = BoneWhite,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                // The arrow follows isOpen: ▲ when expanded and ▼ when collapsed.
                                Text(
                                    text = if (isOpen) "▲" else "▼",
                                    color = BloodRedBright,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            // The body is composed only for the open topic; closed topics show
                            // just the title row.
                            if (isOpen) {
                                Text(
                                    text = topic.body,
                                    color = MutedRose,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

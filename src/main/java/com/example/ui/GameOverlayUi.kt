/*
 * Draws the launcher's overlay from three read-only inputs: the launcher UI state, the server
 * status and the firewall state. It holds no state of its own beyond scroll positions. Each switch
 * shows a value read from those inputs, and each tap goes out through a callback, so the overlay
 * changes only when the caller passes new state back. Small private helpers give the sheets,
 * notices, full-screen panels, rows and icon buttons a shared look. Nearly every control carries a
 * test tag so UI tests can find it.
 */
package com.example.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.R
import com.example.model.GraphicsPreset
import com.example.model.LauncherRelease
import com.example.network.ServerStatusState
import com.example.security.FirewallState
import com.example.ui.theme.BloodRed
import com.example.ui.theme.BloodRedBright
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.ColorTokens
import com.example.ui.theme.CrimsonSurface
import com.example.ui.theme.CrimsonSurfaceElevated
import com.example.ui.theme.MutedRose
import com.example.ui.theme.ObsidianVoid
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber

/**
 * The launcher overlay drawn over the game WebView. Every layer is composed only while its state
 * asks for it, in this order from bottom to top: the loading, error or offline screen, the status
 * chip and menu button, the reconnect notice and in-app banner, the control and firewall sheets,
 * then the ban overlay. The update, exit and JS dialogs are windows of their own and sit above
 * all of them.
 *
 * Role gates: the keygen and security entries need staffRole.canUseKeygenAndFirewall, and the
 * admin hub entry needs staffRole.canAccessAdminPanel; the view model checks the same roles again
 * when the callbacks reach it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GameOverlayUi(
    uiState: LauncherUiState,
    serverStatus: ServerStatusState,
    firewallState: FirewallState,
    onOpenControlPanel: () -> Unit,
    onCloseControlPanel: () -> Unit,
    onOpenFirewall: () -> Unit,
    onCloseFirewall: () -> Unit,
    onOpenHub: (HubTab) -> Unit,
    onRefreshStatus: () -> Unit,
    onPlayOnline: () -> Unit,
    onToggleFirewall: () -> Unit,
    onToggleAntiDdos: () -> Unit,
    onClearFirewallLogs: () -> Unit,
    onToggleImmersiveMode: () -> Unit,
    onPlayOffline: () -> Unit,
    onToggleKeepScreenOn: () -> Unit,
    onClearCache: () -> Unit,
    onLogout: () -> Unit,
    onRateApp: () -> Unit,
    onToggleNotifications: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onOpenUpdateDialog: () -> Unit,
    onDismissUpdateDialog: () -> Unit,
    onOpenReleaseUrl: (String) -> Unit,
    onUpdateDownloadStarted: () -> Unit,
    onConfirmJsDialog: () -> Unit,
    onCancelJsDialog: () -> Unit,
    onDismissExitDialog: () -> Unit,
    onExitApp: () -> Unit,
    onGraphicsPresetChange: (GraphicsPreset) -> Unit,
    onDismissError: () -> Unit,
    onRetryConnection: () -> Unit,
    onReload: () -> Unit,
    onReturnToLogin: () -> Unit,
    onOpenAdminKeygen: () -> Unit,
    onToggleStrictDomainLock: () -> Unit,
    onApplyLiveUpdate: () -> Unit,
    onInAppBannerClick: () -> Unit,
    onDismissInAppBanner: () -> Unit,
    onSwitchAccount: () -> Unit,
    onDismissReconnectNotice: () -> Unit,
) {
    // Some labels (play online, the admin tab, the graphics title, sign out) come from this
    // composition local rather than from Android string resources.
    val strings = LocalLauncherStrings.current
    // Read once here; its two flags decide which admin entries the control sheet composes.
    val role = uiState.staffRole
    // A Box draws its children in order, so each later layer in this block sits above the earlier
    // ones. OverlaySheet also needs this Box as its scope for matchParentSize.
    Box(modifier = Modifier.fillMaxSize()) {
        // ─── Full-screen states ──────────────────────────────────────────
        // Offline wins over an error, since a failed load while offline is explained by the
        // connection; in game the page keeps running offline, so no offline screen then.
        when {
            // when shows at most one of these screens, and the first true branch wins. For
            // example, if the device is offline and in game with an error set, the error screen is
            // shown.
            uiState.isOffline && !uiState.isInGame -> FullScreenMessage(
                R.drawable.ic_wifi_off, WarningAmber, stringResource(R.string.offline_title),
                stringResource(R.string.offline_message),
            ) {
                // Offered only on the offline screen, next to retry, so the player can carry on
                // without a connection.
                Button(
                    onClick = onPlayOffline,
                    modifier = Modifier.testTag("offline_play"),
                    colors = ButtonDefaults.buttonColors(containerColor = SurvivorGreen, contentColor = ObsidianVoid),
                ) {
                    Text(stringResource(R.string.play_offline), fontWeight = FontWeight.Bold)
                }
                OutlinedButton(onClick = onRetryConnection, modifier = Modifier.testTag("offline_retry")) {
                    Text(stringResource(R.string.retry))
                }
            }
            // The fixed message is shown first, with errorDescription beneath it in small text.
            // The close icon at the start corner calls onDismissError.
            uiState.errorDescription != null -> FullScreenMessage(
                R.drawable.ic_sync_problem, BloodRed, stringResource(R.string.error_title),
                stringResource(R.string.error_message), detail = uiState.errorDescription,
                onClose = onDismissError, closeTag = "error_close",
            ) {
                Button(
                    onClick = onRetryConnection,
                    modifier = Modifier.testTag("error_retry"),
                    colors = ButtonDefaults.buttonColors(containerColor = BloodRed),
                ) {
                    Text(stringResource(R.string.retry), fontWeight = FontWeight.Bold)
                }
                // Only in game does the error screen offer a way back to the login page; outside
                // the game it shows retry alone.
                if (uiState.isInGame) {
                    OutlinedButton(onClick = onReturnToLogin, modifier = Modifier.testTag("error_back_to_launcher")) {
                        Text(stringResource(R.string.back_to_launcher))
                    }
                }
            }
            // Covers the screen only until the first paint. A later reload with hasInitialPaint
            // already true keeps the page visible and shows no loading screen, even while
            // isLoading is true.
            uiState.isLoading && !uiState.hasInitialPaint -> LoadingScreen(uiState.isInGame, uiState.loadProgress)
        }

        // ─── Top bar: status chip, update icon, menu; then the notices ───
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Items are packed at the end edge with 4dp gaps. In a right-to-left layout, the end
            // edge is the left side.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
            ) {
                // Always shown, whatever full-screen state is up, so the status can still be
                // refreshed from the offline or error screen.
                ServerStatusChip(serverStatus, onRefreshStatus)
                // The same availableRelease also gates the update dialog, so the icon and the
                // dialog appear and disappear together with the release.
                if (uiState.availableRelease != null) {
                    OverlayIconButton(
                        R.drawable.ic_system_update, stringResource(R.string.cd_launcher_update),
                        "overlay_update", onOpenUpdateDialog, tint = SurvivorGreen,
                    )
                }
                OverlayIconButton(R.drawable.ic_menu, stringResource(R.string.cd_tactical_menu), "overlay_menu", onOpenControlPanel)
            }
            // A null notice composes nothing. A non-null one is shown until the caller clears it
            // through onDismissReconnectNotice.
            uiState.reconnectNotice?.let { notice ->
                val kick = uiState.isKickNotice
                // isKickNotice picks both the colour and the prefix, so a kick reads in red with
                // its own prefix and a reconnect in amber.
                val accent = if (kick) BloodRed else WarningAmber
                // The content lambda runs in RowScope, which is why the text below can take
                // weight(1f) and push the close icon to the end.
                NoticeSurface(accent, R.drawable.ic_sync_problem, "reconnect_dismiss", onDismissReconnectNotice) {
                    val prefix = stringResource(if (kick) R.string.kick_banner_prefix else R.string.reconnect_banner_prefix)
                    Text(
                        text = "$prefix $notice",
                        modifier = Modifier.weight(1f),
                        color = BoneWhite,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The whole surface and the open button both call onInAppBannerClick; only the close
            // icon dismisses. The passed modifier is added after fillMaxWidth, so the click and
            // tag cover the full width.
            uiState.inAppAlertBanner?.let { banner ->
                NoticeSurface(
                    BloodRedBright, R.drawable.ic_notifications, "banner_dismiss", onDismissInAppBanner,
                    Modifier.clickable(onClick = onInAppBannerClick).testTag("in_app_banner"),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(banner.title, color = BoneWhite, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                        // A blank body is left out entirely, so the banner shrinks to its title
                        // line. A long body is cut to two lines with an ellipsis.
                        if (banner.body.isNotBlank()) {
                            Text(
                                text = banner.body,
                                color = MutedRose,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    TextButton(onClick = onInAppBannerClick, modifier = Modifier.testTag("banner_open")) {
                        Text(stringResource(R.string.notif_banner_open))
                    }
                }
            }
        }

        // ─── Tactical control sheet ──────────────────────────────────────
        if (uiState.showControlSheet) {
            // Composed only while showControlSheet is true; the scrim and the close icon both call
            // onCloseControlPanel.
            OverlaySheet(stringResource(R.string.tactical_menu_title), "control_close", onCloseControlPanel) {
                // The username is always listed, and room and base only when they are not blank.
                // The parts are joined with a bullet, so a session with an empty room and base
                // "North" shows only the survivor and base parts.
                uiState.savedSession?.let { session ->
                    Text(
                        text = listOfNotNull(
                            "${stringResource(R.string.label_survivor)}: ${session.username}",
                            session.room.takeIf { it.isNotBlank() }?.let { "${stringResource(R.string.label_room)}: $it" },
                            session.baseName.takeIf { it.isNotBlank() }?.let { "${stringResource(R.string.label_base)}: $it" },
                        ).joinToString(" • "),
                        modifier = Modifier.padding(vertical = 6.dp),
                        color = MutedRose,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Rows without checked are plain clickable entries that call their callback once
                // per tap.
                ControlRow(R.drawable.ic_play_circle, strings.playOnlineBtn, "control_play_online", onPlayOnline)
                ControlRow(R.drawable.ic_play_circle, stringResource(R.string.action_play_offline), "control_play_offline", onPlayOffline)
                ControlRow(R.drawable.ic_refresh, stringResource(R.string.action_reload), "control_reload", onReload)
                ControlRow(R.drawable.ic_cleaning, stringResource(R.string.action_clear_cache), "control_clear_cache", onClearCache)
                // Passing checked turns the row into a switch. The tap only calls the toggle
                // callback, and the switch moves when isImmersiveMode changes in the next state.
                ControlRow(
                    R.drawable.ic_fullscreen, stringResource(R.string.action_immersive), "control_immersive",
                    onToggleImmersiveMode, checked = uiState.isImmersiveMode,
                )
                ControlRow(
                    R.drawable.ic_visibility, stringResource(R.string.action_keep_screen_on), "control_keep_screen_on",
                    onToggleKeepScreenOn, checked = uiState.keepScreenOn,
                )
                ControlRow(
                    R.drawable.ic_notifications, stringResource(R.string.action_notifications), "control_notifications",
                    onToggleNotifications, checked = uiState.notificationsEnabled,
                )
                // Only starts a check. The update icon and dialog appear later, if the check sets
                // availableRelease.
                ControlRow(
                    R.drawable.ic_system_update, stringResource(R.string.action_launcher_update),
                    "control_launcher_update", onCheckForUpdates,
                )
                // Opens the hub straight at the given tab; the shop entry below does the same with
                // its own tab.
                ControlRow(
                    R.drawable.ic_campaign, stringResource(R.string.action_open_updates),
                    "control_open_updates", onClick = { onOpenHub(HubTab.UPDATES) },
                )
                ControlRow(
                    R.drawable.ic_shopping_bag, stringResource(R.string.action_open_shop),
                    "control_open_shop", onClick = { onOpenHub(HubTab.SHOP) },
                )
                // Only staff whose role has canAccessAdminPanel see this entry.
                if (role.canAccessAdminPanel) {
                    ControlRow(
                        R.drawable.ic_admin_shield, strings.tabAdmin,
                        "control_open_admin_hub", onClick = { onOpenHub(HubTab.ADMIN) },
                    )
                }
                if (role.canUseKeygenAndFirewall) {
                    // The security entry sets off onOpenFirewall. This sheet only closes if the
                    // caller also clears showControlSheet.
                    ControlRow(R.drawable.ic_lock, stringResource(R.string.action_open_admin), "control_open_admin", onOpenAdminKeygen)
                    ControlRow(R.drawable.ic_shield, stringResource(R.string.action_open_security), "control_open_security", onOpenFirewall)
                }
                // LauncherUiState holds no current preset, so these chips only pick one; the Tools
                // tab shows which one is active.
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Decorative icon with no content description; the title next to it carries
                    // the meaning.
                    Icon(painterResource(R.drawable.ic_speed), null, Modifier.size(20.dp), tint = WarningAmber)
                    Text(strings.gfxTitle, style = MaterialTheme.typography.labelLarge)
                }
                // One chip for each GraphicsPreset entry, in declaration order, wrapping onto new
                // lines as needed. Each chip's test tag is built from the preset's key, and its
                // label is labelAr.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    GraphicsPreset.entries.forEach { preset ->
                        SuggestionChip(
                            onClick = { onGraphicsPresetChange(preset) },
                            label = { Text(preset.labelAr, style = MaterialTheme.typography.labelSmall) },
                            modifier = Modifier.testTag("control_gfx_${preset.key}"),
                        )
                    }
                }
                // Splits the play, tools and admin entries above from the rating and sign-out
                // entries below.
                HorizontalDivider(color = ColorTokens.SubtleBorder, modifier = Modifier.padding(vertical = 4.dp))
                ControlRow(R.drawable.ic_open_in_new, "★ Rate the app", "control_rate_app", onRateApp)
                // Returns to the login page through onReturnToLogin, the same callback the exit
                // dialog's lobby button uses.
                ControlRow(R.drawable.ic_logout, stringResource(R.string.action_return_login), "control_return_login", onReturnToLogin)
                // Tinted red to set it apart from the return-to-login row above, which uses the
                // same icon.
                ControlRow(R.drawable.ic_logout, strings.signOutCta, "control_logout", onLogout, tint = BloodRed)
            }
        }

        // ─── Firewall sheet ──────────────────────────────────────────────
        if (uiState.showFirewallSheet) {
            // Composed after the control sheet, so if both flags are true, this sheet and its
            // scrim sit on top of it.
            OverlaySheet(stringResource(R.string.firewall_title), "firewall_close", onCloseFirewall) {
                // The fifth positional argument is checked, so each of these three rows is a
                // switch showing the current firewall flag.
                ControlRow(
                    R.drawable.ic_shield, stringResource(R.string.firewall_toggle_label),
                    "firewall_toggle", onToggleFirewall, firewallState.firewallEnabled,
                )
                ControlRow(
                    R.drawable.ic_speed, stringResource(R.string.antiddos_toggle_label),
                    "antiddos_toggle", onToggleAntiDdos, firewallState.antiDdosEnabled,
                )
                ControlRow(
                    R.drawable.ic_lock, stringResource(R.string.strict_domain_label), "strict_domain_toggle",
                    onToggleStrictDomainLock, firewallState.strictDomainLock,
                )
                // The three boxes each take weight 1f, so they split the row's width equally
                // whatever their numbers.
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatBox(stringResource(R.string.stat_inspected), firewallState.inspectedRequests, SurvivorGreen)
                    StatBox(stringResource(R.string.stat_blocked), firewallState.blockedRequests, BloodRed)
                    StatBox(stringResource(R.string.stat_rate_limited), firewallState.rateLimitedCount, WarningAmber)
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.firewall_logs_title), Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                    TextButton(onClick = onClearFirewallLogs, modifier = Modifier.testTag("firewall_clear_logs")) {
                        Text(stringResource(R.string.action_clear_logs))
                    }
                }
                // With no events, this placeholder is shown and the loop below draws nothing.
                if (firewallState.recentEvents.isEmpty()) {
                    Text(stringResource(R.string.firewall_logs_empty), color = MutedRose, style = MaterialTheme.typography.labelSmall)
                }
                // Each event takes two lines. Timestamp and target share one ellipsized line, and
                // the reason follows in amber for rate limits and bright red otherwise.
                firewallState.recentEvents.forEach { event ->
                    Text(
                        text = "${event.timestamp}  ${event.target}",
                        modifier = Modifier.padding(top = 4.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = event.reason,
                        color = if (event.isRateLimit) WarningAmber else BloodRedBright,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        // ─── Ban overlay: covers everything below it ────────────────────
        uiState.activeBan?.let { ban ->
            FullScreenMessage(R.drawable.ic_lock, BloodRed, stringResource(R.string.banned_overlay_title), ban.reason) {
                // The ban overlay is the last child of the Box, so it covers the sheets and
                // notices. It passes no onClose, so it has no close icon, and switching account is
                // its only action.
                Button(
                    onClick = onSwitchAccount,
                    modifier = Modifier.testTag("ban_switch_account"),
                    colors = ButtonDefaults.buttonColors(containerColor = BloodRed),
                ) {
                    Text(stringResource(R.string.banned_switch_account), fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // ─── Dialogs ─────────────────────────────────────────────────────────
    val release = uiState.availableRelease
    // Both conditions are needed: if the release turns null while the flag is still set, the
    // dialog is simply not composed.
    if (uiState.showUpdateDialog && release != null) {
        // Download first reports that it has started, then opens the URL, so the start is recorded
        // before the app leaves for the link.
        UpdateDialog(
            release = release,
            onDismiss = onDismissUpdateDialog,
            onDownload = { url ->
                onUpdateDownloadStarted()
                onOpenReleaseUrl(url)
            },
            onApplyLiveUpdate = onApplyLiveUpdate,
        )
    }
    // Dismissing by back or an outside tap calls the same callback as the cancel button.
    if (uiState.showExitDialog) {
        AlertDialog(
            onDismissRequest = onDismissExitDialog,
            title = { Text(stringResource(R.string.exit_dialog_title)) },
            text = { Text(stringResource(R.string.exit_dialog_body)) },
            confirmButton = {
                Button(
                    onClick = onExitApp,
                    modifier = Modifier.testTag("exit_quit"),
                    colors = ButtonDefaults.buttonColors(containerColor = BloodRed),
                ) {
                    Text(stringResource(R.string.exit_dialog_quit))
                }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = onDismissExitDialog, modifier = Modifier.testTag("exit_cancel")) {
                        Text(stringResource(R.string.exit_dialog_cancel))
                    }
                    // Offers a third way out besides quitting and cancelling, using the same
                    // callback as the control sheet's return-to-login row.
                    TextButton(onClick = onReturnToLogin, modifier = Modifier.testTag("exit_lobby")) {
                        Text(stringResource(R.string.exit_dialog_lobby))
                    }
                }
            },
        )
    }
    // A null jsDialog shows nothing. Each new dialog value replaces the previous one, since only
    // one is read from state.
    uiState.jsDialog?.let { dialog ->
        // Dismissing an alert or a confirm answers the page with cancel, so its script resumes.
        AlertDialog(
            onDismissRequest = onCancelJsDialog,
            text = { Text(dialog.message) },
            confirmButton = {
                TextButton(onClick = onConfirmJsDialog, modifier = Modifier.testTag("js_ok")) {
                    Text(stringResource(R.string.js_alert_ok))
                }
            },
            dismissButton = if (dialog.isConfirm) {
                {
                    TextButton(onClick = onCancelJsDialog, modifier = Modifier.testTag("js_cancel")) {
                        Text(stringResource(R.string.js_confirm_cancel))
                    }
                }
            } else {
                null
            },
        )
    }
}

// ─── Status chip ─────────────────────────────────────────────────────────────

@Composable
private fun ServerStatusChip(status: ServerStatusState, onRefresh: () -> Unit) {
    // The checks run in order, so a check in progress wins over a known online state. For example,
    // isChecking and isOnline both true show the amber checking label.
    val (label, tint) = when {
        status.isChecking -> stringResource(R.string.status_checking) to WarningAmber
        status.isOnline -> stringResource(R.string.status_online) to SurvivorGreen
        else -> stringResource(R.string.status_offline) to BloodRed
    }
    // A null count means unknown (MainActivity also hides it while offline).
    val players = status.playersOnline?.let { "${stringResource(R.string.players_online_label)}: $it" }
        ?: stringResource(R.string.players_unknown)
    // RoundedCornerShape(50) means 50 percent corners, which makes the chip a pill whatever its
    // width.
    Surface(
        modifier = Modifier.testTag("status_chip"),
        shape = RoundedCornerShape(50),
        color = ObsidianVoid.copy(alpha = 0.8f),
        border = BorderStroke(1.dp, tint.copy(alpha = 0.6f)),
    ) {
        // Padding is set only at the start because the trailing refresh button brings its own
        // touch area.
        Row(
            modifier = Modifier.padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(modifier = Modifier.size(8.dp).background(tint, CircleShape))
            Text(label, color = tint, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
            Text(players, color = BoneWhite, style = MaterialTheme.typography.labelSmall)
            // Latency is shown only when the server is online and a value is known; otherwise the
            // chip ends with the player text.
            if (status.isOnline && status.latencyMs != null) {
                Text("${status.latencyMs} ms", color = MutedRose, style = MaterialTheme.typography.labelSmall)
            }
            OverlayIconButton(R.drawable.ic_refresh, stringResource(R.string.action_refresh_status), "status_refresh", onRefresh)
        }
    }
}

// ─── Helpers ─────────────────────────────────────────────────────────────────

/** A notice line under the top bar: icon, content, and a close icon tagged closeTag. */
@Composable
private fun NoticeSurface(
    accent: Color,
    @DrawableRes icon: Int,
    closeTag: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The caller's modifier is applied after fillMaxWidth, so a clickable passed in covers the
    // whole notice.
    Surface(
        modifier = Modifier.fillMaxWidth().then(modifier),
        shape = RoundedCornerShape(12.dp),
        color = CrimsonSurface.copy(alpha = 0.95f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.6f)),
    ) {
        // No end padding, since the close button at the end already has its own touch area.
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(painterResource(icon), contentDescription = null, tint = accent, modifier = Modifier.size(20.dp))
            content()
            // The close icon has no content description; the test tag is what identifies it.
            OverlayIconButton(R.drawable.ic_close, null, closeTag, onClose)
        }
    }
}

/**
 * Opaque ObsidianVoid background, so nothing of the page beneath shows while it loads.
 */
@Composable
private fun LoadingScreen(isInGame: Boolean, progress: Int) {
    Box(
        modifier = Modifier.fillMaxSize().background(ObsidianVoid).testTag("overlay_loading"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = stringResource(if (isInGame) R.string.loading_game else R.string.loading_launcher),
                color = BoneWhite,
                style = MaterialTheme.typography.titleMedium,
            )
            // Clamps the value, so -5 shows as 0% and 130 as 100%. The same clamped value drives
            // both the bar fraction and the label.
            val percent = progress.coerceIn(0, 100)
            LinearProgressIndicator(
                progress = { percent / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = BloodRed,
                trackColor = CrimsonSurfaceElevated,
            )
            Text("$percent%", color = MutedRose, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * A screen-filling panel that also takes every touch, so nothing below it can be used. The close
 * icon sits at the start corner, away from the menu button at the end.
 */
@Composable
private fun FullScreenMessage(
    @DrawableRes icon: Int,
    accent: Color,
    title: String,
    message: String,
    detail: String? = null,
    onClose: (() -> Unit)? = null,
    closeTag: String = "",
    actions: @Composable ColumnScope.() -> Unit,
) {
    // At 0.96 alpha, only a faint trace of the layers beneath shows through.
    Surface(modifier = Modifier.fillMaxSize(), color = ObsidianVoid.copy(alpha = 0.96f)) {
        Box {
            // Only screens that pass onClose get the close icon; closeTag is used only in that
            // case.
            if (onClose != null) {
                Box(modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp)) {
                    OverlayIconButton(R.drawable.ic_close, null, closeTag, onClose)
                }
            }
            // Scrolls so that a long message or detail stays reachable on short screens. Padding
            // comes after the scroll, so it lies inside the scrolled content.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(painterResource(icon), contentDescription = null, tint = accent, modifier = Modifier.size(48.dp))
                Text(
                    text = title,
                    color = BoneWhite,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // A blank message is skipped. A ban with a blank reason then shows only its icon,
                // title and action.
                if (message.isNotBlank()) {
                    Text(message, color = MutedRose, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                }
                // detail is skipped when it is null or blank; only the error screen passes one.
                if (!detail.isNullOrBlank()) {
                    Text(detail, color = MutedRose, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
                }
                actions()
            }
        }
    }
}

/** A plain bottom panel over a scrim; a tap on the scrim closes it like the close icon. */
@Composable
private fun BoxScope.OverlaySheet(
    title: String,
    closeTag: String,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scrim fills the parent Box through matchParentSize, which is why this helper needs
    // BoxScope. Any tap on it calls onClose.
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onClose),
    )
    // Drawn after the scrim, so it sits above it. The 48dp top gap below the status bar keeps a
    // strip of scrim visible for tapping, even when the sheet is full.
    Surface(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = 48.dp),
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, ColorTokens.SubtleBorder),
    ) {
        // navigationBarsPadding sits inside the scroll, so the last row can still be scrolled
        // above the navigation bar.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                OverlayIconButton(R.drawable.ic_close, null, closeTag, onClose)
            }
            HorizontalDivider(color = ColorTokens.SubtleBorder)
            content()
        }
    }
}

/**
 * A RowScope extension so each box can take weight(1f) in the firewall stat row.
 */
@Composable
private fun RowScope.StatBox(label: String, value: Int, accent: Color) {
    Surface(
        modifier = Modifier.weight(1f),
        shape = RoundedCornerShape(10.dp),
        color = CrimsonSurfaceElevated,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.4f)),
    ) {
        Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value.toString(), color = accent, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
            Text(label, color = MutedRose, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * One sheet entry: icon and label, the whole row clickable. With checked set, the row is a switch
 * and a tap calls onClick to toggle it.
 */
@Composable
private fun ControlRow(
    @DrawableRes icon: Int,
    label: String,
    tag: String,
    onClick: () -> Unit,
    checked: Boolean? = null,
    tint: Color = BloodRedBright,
) {
    // A plain row uses clickable. A switch row uses toggleable with the Switch role, so
    // accessibility services read it as a switch. Its new value is ignored and onClick is called,
    // leaving the flip to the caller.
    val clickModifier = if (checked == null) {
        Modifier.clickable(onClick = onClick)
    } else {
        Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = { onClick() })
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(clickModifier)
            .testTag(tag)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(painterResource(icon), contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
        Text(label, modifier = Modifier.weight(1f))
        if (checked != null) {
            // With onCheckedChange null, the Switch takes no input of its own, so a tap is handled
            // once, by the row's toggleable.
            Switch(checked = checked, onCheckedChange = null)
        }
    }
}

@Composable
private fun OverlayIconButton(
    @DrawableRes icon: Int,
    description: String?,
    tag: String,
    onClick: () -> Unit,
    tint: Color = BoneWhite,
) {
    // The icon is drawn at 20dp inside the IconButton, which keeps its own larger touch area.
    IconButton(onClick = onClick, modifier = Modifier.testTag(tag)) {
        Icon(painterResource(icon), contentDescription = description, tint = tint, modifier = Modifier.size(20.dp))
    }
}

// ─── Update dialog ───────────────────────────────────────────────────────────

/**
 * A mandatory release shows no "later" button and ignores back and outside taps, so the dialog
 * stays until the update is downloaded or applied.
 */
@Composable
private fun UpdateDialog(
    release: LauncherRelease,
    onDismiss: () -> Unit,
    onDownload: (String) -> Unit,
    onApplyLiveUpdate: () -> Unit,
) {
    // mandatory drives the badge text and colour, whether the dialog can be dismissed, and whether
    // the later button exists.
    val mandatory = release.mandatory
    // A blank URL counts as no URL, so "" hides the download button just as null does.
    val downloadUrl = release.downloadUrl?.takeIf { it.isNotBlank() }
    // The onDismissRequest guard and DialogProperties both check mandatory, so neither back nor an
    // outside tap closes a mandatory dialog.
    AlertDialog(
        onDismissRequest = { if (!mandatory) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !mandatory, dismissOnClickOutside = !mandatory),
        icon = { Icon(painterResource(R.drawable.ic_system_update), contentDescription = null, tint = SurvivorGreen) },
        title = {
            Text(
                text = stringResource(if (mandatory) R.string.update_dialog_mandatory_badge else R.string.update_dialog_badge),
                color = if (mandatory) BloodRed else SurvivorGreen,
                textAlign = TextAlign.Center,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // versionName is formatted into the string resource, and the version line is
                // always shown, even when title and changelog are blank.
                Text(
                    text = stringResource(R.string.update_dialog_version_fmt, release.versionName),
                    color = MutedRose,
                    style = MaterialTheme.typography.labelSmall,
                )
                if (release.title.isNotBlank()) {
                    Text(release.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
                // A long changelog is capped at 220dp and scrolls inside the dialog, so the
                // buttons stay on screen.
                if (release.changelog.isNotBlank()) {
                    Text(
                        text = release.changelog,
                        modifier = Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState()),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The apply button is always present. For a mandatory release with no download
                // URL, it is the only button.
                TextButton(onClick = onApplyLiveUpdate, modifier = Modifier.testTag("update_apply")) {
                    Text(stringResource(R.string.update_dialog_apply_refresh))
                }
                if (downloadUrl != null) {
                    Button(
                        onClick = { onDownload(downloadUrl) },
                        modifier = Modifier.testTag("update_download"),
                        colors = ButtonDefaults.buttonColors(containerColor = SurvivorGreen, contentColor = ObsidianVoid),
                    ) {
                        Text(stringResource(R.string.update_dialog_download), fontWeight = FontWeight.Bold)
                    }
                }
            }
        },
        dismissButton = if (mandatory) {
            null
        } else {
            {
                // Only a release that is not mandatory gets this button, which calls onDismiss
                // like back or an outside tap.
                TextButton(onClick = onDismiss, modifier = Modifier.testTag("update_later")) {
                    Text(stringResource(R.string.update_dialog_later))
                }
            }
        },
    )
}

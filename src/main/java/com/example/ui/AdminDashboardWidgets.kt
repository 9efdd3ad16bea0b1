/*
 * Builds the admin Core tab from a CommunityViewModel. AdminCoreContent collects the view model's
 * flows into Compose state at its top, draws them as stacked section cards, and sends every button
 * press back to a view-model method. The top-level lambdas are shared icon and button bodies
 * passed into label and content slots; each is a single value reused by every call. Form text
 * lives in remembered local state, and the ban and admin-assign forms clear theirs only when the
 * view model invokes the callback it was given. The isBusy flag disables the issue, ban, kick,
 * reconnect and assign buttons while it is true.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.model.BanTargetType
import com.example.model.ReconnectScope
import com.example.ui.theme.BloodRed
import com.example.ui.theme.MutedRose
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber

/**
 * Icon body for the per-player ban button; the error tint is read from MaterialTheme when the
 * lambda composes, so it follows the active colour scheme.
 */
val blockIcon: @Composable () -> Unit = {
    Icon(
        painterResource(id = R.drawable.ic_block), contentDescription = "حظر اللاعب", modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

val deleteBanIcon: @Composable () -> Unit = {
    Icon(
        painterResource(id = R.drawable.ic_delete),
        contentDescription = "حذف سجل الحظر",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

val kickReasonLabel: @Composable () -> Unit = { Text("سبب الطرد (Kick)") }

val kickPlayerNameLabel: @Composable () -> Unit = { Text("اسم اللاعب للطرد") }

val kickIcon: @Composable () -> Unit = {
    Icon(
        painterResource(id = R.drawable.ic_logout),
        contentDescription = "طرد اللاعب",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.secondary
    )
}

/**
 * The RowScope receiver matches the content slot of Button and OutlinedButton, so these values can
 * be passed directly as content.
 */
val kickPlayerButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.admin_kick_player))
}

/**
 * The icon has a null contentDescription because the Text beside it already labels the button for
 * accessibility.
 */
val kickAllButtonContent: @Composable RowScope.() -> Unit = {
    Icon(painterResource(id = R.drawable.ic_logout), contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(stringResource(R.string.admin_kick_all))
}

val kickGameButtonContent: @Composable RowScope.() -> Unit = {
    Icon(painterResource(id = R.drawable.ic_logout), contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
    Spacer(modifier = Modifier.width(4.dp))
    Text(stringResource(R.string.admin_kick_game))
}

val kickLauncherButtonContent: @Composable RowScope.() -> Unit = {
    Icon(painterResource(id = R.drawable.ic_logout), contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
    Spacer(modifier = Modifier.width(4.dp))
    Text(stringResource(R.string.admin_kick_launcher))
}

/**
 * Unlike the other row icons, this tint is the fixed WarningAmber colour rather than a theme
 * colour, matching the amber reconnect cards.
 */
val reconnectIcon: @Composable () -> Unit = {
    Icon(
        painterResource(id = R.drawable.ic_refresh), contentDescription = "إعادة اتصال", modifier = Modifier.size(18.dp),
        tint = WarningAmber
    )
}

/**
 * The Core sub-tab: the dashboard counts, live players with quick kick, ban and reconnect, bans,
 * the kick and force-reconnect forms, the command log, admin accounts (the bootstrapped admin
 * only), broadcasts and the launcher release.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminCoreContent(vm: CommunityViewModel) {
    // While true, every button that passes enabled = !isBusy is disabled, so the admin cannot
    // start a second request mid-flight.
    val isBusy by vm.isBusy.collectAsState()
    val presence by vm.presenceState.collectAsState()
    // Any state other than Success, such as loading or an error, fails the safe cast and yields an
    // empty list, so the counts and rows show nothing instead of failing.
    val bans = (vm.bansState.collectAsState().value as? FirestoreUiState.Success)?.data.orEmpty()
    val commands = (vm.commandsState.collectAsState().value as? FirestoreUiState.Success)?.data.orEmpty()
    val broadcasts by vm.broadcastsState.collectAsState()
    val release by vm.launcherReleaseState.collectAsState()
    val uploadProgress by vm.apkUploadProgress.collectAsState()

    TacticalSectionCard(BloodRed) {
        AdminTitle(stringResource(R.string.admin_dashboard_title))
        // Only active bans are counted: with 3 ban records of which 2 are active, this shows ⛔ 2,
        // while the other counts are plain list sizes.
        Text(
            "👤 ${presence.size} • ⛔ ${bans.count { it.active }} • ⚡ ${commands.size} • 🔔 ${broadcasts.size}",
            color = MutedRose,
            modifier = Modifier.testTag("admin_dashboard_counts"),
        )
    }

    // Presence is read for the bootstrapped admin only; for others the list stays empty.
    if (vm.canManageTeam) {
        TacticalSectionCard(SurvivorGreen) {
            AdminTitle(stringResource(R.string.admin_players_title) + " (${presence.size})")
            // The subtitle drops blank parts before joining; room "A", an empty baseName and
            // inGame true give "A • 🎮".
            presence.forEach { player ->
                AdminRow(player.survivorName, listOf(player.room, player.baseName, if (player.inGame) "🎮" else "🚀").filter { it.isNotBlank() }.joinToString(" • ")) {
                    // Each onClick is an object built from a view-model method reference and the
                    // player, so the row needs no inline lambda capturing the player.
                    IconButton(onClick = IssueKickAction(vm::issueKick, player), enabled = !isBusy, modifier = Modifier.testTag("player_kick_${player.id}"), content = kickIcon)
                    IconButton(onClick = BanTargetAction(vm::banTarget, player), enabled = !isBusy, modifier = Modifier.testTag("player_ban_${player.id}"), content = blockIcon)
                    IconButton(onClick = ForceReconnectAction(vm::issueForceReconnect, player), enabled = !isBusy, modifier = Modifier.testTag("player_reconnect_${player.id}"), content = reconnectIcon)
                }
            }
        }
    }

    // remember keeps the form text across recompositions only; it is lost when this composable
    // leaves the composition or the configuration changes.
    var banTarget by remember { mutableStateOf("") }
    var banType by remember { mutableStateOf(BanTargetType.USERNAME) }
    var banReason by remember { mutableStateOf("") }
    TacticalSectionCard(BloodRed) {
        AdminTitle(stringResource(R.string.admin_moderation_title))
        // take(40) silently cuts longer input; pasting 50 characters keeps the first 40. The same
        // pattern caps every field here.
        AdminField(banTarget, { banTarget = it.take(40) }, "اسم اللاعب أو معرف الجهاز", "ban_target")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per BanTargetType entry; exactly one is selected because banType holds a
            // single value, and tapping a chip replaces it.
            BanTargetType.entries.forEach { t ->
                FilterChip(selected = banType == t, onClick = { banType = t }, label = { Text(t.raw) }, modifier = Modifier.testTag("ban_type_${t.raw}"))
            }
        }
        AdminField(banReason, { banReason = it.take(200) }, "السبب", "ban_reason")
        Button(onClick = {
            vm.banTarget(banTarget, banType, banReason) {
                banTarget = ""
                banReason = ""
            }
        }, enabled = !isBusy, modifier = Modifier.testTag("ban_submit")) { Text(stringResource(R.string.admin_ban_cta)) }
        // Every ban record is listed, active or not; the trailing ⛔ marks the active ones.
        bans.forEach { ban ->
            AdminRow("${ban.targetName} (${ban.targetType})" + if (ban.active) " ⛔" else "", ban.reason) {
                // The same button lifts an active ban or reapplies an inactive one, and its label
                // flips with ban.active.
                TextButton(onClick = ToggleBanActiveAction(vm::toggleBanActive, ban), modifier = Modifier.testTag("ban_toggle_${ban.id}")) {
                    Text(stringResource(if (ban.active) R.string.admin_unban_cta else R.string.admin_reban_cta))
                }
                IconButton(onClick = DeleteBanAction(vm::deleteBan, ban), modifier = Modifier.testTag("ban_delete_${ban.id}"), content = deleteBanIcon)
            }
        }
    }

    var kickReason by remember { mutableStateOf("") }
    var kickTarget by remember { mutableStateOf("") }
    TacticalSectionCard(WarningAmber) {
        AdminTitle(stringResource(R.string.admin_kick_title))
        // A single reason field feeds all four kick buttons below.
        OutlinedTextField(kickReason, { kickReason = it.take(200) }, Modifier.fillMaxWidth().testTag("kick_reason"), label = kickReasonLabel)
        OutlinedTextField(kickTarget, { kickTarget = it.take(40) }, Modifier.fillMaxWidth().testTag("kick_target"), label = kickPlayerNameLabel, singleLine = true)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The scope-wide kicks pass a null target, so any name typed in the target field is
            // ignored for them.
            OutlinedButton(onClick = { vm.issueKick(ReconnectScope.ALL, null, kickReason) }, enabled = !isBusy, modifier = Modifier.testTag("kick_all"), content = kickAllButtonContent)
            OutlinedButton(onClick = { vm.issueKick(ReconnectScope.GAME, null, kickReason) }, enabled = !isBusy, modifier = Modifier.testTag("kick_game"), content = kickGameButtonContent)
            OutlinedButton(onClick = { vm.issueKick(ReconnectScope.LAUNCHER, null, kickReason) }, enabled = !isBusy, modifier = Modifier.testTag("kick_launcher"), content = kickLauncherButtonContent)
            // Only the PLAYER scope sends kickTarget; an empty field is still sent as an empty
            // string.
            Button(onClick = { vm.issueKick(ReconnectScope.PLAYER, kickTarget, kickReason) }, enabled = !isBusy, modifier = Modifier.testTag("kick_player"), content = kickPlayerButtonContent)
        }
    }

    var reconnectReason by remember { mutableStateOf("") }
    var reconnectTarget by remember { mutableStateOf("") }
    TacticalSectionCard(WarningAmber) {
        AdminTitle(stringResource(R.string.admin_force_reconnect_title))
        AdminField(reconnectReason, { reconnectReason = it.take(200) }, "السبب", "reconnect_reason")
        AdminField(reconnectTarget, { reconnectTarget = it.take(40) }, "اسم اللاعب", "reconnect_target")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each scope is paired with its label resource so one loop builds the four buttons and
            // their test tags from scope.raw.
            listOf(
                ReconnectScope.ALL to R.string.admin_reconnect_all,
                ReconnectScope.GAME to R.string.admin_reconnect_game,
                ReconnectScope.LAUNCHER to R.string.admin_reconnect_launcher,
                ReconnectScope.PLAYER to R.string.admin_reconnect_player,
            ).forEach { (scope, label) ->
                OutlinedButton(
                    onClick = { vm.issueForceReconnect(scope, reconnectTarget.takeIf { scope == ReconnectScope.PLAYER }, reconnectReason) },
                    enabled = !isBusy,
                    modifier = Modifier.testTag("reconnect_${scope.raw}"),
                ) { Text(stringResource(label)) }
            }
        }
        // Kick and reconnect commands share this log; the scope label comes from
        // ReconnectScope.fromRaw, and the target is appended only when non-null, e.g. "<action> •
        // <scope label> • Sam".
        commands.forEach { cmd ->
            AdminRow("${cmd.action} • ${ReconnectScope.fromRaw(cmd.scope).labelAr}" + (cmd.targetUsername?.let { " • $it" } ?: ""), "${cmd.reason} • ${cmd.issuedByName}") {
                AdminDelete("command_delete_${cmd.id}", true) { vm.deleteCommand(cmd.id) }
            }
        }
    }

    // The admins list and its assign/revoke are the bootstrapped admin's alone (canManageTeam).
    if (vm.canManageTeam) {
        // Collected inside the branch, so the admins flow and these fields exist only while
        // canManageTeam is true; if it turns false the remembered UID and label are discarded.
        val admins by vm.adminsListState.collectAsState()
        var adminUid by remember { mutableStateOf("") }
        var adminLabel by remember { mutableStateOf("") }
        TacticalSectionCard(MutedRose) {
            AdminTitle(stringResource(R.string.admin_team_title))
            // UID input is capped at 128 characters and the label at 120, larger than the
            // 40-character player-name limits.
            AdminField(adminUid, { adminUid = it.take(128) }, "UID", "admin_uid")
            AdminField(adminLabel, { adminLabel = it.take(120) }, "البريد أو الاسم", "admin_label")
            Button(onClick = {
                vm.assignAdmin(adminUid, adminLabel) {
                    adminUid = ""
                    adminLabel = ""
                }
            }, enabled = !isBusy, modifier = Modifier.testTag("admin_assign")) { Text(LocalLauncherStrings.current.save) }
            // The row title falls back to the id when the email is blank; the id is always shown
            // as the subtitle.
            admins.forEach { admin ->
                AdminRow(admin.email.ifBlank { admin.id }, admin.id) {
                    AdminDelete("admin_revoke_${admin.id}", !isBusy) { vm.revokeAdmin(admin.id) }
                }
            }
        }
    }

    // The broadcasts list already collected for the dashboard count is passed on, so both read the
    // same snapshot in this composition.
    AdminBroadcastCard(vm, broadcasts, isBusy)
    AdminLauncherReleaseCard(vm, release, isBusy, uploadProgress)
}

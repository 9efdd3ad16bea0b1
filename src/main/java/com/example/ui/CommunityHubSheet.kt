package com.example.ui

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.R
import com.example.data.ExtendedHubRepository
import com.example.model.LauncherConfig
import com.example.model.StaffRole
import com.example.network.ServerStatusState
import com.example.ui.theme.BloodRed
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.CrimsonSurface
import com.example.ui.theme.MutedRose
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.catch

/**
 * The community hub: a tab for each [HubTab] the staff role may open (ADMIN needs
 * canAccessAdminPanel, ORDERS canManageOrders), opening on [initialTab] when the role may open it.
 */
@Composable
fun CommunityHubSheet(
    initialTab: HubTab,
    linkedUsername: String?,
    staffRole: StaffRole,
    serverStatus: ServerStatusState,
    onPlayOnline: () -> Unit,
    onPlayOffline: () -> Unit,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
) {
    val strings = LocalLauncherStrings.current
    val tabs = HubTab.entries.filter {
        (it != HubTab.ADMIN || staffRole.canAccessAdminPanel) && (it != HubTab.ORDERS || staffRole.canManageOrders)
    }
    var selected by remember(initialTab) { mutableStateOf(if (initialTab in tabs) initialTab else HubTab.UPDATES) }
    // One CommunityViewModel per signed-in user, since it reads the user once when it is created.
    val communityViewModel: CommunityViewModel = viewModel(key = "community:" + FirebaseAuth.getInstance().currentUser?.uid)
    val feedback by communityViewModel.feedback.collectAsState()
    val isBusy by communityViewModel.isBusy.collectAsState()
    val isStaff = staffRole.isStaff || communityViewModel.canManageTeam
    // A failed read leaves the defaults: no maintenance notice, no ticker, the shop open.
    val config by remember { ExtendedHubRepository().observeLauncherConfig().catch { emit(LauncherConfig()) } }
        .collectAsState(LauncherConfig())
    Surface(modifier = Modifier.fillMaxSize().testTag("hub_sheet"), color = CrimsonSurface, contentColor = BoneWhite) {
        Column {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(strings.hubTitle, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = onRefresh, modifier = Modifier.testTag("hub_refresh")) { Text("⟳") }
                TextButton(onClick = onClose, modifier = Modifier.testTag("hub_close")) { Text("✕") }
            }
            HubHeaderExtras(config, serverStatus, onPlayOnline, onPlayOffline)
            feedback?.let {
                Text(
                    it.message,
                    color = if (it.isError) BloodRed else SurvivorGreen,
                    modifier = Modifier.fillMaxWidth().clickable { communityViewModel.clearFeedback() }.padding(horizontal = 12.dp, vertical = 4.dp).testTag("hub_feedback"),
                )
            }
            ScrollableTabRow(selectedTabIndex = tabs.indexOf(selected), edgePadding = 0.dp) {
                tabs.forEach { tab ->
                    Tab(
                        selected = tab == selected,
                        onClick = { selected = tab },
                        modifier = Modifier.testTag("hub_tab_${tab.name.lowercase()}"),
                        text = { Text(tab.label(strings)) },
                    )
                }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when (selected) {
                    HubTab.UPDATES -> {
                        val updates by communityViewModel.updatesState.collectAsState()
                        UpdatesTabContent(communityViewModel, updates, isStaff, isBusy)
                    }

                    HubTab.ARENA -> {}

                    HubTab.SOCIAL -> {}

                    HubTab.SHOP -> {
                        val items by communityViewModel.shopItemsState.collectAsState()
                        ShopTabContent(communityViewModel, items, config, linkedUsername, isStaff, isBusy)
                    }

                    HubTab.ORDERS -> {
                        val orders by communityViewModel.ordersState.collectAsState()
                        OrdersTabContent(communityViewModel, orders, FirebaseAuth.getInstance().currentUser?.uid.orEmpty(), staffRole.canManageOrders)
                    }

                    HubTab.TOOLS -> {}

                    HubTab.ROSTER -> {}

                    HubTab.ABOUT -> {}

                    HubTab.ADMIN -> {}
                }
            }
        }
    }
}

private fun HubTab.label(strings: LauncherStrings): String = when (this) {
    HubTab.UPDATES -> strings.tabUpdates
    HubTab.ARENA -> strings.tabArena
    HubTab.SOCIAL -> strings.tabSocial
    HubTab.SHOP -> strings.tabShop
    HubTab.ORDERS -> strings.tabOrders
    HubTab.TOOLS -> strings.tabTools
    HubTab.ROSTER -> strings.tabRoster
    HubTab.ABOUT -> strings.tabAbout
    HubTab.ADMIN -> strings.tabAdmin
}

/** The maintenance notice and news ticker of LauncherConfig, the server status line and the play buttons. */
@Composable
private fun HubHeaderExtras(config: LauncherConfig, serverStatus: ServerStatusState, onPlayOnline: () -> Unit, onPlayOffline: () -> Unit) {
    val strings = LocalLauncherStrings.current
    Column(modifier = Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (config.maintenanceMode) {
            Text(strings.maintenancePrefix + config.maintenanceMessage, color = WarningAmber, modifier = Modifier.testTag("hub_maintenance"))
        }
        if (config.tickerEnabled && config.tickerText.isNotBlank()) {
            Text(config.tickerText, color = BoneWhite, maxLines = 1, modifier = Modifier.fillMaxWidth().basicMarquee().testTag("hub_ticker"))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val status = when {
                serverStatus.isChecking -> stringResource(R.string.status_checking)
                serverStatus.isOnline -> stringResource(R.string.status_online) + " • ${serverStatus.latencyMs ?: "--"} ms • ${serverStatus.playersOnline ?: 0} 👤"
                else -> stringResource(R.string.status_offline)
            }
            Text(status, color = if (serverStatus.isOnline) SurvivorGreen else MutedRose, modifier = Modifier.weight(1f).testTag("hub_server_status"))
            Button(onClick = onPlayOnline, modifier = Modifier.testTag("hub_play_online")) { Text(strings.playOnlineBtn) }
            OutlinedButton(onClick = onPlayOffline, modifier = Modifier.testTag("hub_play_offline")) { Text(strings.playOfflineBtn) }
        }
    }
}

package com.example.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.StaffRole
import com.example.network.ServerStatusState
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.CrimsonSurface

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
    Surface(modifier = Modifier.fillMaxSize().testTag("hub_sheet"), color = CrimsonSurface, contentColor = BoneWhite) {
        Column {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(strings.hubTitle, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = onRefresh, modifier = Modifier.testTag("hub_refresh")) { Text("⟳") }
                TextButton(onClick = onClose, modifier = Modifier.testTag("hub_close")) { Text("✕") }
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
                    HubTab.UPDATES -> {}

                    HubTab.ARENA -> {}

                    HubTab.SOCIAL -> {}

                    HubTab.SHOP -> {}

                    HubTab.ORDERS -> {}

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

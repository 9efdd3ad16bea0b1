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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.ExtendedHubRepository
import com.example.data.LauncherPrefsStore
import com.example.model.StaffRole
import com.example.network.ServerStatusState
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.CrimsonSurface
import com.google.firebase.auth.FirebaseAuth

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
    onRequireSignIn: () -> Unit,
) {
    val strings = LocalLauncherStrings.current
    // The signed-in Firebase user; the arena/tools view model is made per user and admin flag.
    val auth = remember { FirebaseAuth.getInstance() }
    var user by remember { mutableStateOf(auth.currentUser) }
    DisposableEffect(auth) {
        val listener = FirebaseAuth.AuthStateListener { user = it.currentUser }
        auth.addAuthStateListener(listener)
        onDispose { auth.removeAuthStateListener(listener) }
    }
    val uid = user?.uid.orEmpty()
    val isAdminFlag = staffRole.canAccessAdminPanel
    val hubVm = viewModel(key = "extended_hub_${uid}_$isAdminFlag") {
        ExtendedHubViewModel(ExtendedHubRepository(), uid, isAdminFlag, user?.displayName.orEmpty())
    }
    val hubConfig by hubVm.config.collectAsState()
    val hubBusy by hubVm.busy.collectAsState()
    val hubFeedback by hubVm.feedback.collectAsState()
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

                    HubTab.ARENA -> Column {
                        hubFeedback?.let { HubFeedbackNotice(it, hubVm::clearFeedback) }
                        val myProfile by hubVm.myProfile.collectAsState()
                        val myClaims by hubVm.myClaims.collectAsState()
                        val events by hubVm.events.collectAsState()
                        val polls by hubVm.polls.collectAsState()
                        val pollVotes by hubVm.pollVotes.collectAsState()
                        ArenaEventsTabContent(
                            config = hubConfig,
                            isAuthenticated = user != null,
                            currentUserId = uid,
                            isBusy = hubBusy,
                            myProfile = myProfile,
                            myClaims = myClaims,
                            events = events,
                            polls = polls,
                            pollVotes = pollVotes,
                            onRequireSignIn = onRequireSignIn,
                            onDailyCheckIn = { hubVm.checkInDaily(linkedUsername.orEmpty()) },
                            onRedeemCode = { code, clear -> hubVm.redeemCode(code, linkedUsername.orEmpty(), clear) },
                            onVotePoll = { poll, option -> hubVm.voteOnPoll(poll.id, option.index) },
                        )
                    }

                    HubTab.SOCIAL -> {}

                    HubTab.SHOP -> {}

                    HubTab.ORDERS -> {}

                    HubTab.TOOLS -> Column {
                        hubFeedback?.let { HubFeedbackNotice(it, hubVm::clearFeedback) }
                        val prefs by LauncherPrefsStore.state.collectAsState()
                        val reports by hubVm.reports.collectAsState()
                        ToolsGuideTabContent(
                            config = hubConfig,
                            prefs = prefs,
                            serverStatus = serverStatus,
                            isAuthenticated = user != null,
                            isBusy = hubBusy,
                            // Staff receive every report; this list is the user's own.
                            myReports = reports.filter { it.userId == uid },
                            onPlayOnline = onPlayOnline,
                            onPlayOffline = onPlayOffline,
                            onRequireSignIn = onRequireSignIn,
                            onSubmitReport = { category, target, description, onSuccess ->
                                hubVm.submitReport(category, target, description, linkedUsername.orEmpty(), onSuccess)
                            },
                        )
                    }

                    HubTab.ROSTER -> {}

                    HubTab.ABOUT -> {}

                    HubTab.ADMIN -> AdminTabContent(staffRole, hubVm)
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

/*
 * Shows the community hub sheet: a header with the server status and the play buttons, a tab row
 * filtered by the staff role, and the content of the selected tab. Two view models feed the tabs.
 * ExtendedHubViewModel is keyed by Firebase uid and admin flag and serves the config, arena,
 * social, tools and admin data. CommunityViewModel is keyed by uid and serves updates, shop,
 * orders, roster, about and admin sales. Each tab gets its flows collected only while it is shown,
 * and gets callbacks that call one of the two view models. The feedback notices shown depend on
 * which view model the tab writes through.
 */
package com.example.ui

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.key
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
import com.example.auth.authStateFlow
import com.example.data.ExtendedHubRepository
import com.example.data.LauncherPrefsStore
import com.example.model.LauncherConfig
import com.example.model.RosterMemberProfile
import com.example.model.StaffRole
import com.example.network.ServerStatusState
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.CrimsonSurface
import com.example.ui.theme.MutedRose
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber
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
    // The launcher strings are read once here and passed down for the tab labels and the title.
    val strings = LocalLauncherStrings.current
    // The signed-in Firebase user; the arena/tools view model is made per user and admin flag.
    val auth = remember { FirebaseAuth.getInstance() }
    // The first value is auth.currentUser, so a user who is already signed in is present on the
    // first frame, before the flow emits.
    val user by remember(auth) { authStateFlow(auth) }.collectAsState(auth.currentUser)
    // When signed out, uid is an empty string, and that empty string becomes part of both view
    // model keys.
    val uid = user?.uid.orEmpty()
    val isAdminFlag = staffRole.canAccessAdminPanel
    // The key combines uid and admin flag, for example "extended_hub__false" when signed out.
    // After a sign-in or a role change the key differs, so a new view model is created; the
    // display name is read only at that moment.
    val hubVm = viewModel(key = "extended_hub_${uid}_$isAdminFlag") {
        ExtendedHubViewModel(ExtendedHubRepository(), uid, isAdminFlag, user?.displayName.orEmpty())
    }
    val hubConfig by hubVm.config.collectAsState()
    val hubBusy by hubVm.busy.collectAsState()
    val hubFeedback by hubVm.feedback.collectAsState()
    // The updates, shop and orders view model, also one per user: it reads the user when created.
    val communityViewModel: CommunityViewModel = viewModel(key = "community_$uid")
    val communityFeedback by communityViewModel.feedback.collectAsState()
    val communityBusy by communityViewModel.isBusy.collectAsState()
    // A user counts as staff for the updates, shop and about tabs either through the role or
    // through the view model's canManageTeam.
    val isStaff = staffRole.isStaff || communityViewModel.canManageTeam
    // The filter keeps the enum order and removes at most ADMIN and ORDERS. A role with neither
    // permission gets seven tabs.
    val tabs = HubTab.entries.filter {
        (it != HubTab.ADMIN || staffRole.canAccessAdminPanel) && (it != HubTab.ORDERS || staffRole.canManageOrders)
    }
    // The selection is keyed on initialTab, so opening the sheet on a different tab replaces the
    // choice made inside it.
    var selected by remember(initialTab) { mutableStateOf(initialTab) }
    // A tab the role may not open (or no longer may, after a role change) shows Updates instead.
    val shown = selected.takeIf { it in tabs } ?: HubTab.UPDATES
    // The arena, social and tools tabs write through hubVm, the admin tab through both view models.
    val writesThroughHub = shown == HubTab.ARENA || shown == HubTab.SOCIAL || shown == HubTab.TOOLS
    Surface(modifier = Modifier.fillMaxSize().testTag("hub_sheet"), color = CrimsonSurface, contentColor = BoneWhite) {
        Column {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(strings.hubTitle, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = onRefresh, modifier = Modifier.testTag("hub_refresh")) { Text("⟳") }
                TextButton(onClick = onClose, modifier = Modifier.testTag("hub_close")) { Text("✕") }
            }
            // The header extras read hubConfig, so maintenance and ticker changes show on every
            // tab.
            HubHeaderExtras(hubConfig, serverStatus, onPlayOnline, onPlayOffline)
            // A new tab row when tabs come or go (a sign-in, a role change): the row lays out the
            // selected index against the tab positions it measured for its own tab list.
            key(tabs) {
                // UPDATES is never filtered out and shown is either in tabs or UPDATES, so indexOf
                // never returns -1 here.
                ScrollableTabRow(selectedTabIndex = tabs.indexOf(shown), edgePadding = 0.dp) {
                    tabs.forEach { tab ->
                        Tab(
                            selected = tab == shown,
                            onClick = { selected = tab },
                            modifier = Modifier.testTag("hub_tab_${tab.name.lowercase()}"),
                            text = { Text(tab.label(strings)) },
                        )
                    }
                }
            }
            Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // On ADMIN both notices can appear: hub feedback through this line and community
                // feedback through the next one, because ADMIN is not in writesThroughHub. ARENA
                // shows only hub feedback, and SHOP only community feedback.
                if (writesThroughHub || shown == HubTab.ADMIN) hubFeedback?.let { HubFeedbackNotice(it, hubVm::clearFeedback) }
                if (!writesThroughHub) communityFeedback?.let { HubFeedbackNotice(it, communityViewModel::clearFeedback) }
                when (shown) {
                    HubTab.UPDATES -> {
                        val updates by communityViewModel.updatesState.collectAsState()
                        // Updates use the broad isStaff flag and the community view model's busy
                        // state.
                        UpdatesTabContent(communityViewModel, updates, isStaff, communityBusy)
                    }

                    HubTab.ARENA -> {
                        val myProfile by hubVm.myProfile.collectAsState()
                        val myClaims by hubVm.myClaims.collectAsState()
                        val events by hubVm.events.collectAsState()
                        val polls by hubVm.polls.collectAsState()
                        val pollVotes by hubVm.pollVotes.collectAsState()
                        // Each arena callback that needs a username passes linkedUsername, or an
                        // empty string when none is linked.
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

                    HubTab.SOCIAL -> {
                        val myProfile by hubVm.myProfile.collectAsState()
                        val leaderboard by hubVm.leaderboard.collectAsState()
                        val clans by hubVm.clans.collectAsState()
                        val lobbyMessages by hubVm.lobbyMessages.collectAsState()
                        // Social tab write buttons follow hubBusy. The profile, clan-verify,
                        // clan-delete and lobby-delete callbacks go straight to hubVm methods.
                        SurvivorsSocialTabContent(
                            config = hubConfig,
                            isAuthenticated = user != null,
                            isAdmin = isAdminFlag,
                            currentUserId = uid,
                            fallbackName = linkedUsername.orEmpty(),
                            isBusy = hubBusy,
                            myProfile = myProfile,
                            leaderboard = leaderboard,
                            clans = clans,
                            lobbyMessages = lobbyMessages,
                            onRequireSignIn = onRequireSignIn,
                            onSaveProfile = hubVm::saveSurvivorProfile,
                            onCreateClan = { name, tag, desc, members, recruiting, discord, onDone ->
                                hubVm.createClan(name, tag, desc, members, recruiting, discord, linkedUsername.orEmpty(), onDone)
                            },
                            onToggleClanVerified = hubVm::toggleClanVerified,
                            onDeleteClan = hubVm::deleteClan,
                            onSendLobbyMessage = { text, onSent -> hubVm.sendLobbyMessage(text, linkedUsername.orEmpty(), onSent) },
                            onDeleteLobbyMessage = hubVm::deleteLobbyMessage,
                        )
                    }

                    HubTab.SHOP -> {
                        val items by communityViewModel.shopItemsState.collectAsState()
                        // The shop also receives hubConfig, the hub's config, not a config from
                        // CommunityViewModel.
                        ShopTabContent(communityViewModel, items, hubConfig, linkedUsername, isStaff, communityBusy)
                    }

                    HubTab.ORDERS -> {
                        val orders by communityViewModel.ordersState.collectAsState()
                        // The orders tab gets the uid and the manage flag, so it can tell the
                        // user's own orders from the orders staff may act on.
                        OrdersTabContent(communityViewModel, orders, uid, staffRole.canManageOrders)
                    }

                    HubTab.TOOLS -> {
                        // Prefs come from the process-wide LauncherPrefsStore state, not from
                        // either view model.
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

                    HubTab.ROSTER -> {
                        val members by communityViewModel.rosterMembersState.collectAsState()
                        // These dialog states live inside the ROSTER branch, so leaving the tab
                        // drops them and closes any open dialog.
                        var profileOf by remember { mutableStateOf<RosterMemberProfile?>(null) }
                        // The member in the staff editor; a blank id adds a new one.
                        var editing by remember { mutableStateOf<RosterMemberProfile?>(null) }
                        // Roster edit rights follow canManageTeam only, whereas the about tab
                        // below uses the broader isStaff.
                        RosterTabContent(
                            members = members,
                            isAdmin = communityViewModel.canManageTeam,
                            onSelectMember = { profileOf = it },
                            onOpenAddMember = { editing = RosterMemberProfile() },
                            onEditMember = { editing = it },
                            onDeleteMember = { communityViewModel.deleteRosterMember(it.id) },
                        )
                        // Dismissing the dialog sets profileOf back to null, which removes the
                        // dialog.
                        profileOf?.let { RosterMemberProfileDialog(it) { profileOf = null } }
                        // The editor gets the cancel lambda and the save method; cancel clears
                        // editing.
                        editing?.let { RosterMemberEditorDialog(it, communityBusy, { editing = null }, communityViewModel::saveRosterMember) }
                    }

                    HubTab.ABOUT -> {
                        val about by communityViewModel.aboutConfigState.collectAsState()
                        val videos by communityViewModel.videosState.collectAsState()
                        AboutUsTabContent(
                            config = about,
                            videos = (videos as? FirestoreUiState.Success)?.data.orEmpty(),
                            isAdmin = isStaff,
                            isBusy = communityBusy,
                            onSaveAbout = communityViewModel::saveAboutConfig,
                            onAddVideo = communityViewModel::addCommunityVideo,
                            onEditVideo = communityViewModel::editCommunityVideo,
                            onDeleteVideo = communityViewModel::deleteCommunityVideo,
                        )
                    }

                    // The admin tab's buttons follow hubVm's busy flag only, although the
                    // community view model is passed in too.
                    HubTab.ADMIN -> AdminTabContent(staffRole, hubVm, communityViewModel, hubBusy)
                }
            }
        }
    }
}

/**
 * The when has no else branch, so adding a HubTab entry does not compile until it gets a label
 * here.
 */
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
        // The maintenance message is shown after the maintenance prefix string, and only while
        // maintenanceMode is on.
        if (config.maintenanceMode) {
            Text(strings.maintenancePrefix + config.maintenanceMessage, color = WarningAmber, modifier = Modifier.testTag("hub_maintenance"))
        }
        // The ticker needs both the flag and non-blank text. basicMarquee scrolls the single line
        // when it is wider than the sheet.
        if (config.tickerEnabled && config.tickerText.isNotBlank()) {
            Text(config.tickerText, color = BoneWhite, maxLines = 1, modifier = Modifier.fillMaxWidth().basicMarquee().testTag("hub_ticker"))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Checking takes priority over online, so a check that is still running shows the
            // checking text even if isOnline is still true.
            val status = when {
                serverStatus.isChecking -> stringResource(R.string.status_checking)
                // A missing latency shows "--" and a missing player count shows 0, for example "•
                // -- ms • 0 👤".
                serverStatus.isOnline -> stringResource(R.string.status_online) + " • ${serverStatus.latencyMs ?: "--"} ms • ${serverStatus.playersOnline ?: 0} 👤"
                else -> stringResource(R.string.status_offline)
            }
            // Only the online state gets the green colour; checking and offline both use the muted
            // colour.
            Text(status, color = if (serverStatus.isOnline) SurvivorGreen else MutedRose, modifier = Modifier.weight(1f).testTag("hub_server_status"))
            Button(onClick = onPlayOnline, modifier = Modifier.testTag("hub_play_online")) { Text(strings.playOnlineBtn) }
            OutlinedButton(onClick = onPlayOffline, modifier = Modifier.testTag("hub_play_offline")) { Text(strings.playOfflineBtn) }
        }
    }
}

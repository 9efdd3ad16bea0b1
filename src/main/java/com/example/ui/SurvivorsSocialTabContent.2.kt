package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.model.LauncherConfig
import com.example.model.UserProfile
import com.example.ui.theme.bloodRed
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun SurvivorsSocialTabContent(
    config: LauncherConfig,
    isAuthenticated: Boolean,
    isAdmin: Boolean,
    currentUserId: String,
    fallbackName: String,
    isBusy: Boolean,
    myProfile: UserProfile?,
    leaderboard: List<UserProfile>,
    clans: List<ClanInfo>,
    lobbyMessages: List<LobbyMessageInfo>,
    onRequireSignIn: () -> Unit,
    onSaveProfile: (callsign: String, clanTag: String, avatarUrl: String) -> Unit,
    onCreateClan: (
        name: String, tag: String, desc: String, requirements: String,
        isRecruiting: Boolean, discordLink: String, logoUrl: String
    ) -> Unit,
    onToggleClanVerified: (clanId: String) -> Unit,
    onDeleteClan: (clanId: String) -> Unit,
    onSendLobbyMessage: (text: String, onSent: () -> Unit) -> Unit,
    onDeleteLobbyMessage: (messageId: String) -> Unit
) {
    val context = LocalContext.current
    val tr = LocalLauncherStrings.current
    // Plain remember, so the chosen sub-tab resets to RANK when this content leaves composition or
    // the activity is recreated.
    var selectedTab by remember { mutableStateOf(SocialSection.RANK) }

    // Pop-up State Bindings
    val showEditProfileDialogState = remember { mutableStateOf(false) }
    // The State objects themselves go to the list and dialog helpers so they can open or close the
    // dialogs. The delegated vars are for local reads and writes.
    var showEditProfileDialog by showEditProfileDialogState
    val showCreateClanDialogState = remember { mutableStateOf(false) }
    var showCreateClanDialog by showCreateClanDialogState

    // Lobby Chat Input value state
    var chatInput by remember { mutableStateOf("") }
    // Remembered so a single formatter is reused across recompositions. Locale.US keeps the time
    // format independent of the device locale, giving 24-hour times such as "14:05".
    val chatTimeFmt = remember { SimpleDateFormat("HH:mm", Locale.US) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ─── Tactical Sub-Tabs Selection ───
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Chip order follows the enum declaration order. Test tags come from the lowercased
            // name, for example "social_subtab_rank".
            SocialSection.entries.forEach { tab ->
                val isTabActive = selectedTab == tab
                FilterChip(
                    selected = isTabActive,
                    onClick = { selectedTab = tab },
                    label = { Text(text = tab.tabLabel(tr)) },
                    modifier = Modifier.weight(1f).testTag("social_subtab_${tab.name.lowercase()}")
                )
            }
        }

        // ─── Content Switcher ───
        when (selectedTab) {
            SocialSection.RANK -> {
                // The height cap keeps the list from growing past 385dp, and longer content
                // scrolls inside it.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 385.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    leaderboardList(
                        leaderboard = leaderboard,
                        myProfile = myProfile,
                        fallbackName = fallbackName,
                        isAuthenticated = isAuthenticated,
                        onRequireSignIn = onRequireSignIn,
                        context = context,
                        showEditProfileState = showEditProfileDialogState,
                        strings = tr,
                        currentUserId = currentUserId
                    )
                }
            }

            SocialSection.CLANS -> {
                // When clans are disabled, only the notice is shown, but the CLANS chip stays
                // selectable.
                if (!config.clansEnabled) {
                    TacticalEmptyNotice("دليل الكلانات متوقف مؤقتاً من طرف الإدارة.")
                } else {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 385.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        clanList(
                            clans = clans,
                            isAuthenticated = isAuthenticated,
                            onRequireSignIn = onRequireSignIn,
                            showCreateClanState = showCreateClanDialogState,
                            strings = tr,
                            context = context,
                            isAdmin = isAdmin,
                            isBusy = isBusy,
                            onToggleClanVerified = onToggleClanVerified,
                            currentUserId = currentUserId,
                            onDeleteClan = onDeleteClan
                        )
                    }
                }
            }

            SocialSection.CHAT -> {
                // When chat is disabled, the notice replaces both the message list and the input
                // row.
                if (!config.chatEnabled) {
                    TacticalEmptyNotice("الدردشة العامة متوقفة مؤقتاً من طرف الإدارة.")
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Messages, laid out bottom-up
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 180.dp, max = 315.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            reverseLayout = true
                        ) {
                            // With reverseLayout the first item is drawn at the bottom and the
                            // list starts scrolled there. The order of lobbyMessages therefore
                            // runs from bottom to top.
                            lobbyMessageList(
                                lobbyMessages = lobbyMessages,
                                currentUserId = currentUserId,
                                isAdmin = isAdmin,
                                onDeleteLobbyMessage = onDeleteLobbyMessage,
                                timeFmt = chatTimeFmt
                            )
                        }

                        // Lobby Input Line
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OutlinedTextField(
                                value = chatInput,
                                onValueChange = { chatInput = it },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("lobby_chat_input"),
                                placeholder = {
                                    chatPlaceholder(isAuthenticated = isAuthenticated, strings = tr)
                                },
                                singleLine = true
                            )

                            // Signed-out users keep the button enabled even with an empty field,
                            // so tapping it can lead to sign-in. Signed-in users need non-blank
                            // text. A busy state disables it in both cases.
                            val canSendMsg = !isBusy && (!isAuthenticated || chatInput.isNotBlank())
                            
                            Button(
                                modifier = Modifier
                                    .minimumInteractiveComponentSize()
                                    .testTag("lobby_chat_send_btn"),
                                onClick = {
                                    if (!isAuthenticated) {
                                        // When signed out, nothing is sent and the typed text is
                                        // kept.
                                        onRequireSignIn()
                                    } else {
                                        // The field is cleared only when the caller invokes
                                        // onSent, so text the caller never confirms stays in the
                                        // box.
                                        onSendLobbyMessage(chatInput) { chatInput = "" }
                                    }
                                },
                                enabled = canSendMsg,
                                colors = ButtonDefaults.buttonColors(containerColor = bloodRed)
                            ) {
                                sendButtonLabel(strings = tr)
                            }
                        }
                    }
                }
            }
        }
    }

    // ─── Pop-up: Edit Profile ───
    if (showEditProfileDialog) {
        // remember has no keys, so these values are read once each time the dialog opens. Profile
        // updates that arrive while it is open don't overwrite the edits. A missing or blank
        // callsign starts from fallbackName.
        val callsignVal = remember { mutableStateOf(myProfile?.callsign?.takeIf { it.isNotBlank() } ?: fallbackName) }
        // A null profile or null clanTag starts the field as an empty string.
        val clanTagVal = remember { mutableStateOf(myProfile?.clanTag ?: "") }

        AlertDialog(
            onDismissRequest = { showEditProfileDialog = false },
            confirmButton = {
                editProfileConfirm(
                    onSaveProfile = onSaveProfile,
                    isBusy = isBusy,
                    callsignState = callsignVal,
                    clanTagState = clanTagVal,
                    showEditProfileState = showEditProfileDialogState,
                    strings = tr
                )
            },
            dismissButton = {
                editProfileDismiss(showEditProfileState = showEditProfileDialogState, strings = tr)
            },
            title = {
                editProfileTitle()
            },
            text = {
                editProfileFields(
                    callsignState = callsignVal,
                    clanTagState = clanTagVal
                )
            }
        )
    }

    // ─── Pop-up: Create Clan ───
    if (showCreateClanDialog) {
        // The dialog's state leaves composition when the dialog closes, so every opening starts
        // with blank fields.
        val cName = remember { mutableStateOf("") }
        val cTag = remember { mutableStateOf("") }
        val cDesc = remember { mutableStateOf("") }
        // The member count is kept as text and starts at "1".
        val cMembers = remember { mutableStateOf("1") }
        val cDiscord = remember { mutableStateOf("") }
        // New clans default to recruiting.
        val cRecruiting = remember { mutableStateOf(true) }

        AlertDialog(
            onDismissRequest = { showCreateClanDialog = false },
            confirmButton = {
                createClanConfirm(
                    onCreateClan = onCreateClan,
                    isBusy = isBusy,
                    nameState = cName,
                    tagState = cTag,
                    descState = cDesc,
                    membersState = cMembers,
                    recruitingState = cRecruiting,
                    discordState = cDiscord,
                    showCreateClanState = showCreateClanDialogState
                )
            },
            dismissButton = {
                createClanDismiss(showCreateClanState = showCreateClanDialogState)
            },
            title = {
                createClanTitle()
            },
            text = {
                createClanFields(
                    nameState = cName,
                    tagState = cTag,
                    membersState = cMembers,
                    descState = cDesc,
                    discordState = cDiscord,
                    recruitingState = cRecruiting
                )
            }
        )
    }
}

/**
 * The when is exhaustive, so a new SocialSection entry won't compile until it gets a label here.
 */
private fun SocialSection.tabLabel(strings: LauncherStrings): String = when (this) {
    SocialSection.RANK -> strings.tabRank
    SocialSection.CLANS -> strings.tabClans
    SocialSection.CHAT -> strings.tabChat
}

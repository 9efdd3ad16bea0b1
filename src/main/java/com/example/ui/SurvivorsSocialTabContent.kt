/*
 * Renders the social tab: a row of filter chips switches among a ranking list, a group directory
 * and a lobby chat, and two alert dialogs let the player edit their profile or create a group.
 * SurvivorsSocialTabContent owns only UI state: the selected section, the two dialog flags, the
 * chat draft and the form fields. It passes the dialog flags down as MutableState objects, so
 * buttons inside lazy-list items can open the dialogs. All data comes in as parameters, and every
 * write goes out through the callbacks it receives. Field helpers clamp input as it is typed.
 * Save, create and send close their dialog or clear the draft only when the caller runs the
 * supplied onDone or onSent callback.
 */
package com.example.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.model.Clan
import com.example.model.LauncherConfig
import com.example.model.LobbyMessage
import com.example.model.UserProfile
import com.example.ui.theme.BloodRed
import com.example.ui.theme.BloodRedBright
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber
import java.text.SimpleDateFormat
import java.util.Locale

// Survivor card content: avatar, callsign, clan tag, rank, XP badge, and the edit and invite buttons.
@Composable
fun SurvivorsSocialCard(
    displayCallsign: String,
    rankEn: String,
    rankAr: String,
    myProfile: UserProfile?,
    xp: Int,
    isAuthenticated: Boolean,
    onRequireSignIn: () -> Unit,
    context: Context,
    showEditProfileDialog: MutableState<Boolean>,
    strings: LauncherStrings,
) {
    // The header row puts the identity group on the left with weight 1f, so the XP badge on the
    // right keeps its natural width and a long callsign shrinks instead of pushing the badge off
    // screen.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Circular avatar showing the first two characters of the callsign, uppercased with
            // Locale.US so the result does not depend on the device locale; for example "ghost"
            // shows "GH" and "x" shows "X".
            Box(
                modifier =
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(BloodRed.copy(alpha = 0.22f))
                        .border(1.5.dp, BloodRedBright, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = displayCallsign.take(2).uppercase(Locale.US),
                    color = BoneWhite,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // The callsign line sits above the rank line, and both are start-aligned next to the
            // avatar.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // The tag chip is emitted only for a non-blank clan tag, so a missing profile,
                    // a null tag and "  " all leave no empty amber box; ClanTagLabel repeats the
                    // same check on its own.
                    if (!myProfile?.clanTag.isNullOrBlank()) {
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = WarningAmber.copy(alpha = 0.18f),
                        ) {
                            ClanTagLabel(myProfile)
                        }
                    }
                    // A single line with an ellipsis keeps a long callsign from wrapping and
                    // pushing the rank line down.
                    Text(
                        text = displayCallsign,
                        color = BoneWhite,
                        fontWeight = FontWeight.Black,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // Both rank names are shown on one line joined by a bullet, for example "Scout • "
                // followed by the rankAr text, exactly as they were passed in.
                Text(
                    text = "$rankEn • $rankAr",
                    color = SurvivorGreen,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        Surface(
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFF1F0A0C),
            border = BorderStroke(1.dp, WarningAmber.copy(alpha = 0.5f)),
        ) {
            // The badge sits on a fixed dark background with a half-transparent amber border;
            // XpBadge supplies the level text.
            XpBadge(xp = xp)
        }
    }

    // The action row is emitted after the header row directly, with no wrapper of its own, so the
    // caller's layout decides how the two rows stack.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Signed-out players are sent to sign-in instead of opening the dialog; see
        // onEditProfileClick.
        OutlinedButton(
            onClick = { onEditProfileClick(isAuthenticated, onRequireSignIn, showEditProfileDialog) },
            modifier = Modifier
                .weight(1f)
                .minimumInteractiveComponentSize()
                .testTag("edit_survivor_card_btn"),
        ) {
            editButtonLabel(strings)
        }

        // The invite sends the callsign shown on this card, not the raw profile field, so the
        // shared text always matches what the player sees.
        Button(
            onClick = { shareInvite(displayCallsign, context) },
            colors = ButtonDefaults.buttonColors(containerColor = BloodRed),
            modifier = Modifier
                .weight(1f)
                .minimumInteractiveComponentSize()
                .testTag("invite_friend_btn"),
        ) {
            inviteButtonLabel(strings)
        }
    }
}

/**
 * Draws the tag in square brackets, for example "[WOLF]". It returns without drawing anything when
 * the tag is null or blank, so it can be called without a guard.
 */
@Composable
private fun ClanTagLabel(myProfile: UserProfile?) {
    if (myProfile?.clanTag.isNullOrBlank()) {
        return
    }

    Text(
        text = "[${myProfile?.clanTag}]",
        color = WarningAmber,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Level is the XP divided by 100 with integer division, then formatted with US digit grouping; for
 * example xp 123456 gives 1234 and "LVL 1,234", and xp 99 gives "LVL 0".
 */
@Composable
private fun XpBadge(xp: Int) {
    Text(
        text = "LVL ${"%,d".format(Locale.US, xp / 100)}",
        color = WarningAmber,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
    )
}

/**
 * Opening the dialog is done by writing the shared flag owned by SurvivorsSocialTabContent, which
 * recomposes it with the edit dialog visible; a signed-out player gets the sign-in request
 * instead.
 */
private fun onEditProfileClick(
    isAuthenticated: Boolean,
    onRequireSignIn: () -> Unit,
    showEditProfileDialog: MutableState<Boolean>,
) {
    if (isAuthenticated) {
        showEditProfileDialog.value = true
    } else {
        onRequireSignIn()
    }
}

// Opens the system share sheet with the player's callsign.
private fun RowScope.inviteFriendOnClick(displayCallsign: String, context: Context) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, displayCallsign)
    }
    context.startActivity(Intent.createChooser(intent, null))
}

@Composable
private fun RowScope.inviteButtonLabel(strings: LauncherStrings) {
    Text(strings.inviteButton)
}

@Composable
private fun RowScope.editButtonLabel(strings: LauncherStrings) {
    Text(strings.editButton)
}


/**
 * Holds the state behind every sub-tab and both dialogs, and routes all changes to the caller
 * through the callbacks. isBusy disables the send, save and create buttons while an earlier
 * request is still running.
 */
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
    clans: List<Clan>,
    lobbyMessages: List<LobbyMessage>,
    onRequireSignIn: () -> Unit,
    onSaveProfile: (callsign: String, clanTag: String, onDone: () -> Unit) -> Unit,
    onCreateClan: (
        name: String, tag: String, desc: String, memberCount: Int,
        isRecruiting: Boolean, discordUrl: String?, onDone: () -> Unit
    ) -> Unit,
    onToggleClanVerified: (Clan) -> Unit,
    onDeleteClan: (Clan) -> Unit,
    onSendLobbyMessage: (text: String, onSent: () -> Unit) -> Unit,
    onDeleteLobbyMessage: (messageId: String) -> Unit
) {
    // The context is read once here and handed down, because the share intent is fired from a
    // non-composable click handler that cannot read LocalContext.
    val context = LocalContext.current
    // Localized labels come from the composition local; tr is passed down, and the dialog titles
    // read the same local again.
    val tr = LocalLauncherStrings.current
    // The tab starts on RANK and keeps its value across recompositions of this function.
    var selectedTab by remember { mutableStateOf(SocialSection.RANK) }

    // Pop-up State Bindings
    val showEditProfileDialogState = remember { mutableStateOf(false) }
    // Each flag is kept both as a state object, handed to children that must set it, and as a
    // delegated var for the local if checks and dismiss lambdas; both refer to the same state.
    var showEditProfileDialog by showEditProfileDialogState
    val showCreateClanDialogState = remember { mutableStateOf(false) }
    var showCreateClanDialog by showCreateClanDialogState

    // Lobby Chat Input value state
    val chatInputState = remember { mutableStateOf("") }
    // The draft is delegated the same way: onChatInputChanged writes through the state object, and
    // the send button reads and clears it through chatInput.
    var chatInput by chatInputState
    // The 24-hour time formatter is created once and reused by every message row instead of being
    // rebuilt on each recomposition.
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
            // The chips follow the enum's declaration order, each takes an equal share of the row
            // width, and each gets a test tag such as "social_subtab_rank".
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
                // The height is capped at 385dp, so the list scrolls inside that box instead of
                // growing the tab.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 385.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The card's edit button gets the same state object the edit dialog below
                    // reads, so tapping it inside a lazy item opens the dialog here.
                    rankItems(
                        leaderboard = leaderboard,
                        userProfile = myProfile,
                        editCallsign = fallbackName,
                        isAuthenticated = isAuthenticated,
                        onRequireSignIn = onRequireSignIn,
                        context = context,
                        showEditProfileDialog = showEditProfileDialogState,
                        strings = tr,
                        currentUserId = currentUserId
                    )
                }
            }

            SocialSection.CLANS -> {
                // When the admin config turns groups off, a notice replaces the whole list,
                // including the create button, so no create dialog can be opened from this tab.
                if (!config.clansEnabled) {
                    TacticalEmptyNotice("دليل الكلانات متوقف مؤقتاً من طرف الإدارة.")
                } else {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 385.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The create button inside the list receives the create-dialog state
                        // object, which ties it to the dialog rendered at the end of this
                        // function.
                        clanItems(
                            clans = clans,
                            isAuthenticated = isAuthenticated,
                            onRequireSignIn = onRequireSignIn,
                            showCreateClanDialog = showCreateClanDialogState,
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
                // The chat is gated by the config flag the same way: a notice replaces both the
                // message list and the input row.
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
                            // Because the list is laid out in reverse, element 0 of lobbyMessages
                            // is drawn at the bottom next to the input, so the caller's list is
                            // expected newest first.
                            lobbyMessageItems(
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
                            // Every keystroke goes through onChatInputChanged, which cuts the
                            // draft to 240 characters, so a pasted 300-character text keeps only
                            // its first 240.
                            OutlinedTextField(
                                value = chatInput,
                                onValueChange = { onChatInputChanged(chatInputState, it) },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("lobby_chat_input"),
                                placeholder = {
                                    chatPlaceholder(isAuthenticated = isAuthenticated, strings = tr)
                                },
                                singleLine = true
                            )

                            // The button is always disabled while busy. A signed-out player gets
                            // an enabled button that asks for sign-in, and a signed-in player
                            // needs a non-blank draft: "hi" enables it, and "   " disables it.
                            val canSendMsg = !isBusy && (!isAuthenticated || chatInput.isNotBlank())
                            
                            Button(
                                modifier = Modifier
                                    .minimumInteractiveComponentSize()
                                    .testTag("lobby_chat_send_btn"),
                                onClick = {
                                    if (!isAuthenticated) {
                                        onRequireSignIn()
                                    } else {
                                        // The draft is cleared only from the onSent callback, so
                                        // the text stays in the field until the caller reports the
                                        // send as done.
                                        onSendLobbyMessage(chatInput) { chatInput = "" }
                                    }
                                },
                                enabled = canSendMsg,
                                colors = ButtonDefaults.buttonColors(containerColor = BloodRed)
                            ) {
                                SendButtonLabel(strings = tr)
                            }
                        }
                    }
                }
            }
        }
    }

    // ─── Pop-up: Edit Profile ───
    if (showEditProfileDialog) {
        // These states live only while the dialog is shown; closing it drops them, so each opening
        // seeds them again from the current profile. A blank profile callsign falls back to
        // fallbackName.
        val callsignVal = remember { mutableStateOf(myProfile?.callsign?.takeIf { it.isNotBlank() } ?: fallbackName) }
        val clanTagVal = remember { mutableStateOf(myProfile?.clanTag ?: "") }

        // Dismissing by tapping outside or pressing back only clears the flag and sends nothing;
        // saving closes the dialog only through the onDone callback passed to onSaveProfile.
        AlertDialog(
            onDismissRequest = { showEditProfileDialog = false },
            confirmButton = {
                SaveProfileButton(
                    onSaveProfile = onSaveProfile,
                    isBusy = isBusy,
                    callsign = callsignVal,
                    clanTag = clanTagVal,
                    showEditProfileDialog = showEditProfileDialogState,
                    strings = tr
                )
            },
            dismissButton = {
                CancelEditButton(showEditProfileDialog = showEditProfileDialogState, strings = tr)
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
        // Like the profile fields, these start fresh every time the dialog opens: empty text, a
        // member count of "1", and recruiting on.
        val cName = remember { mutableStateOf("") }
        val cTag = remember { mutableStateOf("") }
        val cDesc = remember { mutableStateOf("") }
        val cMembers = remember { mutableStateOf("1") }
        val cDiscord = remember { mutableStateOf("") }
        val cRecruiting = remember { mutableStateOf(true) }

        AlertDialog(
            onDismissRequest = { showCreateClanDialog = false },
            confirmButton = {
                CreateClanButton(
                    onCreateClan = onCreateClan,
                    isBusy = isBusy,
                    name = cName,
                    tag = cTag,
                    desc = cDesc,
                    members = cMembers,
                    recruiting = cRecruiting,
                    discord = cDiscord,
                    showCreateClanDialog = showCreateClanDialogState
                )
            },
            dismissButton = {
                CancelCreateClanButton(showCreateClanDialog = showCreateClanDialogState)
            },
            title = {
                createClanTitle()
            },
            text = {
                SocialTabContentBody(
                    name = cName.value, onNameChange = onNameChange(cName),
                    tag = cTag.value, onTagChange = onTagChange(cTag),
                    members = cMembers.value, onMembersChange = { onMembersInput(cMembers, it) },
                    desc = cDesc.value, onDescChange = onDescChange(cDesc),
                    discord = cDiscord.value, onDiscordChange = onDiscordChange(cDiscord),
                    isRecruiting = cRecruiting.value, onRecruitingChange = onRecruitingChange(cRecruiting)
                )
            }
        )
    }
}

/**
 * The when has no else branch, so adding a SocialSection entry fails to compile until it gets a
 * label here.
 */
private fun SocialSection.tabLabel(strings: LauncherStrings): String = when (this) {
    SocialSection.RANK -> strings.tabRank
    SocialSection.CLANS -> strings.tabClans
    SocialSection.CHAT -> strings.tabChat
}

data class MessageData(val text: String, val isMe: Boolean, val sender: String, val timestamp: String)

// Form fields for a new group: name, tag, members, description, Discord link and the recruiting switch.
@Composable
fun SocialTabContentBody(
    name: String, onNameChange: (String) -> Unit,
    tag: String, onTagChange: (String) -> Unit,
    members: String, onMembersChange: (String) -> Unit,
    desc: String, onDescChange: (String) -> Unit,
    discord: String, onDiscordChange: (String) -> Unit,
    isRecruiting: Boolean, onRecruitingChange: (Boolean) -> Unit
) {
    /**
     * Stateless: the caller owns every value and applies any length or digit limits in its change
     * callbacks. The number keyboard on the members field only changes the on-screen keyboard and
     * does not filter characters.
     */
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        OutlinedTextField(value = name, onValueChange = onNameChange, modifier = Modifier.fillMaxWidth(), label = { Text("اسم المجموعة*") }, singleLine = true)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = tag, onValueChange = onTagChange, modifier = Modifier.weight(1f), label = { Text("علامة*") }, singleLine = true)
            OutlinedTextField(value = members, onValueChange = onMembersChange, modifier = Modifier.weight(1f), label = { Text("الأعضاء*") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        }
        OutlinedTextField(value = desc, onValueChange = onDescChange, modifier = Modifier.fillMaxWidth(), label = { Text("الوصف القصير") }, singleLine = false)
        OutlinedTextField(value = discord, onValueChange = onDiscordChange, modifier = Modifier.fillMaxWidth(), label = { Text("رابط ديسكورد") }, singleLine = true)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(text = "مفتوح للانضمام")
            Switch(checked = isRecruiting, onCheckedChange = onRecruitingChange)
        }
    }
}

/**
 * Bottom-sheet variant of the group form. Create checks name, tag and member count in that order
 * and shows a short toast for the first blank one; onCreateClick runs only when all three are
 * filled. Dismissing the sheet calls onCancel.
 */
@Composable
fun SocialTabContent(
    name: String, onNameChange: (String) -> Unit,
    tag: String, onTagChange: (String) -> Unit,
    members: String, onMembersChange: (String) -> Unit,
    desc: String, onDescChange: (String) -> Unit,
    discord: String, onDiscordChange: (String) -> Unit,
    isRecruiting: Boolean, onRecruitingChange: (Boolean) -> Unit,
    onCreateClick: () -> Unit,
    onCancel: () -> Unit
) {
    DraggableBottomSheet(
        title = "تأسيس مجموعة جديدة",
        onDismiss = onCancel
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SocialTabContentBody(
                name = name, onNameChange = onNameChange,
                tag = tag, onTagChange = onTagChange,
                members = members, onMembersChange = onMembersChange,
                desc = desc, onDescChange = onDescChange,
                discord = discord, onDiscordChange = onDiscordChange,
                isRecruiting = isRecruiting, onRecruitingChange = onRecruitingChange
            )

            // The context is read during composition, because the toast is raised inside onClick,
            // where LocalContext cannot be read.
            val context = androidx.compose.ui.platform.LocalContext.current
            Button(
                onClick = {
                    if (name.isBlank()) {
                        android.widget.Toast.makeText(context, "يرجى إدخال اسم المجموعة", android.widget.Toast.LENGTH_SHORT).show()
                    } else if (tag.isBlank()) {
                        android.widget.Toast.makeText(context, "يرجى إدخال العلامة (اختصار)", android.widget.Toast.LENGTH_SHORT).show()
                    } else if (members.isBlank()) {
                        android.widget.Toast.makeText(context, "يرجى إدخال عدد الأعضاء", android.widget.Toast.LENGTH_SHORT).show()
                    } else {
                        onCreateClick()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                shape = RoundedCornerShape(30),
                contentPadding = PaddingValues(vertical = 16.dp)
            ) {
                Text("إنشاء المجموعة", fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun EmblemAvatar(overrideRes: Int, name: String, emblem: String, size: Dp, shape: Shape) {
    // A resource id of 0 means no override image. Any other id is drawn tinted white at 80% of the
    // avatar size on a dark green tile, while 0 falls back to the letter avatar.
    if (overrideRes != 0) {
        Box(modifier = Modifier.size(size).clip(shape).background(Color(0xFF0F2A0F)), contentAlignment = Alignment.Center) {
            Image(painter = painterResource(id = overrideRes), contentDescription = null, modifier = Modifier.size(size * 0.8f), colorFilter = ColorFilter.tint(Color.White), contentScale = ContentScale.Fit)
        }
    } else {
        LetterAvatar(name = name, emblem = emblem, size = size, shape = shape)
    }
}


/**
 * Builds the player's own card for the top of the ranking list: it works out XP, rank and the
 * visible callsign, then hands them to SurvivorsSocialCard inside a red section card.
 */
@Composable
private fun LazyItemScope.myCard(
    userProfile: UserProfile?,
    editCallsign: String,
    isAuthenticated: Boolean,
    onRequireSignIn: () -> Unit,
    context: Context,
    showEditProfileDialog: MutableState<Boolean>,
    strings: LauncherStrings
) {
    // “بطاقتي” — society quick card
    val xp = userProfile?.xp ?: 0
    // The XP, which is 0 when there is no profile, is mapped to a pair that is destructured into
    // the two rank names shown on the card.
    val (rankEn, rankAr) = com.example.model.computeSurvivorRank(xp)
    // Fallback chain: a non-blank profile callsign wins, then a non-blank editCallsign, then
    // "Survivor". For example, profile callsign " " with editCallsign "Rex" shows "Rex", and both
    // blank shows "Survivor".
    val visibleCallsign = userProfile?.callsign?.ifBlank { null } ?: editCallsign.ifBlank { "Survivor" }
    TacticalSectionCard(BloodRed) {
        SurvivorsSocialCard(
            visibleCallsign,
            rankEn,
            rankAr,
            userProfile,
            xp,
            isAuthenticated,
            onRequireSignIn,
            context,
            showEditProfileDialog,
            strings
        )
    }
}

/**
 * Builds a plain-text invite containing the callsign and opens the system chooser. runCatching
 * swallows any failure to start the activity, such as no app handling ACTION_SEND, so the tap then
 * does nothing.
 */
private fun shareInvite(visibleCallsign: String, context: Context) {
    val text = "🔥 انضم إليّ في لعبة Zombie 4 Kill!\nاسمي داخل اللعبة: $visibleCallsign\nالرابط الرسمي: https://play.example"
    val i = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
    runCatching { context.startActivity(Intent.createChooser(i, "دعوة صديق")) }
}

@Composable
private fun LazyItemScope.leaderboardHeader(strings: LauncherStrings, leaderboard: List<UserProfile>) {
    // The header shows the number of ranked profiles, for example the header text followed by
    // "(12)".
    Text(
        text = "${strings.leaderboardHeader} (${leaderboard.size})",
        style = MaterialTheme.typography.labelLarge,
        color = WarningAmber,
        fontWeight = FontWeight.Black
    )
}

@Composable
private fun LazyItemScope.createClanItem(
    isAuthenticated: Boolean,
    onRequireSignIn: () -> Unit,
    showCreateClanDialog: MutableState<Boolean>,
    strings: LauncherStrings
) {
    // The button fills the list width and meets the minimum touch size; the tap goes through
    // onCreateClanClick, which may open the create dialog.
    Button(
        onClick = { onCreateClanClick(isAuthenticated, onRequireSignIn, showCreateClanDialog) },
        modifier = Modifier
            .fillMaxWidth()
            .minimumInteractiveComponentSize()
            .testTag("create_clan_btn"),
        colors = ButtonDefaults.buttonColors(containerColor = BloodRed)
    ) {
        CreateClanButtonContent(strings)
    }
}

@Composable
private fun RowScope.CreateClanButtonContent(strings: LauncherStrings) {
    Icon(
        painter = painterResource(id = R.drawable.ic_add),
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(strings.createClan, fontWeight = FontWeight.Bold)
}

/**
 * Signed-out players are sent to sign-in; otherwise the shared flag is set and
 * SurvivorsSocialTabContent shows the create dialog.
 */
private fun onCreateClanClick(isAuthenticated: Boolean, onRequireSignIn: () -> Unit, showCreateClanDialog: MutableState<Boolean>) {
    if (!isAuthenticated) onRequireSignIn() else showCreateClanDialog.value = true
}


/**
 * Fills the ranking list in a fixed order: the player's card, the header, then either an empty
 * notice or one row per profile. The fixed keys "my_card", "lb_hdr" and "lb_empty" share one
 * namespace with the "lb_" plus uid row keys.
 */
private fun LazyListScope.rankItems(
    leaderboard: List<UserProfile>,
    userProfile: UserProfile?,
    editCallsign: String,
    isAuthenticated: Boolean,
    onRequireSignIn: () -> Unit,
    context: Context,
    showEditProfileDialog: MutableState<Boolean>,
    strings: LauncherStrings,
    currentUserId: String?
) {
    item(key = "my_card") {
        myCard(userProfile, editCallsign, isAuthenticated, onRequireSignIn, context, showEditProfileDialog, strings)
    }

    item(key = "lb_hdr") {
        leaderboardHeader(strings, leaderboard)
    }
    // With no profiles, a single keyed notice stands in for the rows, while the card and header
    // still show.
    if (leaderboard.isEmpty()) {
        item(key = "lb_empty") {
            Text(
                text = strings.leaderboardEmpty,
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
                modifier = Modifier.padding(vertical = 8.dp)
            )
        }
    } else {
        // Rows are keyed by uid, and Compose requires unique keys in a lazy list, so the
        // leaderboard must not contain two profiles with the same uid.
        itemsIndexed(
            items = leaderboard,
            key = { i: Int, p: UserProfile -> "lb_${p.uid}" }
        ) { i: Int, profile: UserProfile ->
            leaderboardRow(i, profile, currentUserId)
        }
    }

}

/**
 * Position comes from the list index, so the caller's list order is the ranking order. The row
 * whose uid equals currentUserId is drawn bold in amber.
 */
@Composable
private fun LazyItemScope.leaderboardRow(index: Int, profile: UserProfile, currentUserId: String?) {
    // The signed-in player's own row is highlighted
    val isMe = profile.uid == currentUserId
    // Index 2 with callsign "Rex" and 1500 XP renders "#3  Rex  1500 XP".
    Text(
        text = "#${index + 1}  ${profile.callsign}  ${profile.xp} XP",
        color = if (isMe) WarningAmber else Color.Unspecified,
        fontWeight = if (isMe) FontWeight.Bold else FontWeight.Normal
    )
}

/**
 * Used as the lazy-list key for each clan; the same "clan_" plus id form is also used for the
 * card's test tag.
 */
private fun clanKey(it: Clan): String {
    return "clan_${it.id}"
}

/**
 * Keeps only digit characters and at most three of them, so "12a3456" becomes "123" and "abc"
 * becomes an empty string, which CreateClanButton later reads as 1.
 */
private fun onMembersInput(members: MutableState<String>, it: String) {
            val filtered = it.filter { c -> c.isDigit() }
            members.value = filtered.take(3)
        }

/**
 * Lazy-list key for a lobby message, built from its id, so ids must be unique within the list.
 */
private fun messageKey(it: LobbyMessage): String {
    return "msg_${it.id}"
}

/**
 * Clamps the chat draft to 240 characters on every change.
 */
private fun onChatInputChanged(chatInput: MutableState<String>, it: String) {
                        chatInput.value = it.take(240)
                    }

/**
 * Signed-in players see the normal chat hint; signed-out players see the sign-in hint, matching
 * the send button's sign-in behaviour.
 */
@Composable
private fun chatPlaceholder(isAuthenticated: Boolean, strings: LauncherStrings) {
                        Text(
                            text = if (isAuthenticated) strings.chatPlaceholder
                            else strings.chatSignInPlaceholder
                        )
                    }

private fun onSendClick(
    isAuthenticated: Boolean,
    onRequireSignIn: () -> Unit,
    onSendLobbyMessage: (String, () -> Unit) -> Unit,
    chatInput: MutableState<String>
) {
                    when {
                        !isAuthenticated -> onRequireSignIn()
                        chatInput.value.isNotBlank() -> {
                            onSendLobbyMessage(chatInput.value) { clearChatInput(chatInput) }
                        }
                    }
                }

private fun clearChatInput(chatInput: MutableState<String>) {
                        chatInput.value = ""
                    }


// Button and dialog-action helpers for the profile and clan forms.

@Composable
private fun RowScope.SendButtonLabel(strings: LauncherStrings) {
    Text(
        strings.send,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun hideEditProfileDialog(showEditProfileDialog: MutableState<Boolean>): () -> Unit = { showEditProfileDialog.value = false }

@Composable
private fun onCallsignChange(callsign: MutableState<String>): (String) -> Unit = { value -> callsign.value = value.take(30) }

@Composable
private fun onClanTagChange(clanTag: MutableState<String>): (String) -> Unit = { value -> clanTag.value = value.uppercase(Locale.US).take(8) }

/**
 * The click lambda is remembered per onSaveProfile, but it reads callsign.value and clanTag.value
 * at click time, so it always sends the latest typed text.
 */
@Composable
private fun SaveProfileButton(
    onSaveProfile: (String, String, () -> Unit) -> Unit,
    isBusy: Boolean,
    callsign: MutableState<String>,
    clanTag: MutableState<String>,
    showEditProfileDialog: MutableState<Boolean>,
    strings: LauncherStrings
) {
    // onDone clears the shared flag, which removes the dialog; if the caller never calls it, the
    // dialog stays open.
    val saveClick = remember(onSaveProfile) {
        {
            onSaveProfile(
                callsign.value,
                clanTag.value
            ) {
                showEditProfileDialog.value = false
            }
        }
    }
    // Disabled while busy or when the callsign is empty or only spaces; the text is passed on
    // untrimmed.
    Button(
        onClick = saveClick,
        enabled = !isBusy && callsign.value.trim().isNotBlank()
    ) {
        Text(strings.save)
    }
}

@Composable
private fun CancelEditButton(
    showEditProfileDialog: MutableState<Boolean>,
    strings: LauncherStrings
) {
    // Only clears the flag and calls nothing on the caller, so typed changes are dropped along
    // with the dialog's states.
    val cancelClick = remember { { showEditProfileDialog.value = false } }
    TextButton(onClick = cancelClick) {
        Text(strings.cancel)
    }
}

/**
 * Cuts the group name to 36 characters.
 */
@Composable
private fun onNameChange(name: MutableState<String>): (String) -> Unit = { value -> name.value = value.take(36) }

/**
 * Uppercases with Locale.US before cutting to 6 characters, so "wolves12" becomes "WOLVES".
 */
@Composable
private fun onTagChange(tag: MutableState<String>): (String) -> Unit = { value -> tag.value = value.uppercase(Locale.US).take(6) }

/**
 * Cuts the description to 240 characters; line breaks are allowed, since that field is multi-line.
 */
@Composable
private fun onDescChange(desc: MutableState<String>): (String) -> Unit = { value -> desc.value = value.take(240) }

/**
 * Cuts the link text to 240 characters; it is trimmed, and blank becomes null, only when the form
 * is submitted.
 */
@Composable
private fun onDiscordChange(discord: MutableState<String>): (String) -> Unit = { value -> discord.value = value.take(240) }

@Composable
private fun onRecruitingChange(recruiting: MutableState<Boolean>): (Boolean) -> Unit = { value -> recruiting.value = value }

@Composable
private fun hideCreateClanDialog(showCreateClanDialog: MutableState<Boolean>): () -> Unit = { showCreateClanDialog.value = false }

/**
 * Reads every field at click time. A member count that does not parse, which after onMembersInput
 * can only be an empty string, is sent as 1. A Discord link that is blank after trimming is sent
 * as null.
 */
@Composable
private fun CreateClanButton(
    onCreateClan: (String, String, String, Int, Boolean, String?, () -> Unit) -> Unit,
    isBusy: Boolean,
    name: MutableState<String>,
    tag: MutableState<String>,
    desc: MutableState<String>,
    members: MutableState<String>,
    recruiting: MutableState<Boolean>,
    discord: MutableState<String>,
    showCreateClanDialog: MutableState<Boolean>
) {
    // onDone clears the dialog flag, so the dialog closes only after the caller reports the group
    // as created.
    val createClick = remember(onCreateClan) {
        {
            onCreateClan(
                name.value,
                tag.value,
                desc.value,
                members.value.toIntOrNull() ?: 1,
                recruiting.value,
                discord.value.trim().takeIf { it.isNotBlank() }
            ) {
                showCreateClanDialog.value = false
            }
        }
    }
    // Enabled only when not busy and both name and tag are at least 2 characters after trimming;
    // for example name "A" keeps it disabled, while tag " AB " counts as 2 and passes.
    Button(
        onClick = createClick,
        enabled = !isBusy && name.value.trim().length >= 2 && tag.value.trim().length >= 2,
        content = { CreateClanButtonLabel() }
    )
}

@Composable
private fun CancelCreateClanButton(
    showCreateClanDialog: MutableState<Boolean>
) {
    // Closes without calling onCreateClan, and the form's states are dropped with the dialog.
    val cancelClick = remember { { showCreateClanDialog.value = false } }
    TextButton(onClick = cancelClick, content = { CreateClanCancelLabel() })
}


/**
 * Fills the group list: the create button always comes first, then either an empty notice or one
 * card per clan with admin and owner actions passed through.
 */
private fun LazyListScope.clanItems(
    clans: List<Clan>,
    isAuthenticated: Boolean,
    onRequireSignIn: () -> Unit,
    showCreateClanDialog: MutableState<Boolean>,
    strings: LauncherStrings,
    context: Context,
    isAdmin: Boolean,
    isBusy: Boolean,
    onToggleClanVerified: (Clan) -> Unit,
    currentUserId: String,
    onDeleteClan: (Clan) -> Unit
) {
    // The fixed key "clan_add" must not equal any clan key, because keys share one namespace in the
    // list.
    item(key = "clan_add") {
        createClanItem(isAuthenticated, onRequireSignIn, showCreateClanDialog, strings)
    }

    if (clans.isEmpty()) {
        // The empty notice has no explicit key, so Compose assigns it a default key.
        item {
            TacticalEmptyNotice("لا توجد كلانات بعد. كن أول من يؤسس كلاناً!")
        }
    } else {
        // Each clan is keyed by clanKey, so two clans with the same id would collide in the list.
        items(clans, key = ::clanKey) { clan ->
            // Verified clans get the green accent, the others amber.
            val accent = if (clan.verified) SurvivorGreen else WarningAmber
            TacticalSectionCard(accent, Modifier.testTag("clan_${clan.id}")) {
                // The accent colour, the admin and busy flags and both callbacks are passed
                // through, so the row content can show verify or delete controls.
                SurvivorsSocialClanRowContent(clan, accent, context, isAdmin, isBusy, onToggleClanVerified, currentUserId, onDeleteClan)
            }
        }
    }
}

/**
 * Fills the chat list; items are built from a count and index so the key and content-type helpers
 * can look each message up by index.
 */
private fun LazyListScope.lobbyMessageItems(
    lobbyMessages: List<LobbyMessage>,
    currentUserId: String,
    isAdmin: Boolean,
    onDeleteLobbyMessage: (String) -> Unit,
    timeFmt: SimpleDateFormat
) {
    if (lobbyMessages.isEmpty()) {
        item {
            TacticalEmptyNotice("لا توجد رسائل بعد.")
        }
    } else {
        // Keys must be unique within the list: each message is keyed by its document id.
        items(
            count = lobbyMessages.size,
            key = IndexedItemKey({ _, msg -> messageKey(msg) }, lobbyMessages),
            contentType = IndexedItemContentType(lobbyMessages)
        ) { index ->
            val msg = lobbyMessages[index]
            // isMe is true when the sender uid equals the current user's id. The call returns the
            // row's composable content, which is then invoked at once inside the item.
            LobbyMessageRowContent(isAdmin, msg.senderUid == currentUserId, onDeleteLobbyMessage, msg, timeFmt)()
        }
    }
}

/** The social tab's sub-tabs, in chip order. */
enum class SocialSection { RANK, CLANS, CHAT }

@Composable
private fun editProfileTitle() {
    // The edit dialog reuses the edit button's label as its title, read from the same strings
    // local.
    Text(LocalLauncherStrings.current.editButton, fontWeight = FontWeight.Black)
}

@Composable
private fun createClanTitle() {
    // The create dialog reuses the create button's label as its title.
    Text(LocalLauncherStrings.current.createClan, fontWeight = FontWeight.Black)
}

@Composable
private fun RowScope.CreateClanButtonLabel() {
    // Same fixed label as the bottom-sheet form's create button.
    Text("إنشاء المجموعة", fontWeight = FontWeight.Bold)
}

@Composable
private fun RowScope.CreateClanCancelLabel() {
    Text(LocalLauncherStrings.current.cancel)
}

/** A modal bottom sheet that can be dragged down to dismiss, with [title] above [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DraggableBottomSheet(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(title, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        content()
    }
}

/** [emblem] on a tinted [shape] of [size], or the first letter of [name] when there is no emblem. */
@Composable
fun LetterAvatar(name: String, emblem: String, size: Dp, shape: Shape) {
    // A blank emblem falls back to the first character of name, uppercased with Locale.US; for
    // example emblem "" and name "zed" show "Z". A blank emblem with an empty name shows no text.
    Box(modifier = Modifier.size(size).clip(shape).background(BloodRed.copy(alpha = 0.22f)), contentAlignment = Alignment.Center) {
        Text(emblem.ifBlank { name.take(1).uppercase(Locale.US) }, color = BoneWhite, fontWeight = FontWeight.Black)
    }
}

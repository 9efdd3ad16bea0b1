package com.example.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.R
import com.example.model.Clan
import com.example.model.LobbyMessage
import com.example.model.UserProfile
import com.example.ui.theme.slate700
import com.example.ui.theme.slate800
import com.example.ui.theme.softPurple
import com.example.ui.theme.warningAmber
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun SurvivorsSocialTabContent(
    onSignInWithGoogle: (onSuccess: () -> Unit, onError: (String) -> Unit) -> Unit,
    onSignOut: () -> Unit,
    onStartGame: () -> Unit,
    isLoadingLogin: Boolean,
    verifiedPlayerName: String?
) {
    val context = LocalContext.current
    val strings = rememberLauncherStrings()
    val viewModel: LauncherViewModel = viewModel()
    // This initial value is used until the LiveData emits; every flag is false, so admin and
    // signed-in controls stay hidden on the first frame.
    val uiFlags by viewModel.uiFlags.observeAsState(
        LauncherUiFlags(
            isAdmin = false,
            isAuthenticated = false,
            isAnyActionRunning = false,
            isRipSharing = false
        )
    )
    val clans by viewModel.clans.observeAsState(emptyList())
    val globalPlayers by viewModel.globalPlayers.observeAsState(emptyList())
    val lobbyMessages by viewModel.lobbyMessages.observeAsState(emptyList())
    val errorState by viewModel.error.observeAsState()
    val successState by viewModel.success.observeAsState()
    val isAdmin = uiFlags.isAdmin
    val isAuthenticated = uiFlags.isAuthenticated
    val isAnyActionRunning = uiFlags.isAnyActionRunning
    var activeSocialTab by remember { mutableStateOf(SocialSection.RANK) }
    var showCreateClanDialog by remember { mutableStateOf(false) }
    var showEditProfileDialog by remember { mutableStateOf(false) }
    var chatInputText by remember { mutableStateOf("") }
    // Remembered so the formatter is built once per composition; the default locale is read only
    // at that point. "HH:mm" gives 24-hour time, e.g. 21:05.
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Keyed on Unit, so the refresh runs once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshSocialTabData()
    }
    // Clearing resets the error to null, so posting the same message again still changes the key
    // and runs this effect again.
    LaunchedEffect(errorState) { errorState?.let { viewModel.clearError() } }
    // Same pattern as the error effect: clearing to null lets an identical success message be
    // handled again.
    LaunchedEffect(successState) { successState?.let { viewModel.clearSuccess() } }
    val myProfile = authManager.currentUser.value
    // Used by the clan add item and the chat sign-in button; it reports through the view model's
    // error state.
    val onRequireSignIn = {
        viewModel.setError(strings.actionRequiresSignIn)
    }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            ClickUpLauncherHeaderRow(strings = strings,
                myProfile = myProfile,
                onProfileAvatarClick = { if (myProfile != null) showEditProfileDialog = true }
            )
            Spacer(Modifier.height(12.dp))
            ScrollableTabRow(
                selectedTabIndex = SocialSection.entries.indexOf(activeSocialTab).coerceAtLeast(0),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, slate700, RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp)),
                edgePadding = 0.dp,
                containerColor = slate800.copy(alpha = 0.6f),
                contentColor = softPurple,
                indicator = { tabPositions ->
                    TabRowDefaults.SecondaryIndicator(
                        modifier = Modifier
                            .tabIndicatorOffset(tabPositions[SocialSection.entries.indexOf(activeSocialTab).coerceAtLeast(0)]),
                        color = softPurple,
                        height = 3.dp
                    )
                }
            ) {
                SocialSection.entries.forEach { tab ->
                    Tab(
                        selected = activeSocialTab == tab,
                        onClick = { activeSocialTab = tab },
                        text = {
                            SocialTabLabel(tab, strings)
                        }
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                when (activeSocialTab) {
                    SocialSection.RANK -> {
                        rankItems(
                            globalPlayers = globalPlayers,
                            context = context
                        )
                    }
                    SocialSection.CLANS -> {
                        clanItems(
                            clans = clans,
                            isAuthenticated = isAuthenticated,
                            onRequireSignIn = onRequireSignIn,
                            showCreateClanDialog = { showCreateClanDialog = it },
                            strings = strings,
                            context = context,
                            isAdmin = isAdmin,
                            isBusy = isAnyActionRunning,
                            onToggleClanVerified = { viewModel.toggleClanVerified(it) },
                            currentUserId = authManager.getCurrentUserId(),
                            onDeleteClan = { viewModel.deleteClanAsAdmin(it) }
                        )
                    }
                    SocialSection.CHAT -> {
                        lobbyMessageItems(
                            lobbyMessages = lobbyMessages,
                            currentUserId = authManager.getCurrentUserId(),
                            isAdmin = isAdmin,
                            onDeleteLobbyMessage = { viewModel.deleteLobbyMessageAsAdmin(it) },
                            timeFmt = timeFmt
                        )
                    }
                }
            }
            // The input area is shown only on the chat tab; the other tabs use the full list
            // height.
            if (activeSocialTab == SocialSection.CHAT) {
                Spacer(Modifier.height(8.dp))
                if (isAuthenticated) {
                    OutlinedTextField(
                        value = chatInputText,
                        onValueChange = { chatInputText = it },
                        placeholder = strings.lobbyMessageHint,
                        strings = strings,
                        currentUserId = authManager.getCurrentUserId(),
                        allPlayers = globalPlayers,
                        singleLine = false,
                        maxLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                        trailingIcon = {
                            IconButton(
                                onClick = {
                                    viewModel.sendLobbyMessage(chatInputText)
                                    chatInputText = ""
                                },
                                enabled = chatInputText.isNotBlank()
                            ) {
                                Icon(painterResource(R.drawable.ic_send), contentDescription = "Отправить", tint = softPurple)
                            }
                        }
                    )
                 } else {
                    Button(
                        onClick = onRequireSignIn,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = softPurple)
                    ) {
                        Text(strings.signInToSendMessage)
                    }
                }
            }
        }
    if (showCreateClanDialog) {
        CreateClanDialog(
            onDismiss = { showCreateClanDialog = false },
            onCreate = { name, tag, desc, members, discord, recruiting ->
                viewModel.createClan(name, tag, desc, members, discord, recruiting)
                showCreateClanDialog = false
            },
            strings = strings
        )
    }
    // Also checks the profile, so the dialog is dropped if the profile becomes null while it is
    // open.
    if (showEditProfileDialog && myProfile != null) {
        EditProfileDialog(
            currentProfile = myProfile,
            onDismiss = { showEditProfileDialog = false },
            onSave = { callsign, clanTag ->
                viewModel.updateProfile(callsign, clanTag)
                showEditProfileDialog = false
            },
            strings = strings
        )
    }
}

@Composable
private fun SocialTabLabel(tab: SocialSection, strings: LauncherStrings) {
    Text(
        text = when (tab) {
            SocialSection.RANK -> strings.socialRank
            SocialSection.CLANS -> strings.socialClans
            SocialSection.CHAT -> strings.socialChat
        }, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall )
}

private fun LazyListScope.clanItems(
    clans: List<Clan>,
    isAuthenticated: Boolean,
    onRequireSignIn: () -> Unit,
    showCreateClanDialog: (Boolean) -> Unit,
    strings: LauncherStrings,
    context: Context,
    isAdmin: Boolean,
    isBusy: Boolean,
    onToggleClanVerified: (Clan) -> Unit,
    currentUserId: String,
    onDeleteClan: (Clan) -> Unit
) {
    // The fixed key "clan_add" must not equal any clan id, because keys share one namespace in the
    // list.
    item(key = "clan_add") {
        clanAddItem(isAuthenticated, onRequireSignIn, showCreateClanDialog, strings)
    }

    // The add item is emitted first in both branches, so it stays visible when there are no clans.
    if (clans.isEmpty()) {
        item {
            emptyClansContent()
        }
    } else {
        // Keying by id keeps each row's state attached to its clan when the list changes order.
        // Ids must be unique within the list.
        items(clans, key = { it.id }) { clan ->
            clanRow(clan, context, isAdmin, isBusy, onToggleClanVerified, currentUserId, onDeleteClan)
        }
    }
}

private fun LazyListScope.lobbyMessageItems(
    lobbyMessages: List<LobbyMessage>,
    currentUserId: String,
    isAdmin: Boolean,
    onDeleteLobbyMessage: (LobbyMessage) -> Unit,
    timeFmt: SimpleDateFormat
) {
    if (lobbyMessages.isEmpty()) {
        item {
            emptyLobbyContent()
        }
    } else {
        // Keys must be unique within the list. A message without an id is keyed by the pair of its
        // timestamp hash and text hash, e.g. (hash of time, hash of "hi").
        items(lobbyMessages, key = { it.id ?: (it.timestampMs.hashCode() to it.text.hashCode()) }) { msg ->
            lobbyMessageRow(msg, currentUserId, isAdmin, onDeleteLobbyMessage, timeFmt)
        }
    }
}

@Composable
private fun ClanTagLabel(myProfile: UserProfile?) {
    Text(text = "[${myProfile?.clanTag}]", style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp), color = warningAmber, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp))
}

@Composable
private fun XpLabel(xp: Int) {
    Text(
        text = "$xp XP",
        style = MaterialTheme.typography.labelMedium,
        color = warningAmber,
        fontWeight = FontWeight.Black,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

@Composable
private fun RowScope.EditCardButtonContent(strings: LauncherStrings) {
    Icon(painterResource(R.drawable.ic_edit), contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(strings.editCard, style = MaterialTheme.typography.labelSmall)
}

@Composable
private fun RowScope.InviteFriendButtonContent(strings: LauncherStrings) {
    Icon(painterResource(R.drawable.ic_share), contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(strings.inviteFriend, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
}

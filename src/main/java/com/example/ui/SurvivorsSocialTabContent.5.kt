package com.example.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.model.Clan
import com.example.model.LobbyMessage
import com.example.model.UserProfile
import com.example.ui.theme.bloodRed
import com.example.ui.theme.warningAmber
import kotlin.text.take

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
    // Signed-out users or users without a profile get a rank computed from zero XP.
    val (rankEn, rankAr) = com.example.model.computeSurvivorRank(xp)
    // Callsign fallback order is the profile callsign, then the edit field, then "Survivor". Blank
    // values count as missing, so a whitespace-only callsign is skipped.
    val visibleCallsign = userProfile?.callsign?.ifBlank { null } ?: editCallsign.ifBlank { "Survivor" }
    TacticalSectionCard(bloodRed) {
        MyCardContent(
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

private fun onEditProfileClick(isAuthenticated: Boolean, onRequireSignIn: () -> Unit, showEditProfileDialog: MutableState<Boolean>) {
    // Signed-out users are routed to sign-in instead of opening the dialog.
    if (!isAuthenticated) onRequireSignIn() else setShowEditProfileDialog(showEditProfileDialog, true)
}

private fun shareInvite(visibleCallsign: String, context: Context) {
    val text = "🔥 انضم إليّ في لعبة Zombie 4 Kill!\nاسمي داخل اللعبة: $visibleCallsign\nالرابط الرسمي: https://play.example"
    val i = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
    // Any exception from launching the chooser is swallowed, so a failed share does nothing
    // visible.
    runCatching { context.startActivity(Intent.createChooser(i, "دعوة صديق")) }
}

@Composable
private fun LazyItemScope.leaderboardHeader(strings: LauncherStrings, leaderboard: List<UserProfile>) {
    Text(
        text = "${strings.leaderboardHeader} (${leaderboard.size})",
        style = MaterialTheme.typography.labelLarge,
        color = warningAmber,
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
    Button(
        onClick = { onCreateClanClick(isAuthenticated, onRequireSignIn, showCreateClanDialog) },
        modifier = Modifier
            .fillMaxWidth()
            .minimumInteractiveComponentSize()
            .testTag("create_clan_btn"),
        colors = ButtonDefaults.buttonColors(containerColor = bloodRed)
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

private fun onCreateClanClick(isAuthenticated: Boolean, onRequireSignIn: () -> Unit, showCreateClanDialog: MutableState<Boolean>) {
    // Same sign-in gate as profile editing.
    if (!isAuthenticated) onRequireSignIn() else setShowCreateClanDialog(showCreateClanDialog, true)
}


private fun LazyListScope.addCommunityItems(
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
    // Item keys use distinct prefixes ("my_card", "lb_", "clan_", "msg_"), so they never collide
    // within one list.
    item(key = "my_card") {
        myCard(userProfile, editCallsign, isAuthenticated, onRequireSignIn, context, showEditProfileDialog, strings)
    }

    item(key = "lb_hdr") {
        leaderboardHeader(strings, leaderboard)
    }
    // An empty leaderboard gets one placeholder row instead of no rows. The header above still
    // shows the count, here 0.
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
        itemsIndexed(
            items = leaderboard,
            key = { i: Int, p: UserProfile -> "lb_${p.uid}" }
        ) { i: Int, profile: UserProfile ->
            leaderboardRow(i, profile, currentUserId)
        }
    }

}

@Composable
private fun LazyItemScope.leaderboardRow(index: Int, profile: UserProfile, currentUserId: String?) {
    // The signed-in player's own row is highlighted
    val isMe = profile.uid == currentUserId
    Text(
        text = "#${index + 1}  ${profile.callsign}  ${profile.xp} XP",
        color = if (isMe) warningAmber else Color.Unspecified,
        fontWeight = if (isMe) FontWeight.Bold else FontWeight.Normal
    )
}

private fun clanKey(it: Clan): String {
    return "clan_${it.id}"
}

private fun onMembersInput(members: MutableState<String>, it: String) {
            // Only digits are kept and at most three, so the value stays within 0 to 999. For
            // example, pasting "12a45" gives "124".
            val filtered = it.filter { c -> c.isDigit() }
            setMembers(members, filtered.take(3))
        }

private fun messageKey(it: LobbyMessage): String {
    return "msg_${it.id}"
}

private fun onChatInputChanged(chatInput: MutableState<String>, it: String) {
                        // Input is cut to 240 characters, including pasted text.
                        setChatInput(chatInput, it.take(240))
                    }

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
                    // Signed-out users are sent to sign-in first. Blank messages are dropped
                    // without feedback.
                    when {
                        !isAuthenticated -> onRequireSignIn()
                        getChatInput(chatInput).isNotBlank() -> {
                            // The field is cleared only when the sender invokes the callback, so
                            // the text stays until the sender calls it.
                            onSendLobbyMessage(getChatInput(chatInput)) { clearChatInput(chatInput) }
                        }
                    }
                }

private fun clearChatInput(chatInput: MutableState<String>) {
                        setChatInput(chatInput, "")
                    }

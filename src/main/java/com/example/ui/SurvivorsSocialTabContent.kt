package com.example.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.model.UserProfile
import com.example.ui.theme.BloodRed
import com.example.ui.theme.BloodRedBright
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber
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
    // Both rows are emitted straight into the caller's layout, which decides how the header and
    // button rows stack.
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
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // The amber chip is drawn only for a non-blank tag, so no empty box appears
                    // for players without a clan.
                    if (!myProfile?.clanTag.isNullOrBlank()) {
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = WarningAmber.copy(alpha = 0.18f),
                        ) {
                            ClanTagLabel(myProfile)
                        }
                    }
                    Text(
                        text = displayCallsign,
                        color = BoneWhite,
                        fontWeight = FontWeight.Black,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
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
            XpBadge(xp = xp)
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            onClick = { onEditProfileClick(isAuthenticated, onRequireSignIn, showEditProfileDialog) },
            modifier = Modifier
                .weight(1f)
                .minimumInteractiveComponentSize()
                .testTag("edit_survivor_card_btn"),
        ) {
            editButtonLabel(strings)
        }

        Button(
            onClick = { inviteFriendOnClick(displayCallsign, context) },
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

@Composable
private fun ClanTagLabel(myProfile: UserProfile?) {
    // Repeats the caller's check so this label draws nothing on a null or blank tag wherever it is
    // placed.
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

private fun onEditProfileClick(
    isAuthenticated: Boolean,
    onRequireSignIn: () -> Unit,
    showEditProfileDialog: MutableState<Boolean>,
) {
    // Signed-out users get the sign-in callback instead, so the edit dialog opens only for an
    // authenticated player.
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
    // The chooser shows the app picker on every tap rather than reusing a default share target;
    // only the callsign is sent as plain text.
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

/*
 * Draws one lobby chat message as a Compose row, built from the message, two permission flags, a
 * delete callback and a shared date formatter held in the constructor. Calling invoke emits a
 * header line of badge, clan tag, sender and time, then the message text, with a delete button to
 * the right. The button's click handler wraps the callback and message in a DeleteMessageAction,
 * which reports the message id.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.LobbyMessage
import com.example.ui.theme.BloodRedBright
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.MutedRose
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber

import java.text.SimpleDateFormat

// One lobby chat message: admin badge, clan tag, sender, time and text,
// plus a delete button for admins or the message's author.
class LobbyMessageRowContent(
    val isAdmin: Boolean,
    val isMine: Boolean,
    val onDeleteLobbyMessage: (String) -> Unit,
    val msg: LobbyMessage,
    val timeFmt: SimpleDateFormat
) {
    @Composable
    operator fun invoke() {
        // SpaceBetween with the weighted column keeps the delete button at the right edge, and Top
        // alignment keeps it level with the header when the text wraps.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the column all width the button leaves, so long text wraps instead
            // of pushing the button off screen.
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The same badge flag also turns the sender name red below.
                    if (msg.isAdminBadge) {
                        Text(
                            "ADMIN",
                            color = BloodRedBright,
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp)
                        )
                    }
                    // isNullOrBlank skips null, empty and whitespace-only tags, so no bare "[]" is
                    // drawn; a tag "ABC" shows as "[ABC]".
                    if (!msg.clanTag.isNullOrBlank()) {
                        Text(
                            "[" + msg.clanTag + "]",
                            color = WarningAmber,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
                        )
                    }
                    Text(
                        msg.senderName,
                        color = if (msg.isAdminBadge) BloodRedBright else SurvivorGreen,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The time appears only when createdAt is set and toDate returns non-null;
                    // otherwise the header simply omits it.
                    msg.createdAt?.toDate()?.let { date ->
                        Text(
                            timeFmt.format(date),
                            color = MutedRose,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp)
                        )
                    }
                }
                Text(
                    msg.text,
                    color = BoneWhite,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Shown when either flag is true; with neither, no button is emitted and the column
            // takes the full width.
            if (isAdmin || isMine) {
                IconButton(
                    onClick = remember(onDeleteLobbyMessage, msg) {
                        // remember keyed on the callback and msg reuses this action across
                        // recompositions until either key changes, so IconButton keeps the same
                        // onClick.
                        DeleteMessageAction(onDeleteLobbyMessage, msg)
                    },
                    modifier = Modifier.size(28.dp)
                ) {
                    // The description gives screen readers a label for this icon-only button.
                    Icon(Icons.Default.Delete, contentDescription = "Delete")
                }
            }
        }
    }
}

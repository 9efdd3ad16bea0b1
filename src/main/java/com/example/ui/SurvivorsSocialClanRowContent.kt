/*
 * Renders the inside of one clan card: a header row with a tag badge, the name and a recruiting
 * badge, then an optional description, a leader and member-count line, and a row of actions. These
 * are emitted as sibling nodes with no wrapping column, so the caller's layout decides how they
 * stack. The isAdmin flag and a match between the clan's leader and the current user decide which
 * actions appear. The clan itself is never changed here; actions go out through the callbacks.
 */
package com.example.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.model.Clan
import com.example.ui.theme.BoneWhite as boneWhite
import com.example.ui.theme.MutedRose as mutedRose
import com.example.ui.theme.SurvivorGreen as survivorGreen

@Composable
internal fun SurvivorsSocialClanRowContent(
    clan: Clan,
    accent: Color,
    context: Context,
    isAdmin: Boolean,
    isBusy: Boolean,
    onToggleClanVerified: (Clan) -> Unit,
    currentUserId: String,
    onDeleteClan: (Clan) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this group all the width left beside the recruiting badge, so a long
        // name is cut short instead of pushing the badge out of the row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tag badge uses the accent colour at 20% alpha for its fill and at full strength
            // for its border and text.
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = accent.copy(alpha = 0.2f),
                border = BorderStroke(1.dp, accent),
            ) { androidx.compose.material3.Text(clan.tag, color = accent, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) }
            // The check mark is part of the same string as the name, so with maxLines = 1 and
            // Ellipsis a long name can hide the mark.
            androidx.compose.material3.Text(
                if (clan.verified) "${clan.name} ✓" else clan.name,
                color = boneWhite,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // The badge is green when clan.recruiting is true and rose otherwise, with a 16% alpha
        // background in the same hue as its text.
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = if (clan.recruiting) survivorGreen.copy(alpha = 0.16f) else mutedRose.copy(alpha = 0.16f),
        ) { androidx.compose.material3.Text(if (clan.recruiting) "مفتوح" else "مغلق", color = if (clan.recruiting) survivorGreen else mutedRose, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)) }
    }
    // Blank or whitespace-only descriptions are skipped, so they leave no empty text line.
    if (clan.description.isNotBlank()) androidx.compose.material3.Text(clan.description, color = mutedRose, style = MaterialTheme.typography.bodySmall)
    androidx.compose.material3.Text("القائد: ${clan.leaderName}  •  الأعضاء: ${clan.memberCount}", color = boneWhite.copy(alpha = 0.85f), style = MaterialTheme.typography.labelSmall)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // isNullOrBlank rejects a null URL as well as an empty or whitespace one, so the button
        // appears only when discordUrl has visible text.
        if (!clan.discordUrl.isNullOrBlank()) {
            // The click handler is the value OpenDiscordLink returns for this context and clan,
            // built during composition.
            OutlinedButton(
                onClick = OpenDiscordLink(context, clan),
                modifier = Modifier.minimumInteractiveComponentSize(),
                content = { androidx.compose.material3.Text("Discord", style = MaterialTheme.typography.labelSmall) },
            )
        }
        // Only admins see the verify toggle, and its label is drawn by OutlinedButtonLabel from
        // the same clan.
        if (isAdmin) {
            OutlinedButton(
                onClick = OnToggleClanVerified(onToggleClanVerified, clan),
                modifier = Modifier.minimumInteractiveComponentSize(),
                enabled = !isBusy,
                content = { OutlinedButtonLabel(clan = clan) },
            )
        }
        // Admins and the clan's leader may delete the clan.
        if (isAdmin || clan.leaderUid == currentUserId) {
            // Like the verify button, this icon is disabled while isBusy is true, so it takes no
            // clicks until that flag clears.
            IconButton(
                onClick = OnDeleteClan(onDeleteClan, clan),
                enabled = !isBusy,
                content = { Icon(painterResource(R.drawable.ic_delete), contentDescription = "Delete", tint = MaterialTheme.colorScheme.error) },
            )
        }
    }
}

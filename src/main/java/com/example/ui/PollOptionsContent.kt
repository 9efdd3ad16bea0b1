/*
 * Renders one community poll as a card. ArenaPollItem narrows the full vote list to this poll and
 * finds the current user's vote. PollOptionsContent then draws the question with an open/closed
 * badge, one tappable bar per option sized by its share of votes, and a total count. A tap goes to
 * the sign-in callback when the user is not authenticated, otherwise to the vote callback as an
 * option index. Nothing is stored here; every count is recomputed from the votes passed in on each
 * composition.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.model.CommunityPoll
import com.example.model.PollOption
import com.example.model.PollVote
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.BloodRed
import com.example.ui.theme.MutedRose
import com.example.ui.theme.SurvivorGreen

/**
 * One poll card: [PollOptionsContent] over this poll's share of [votes], marking the vote of
 * [currentUserId]; a tap on an option hands it to [onVote].
 */
@Composable
fun ArenaPollItem(
    poll: CommunityPoll,
    votes: List<PollVote>,
    currentUserId: String,
    busy: Boolean,
    isAuthenticated: Boolean,
    onRequireSignIn: () -> Unit,
    onVote: (PollOption) -> Unit,
) {
    // Votes for other polls are dropped first, so the total and per-option counts below cover only
    // this poll.
    val votesForPoll = votes.filter { it.pollId == poll.id }
    TacticalSectionCard(accent = BloodRed) {
        // The poll id passed back by the content is ignored; the index is looked up in
        // poll.options to build the PollOption, so it must be a valid index of that list. If the
        // user has several votes for this poll, myVote takes the first one.
        PollOptionsContent(
            poll = poll,
            totalVotes = votesForPoll.size,
            votesForPoll = votesForPoll,
            myVote = votesForPoll.firstOrNull { it.userId == currentUserId },
            isBusy = busy,
            isAuthenticated = isAuthenticated,
            onRequireSignIn = onRequireSignIn,
            onVotePoll = { _, index -> onVote(PollOption(index, poll.options[index])) },
        )
    }
}

/**
 * Draws a poll from counts that the caller supplies; totalVotes should equal votesForPoll.size,
 * since each option's fraction divides its count by that total.
 */
@Composable
private fun PollOptionsContent(
    poll: CommunityPoll,
    totalVotes: Int,
    votesForPoll: List<PollVote>,
    myVote: PollVote?,
    isBusy: Boolean,
    isAuthenticated: Boolean,
    onRequireSignIn: () -> Unit,
    onVotePoll: (String, Int) -> Unit,
) {
    // The question takes the remaining width through weight, so a long question wraps instead of
    // pushing the status badge off the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = poll.question,
            color = BoneWhite,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(6.dp))
        // Both the badge colour and its label switch on poll.open: green while open, muted rose
        // once closed.
        Surface(
            color = (if (poll.open) SurvivorGreen else MutedRose).copy(alpha = 0.16f),
            shape = RoundedCornerShape(6.dp)
        ) { Text("الرأي العام • ${if (poll.open) "مفتوح" else "مغلق"}", color = if (poll.open) SurvivorGreen else MutedRose, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) }
    }
    poll.options.forEachIndexed { index, option ->
        val count = votesForPoll.count { it.optionIndex == index }
        // With no votes every fraction is 0 rather than NaN from 0/0; with votes, 3 of 12 gives
        // 0.25.
        val fraction = if (totalVotes == 0) 0f else count / totalVotes.toFloat()
        // When myVote is null the comparison is null against an Int, so no option is marked for a
        // user who has not voted.
        val selected = myVote?.optionIndex == index
        Box(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF140608))
                .border(1.dp, if (selected) SurvivorGreen else BloodRed.copy(alpha = 0.28f), RoundedCornerShape(10.dp))
                .clickable(enabled = poll.open && !isBusy) {
                    // The tap is enabled only on open polls that are not busy; even then, an
                    // unauthenticated tap only asks for sign-in and casts no vote.
                    if (!isAuthenticated) {
                        onRequireSignIn()
                    } else {
                        onVotePoll(poll.id, index)
                    }
                }
                .testTag("poll_option_${poll.id}_$index")
        ) {
            // Bar filled in proportion to the option's share of votes
            if (fraction > 0f) {
                // The fill bar is composed before the label row, so the text is drawn over it;
                // options with no votes skip the bar entirely.
                Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background((if (selected) SurvivorGreen else BloodRed).copy(alpha = 0.26f)))
            }
            Row(Modifier.fillMaxWidth().fillMaxHeight().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(if (selected) "✓ $option" else option, color = if (selected) SurvivorGreen else BoneWhite, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The percentage is truncated, not rounded: 1 of 3 votes shows 33% (1), so the
                // shown percentages can add up to less than 100.
                Text("${(fraction * 100).toInt()}% ($count)", color = MutedRose, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
            }
        }
    }
    // The total printed below the options counts only this poll's votes, as filtered by the
    // caller.
    Text("إجمالي الأصوات: $totalVotes", color = MutedRose, style = MaterialTheme.typography.labelSmall)
}

/*
 * Renders the arena tab of a launcher hub as one height-capped lazy list: a daily check-in tile, a
 * code-redeem box, live event cards and polls, each section present only when its flag in the
 * launcher config is on. The tab function holds the only local state (a clock tick and the code
 * being typed); everything else arrives as parameters, and every action goes out through callbacks
 * such as sign-in, check-in, redeem and vote. Signed-out users can still press the check-in and
 * redeem buttons, which then ask for sign-in instead. Event cards read the shared tick to refresh
 * their countdowns, and two small card helpers give every section the same framed look. A separate
 * notice composable shows the outcome of the last hub action.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import com.example.data.formatCountdownMillis
import com.example.data.formatShortDate
import com.example.model.CommunityEvent
import com.example.model.CommunityPoll
import com.example.model.LauncherConfig
import com.example.ui.theme.BloodRed
import com.example.ui.theme.BloodRedBright
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.MutedRose
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber
import java.util.Locale

/**
 * Sections appear in a fixed order: check-in, redeem, events, polls, and a fallback notice when
 * all four flags are off. The list is capped at 430dp, so longer content scrolls inside it.
 */
@Composable
internal fun ArenaEventsTabContent(
    config: LauncherConfig,
    isAuthenticated: Boolean,
    currentUserId: String,
    isBusy: Boolean,
    myProfile: com.example.model.UserProfile?,
    myClaims: List<com.example.model.RedeemClaim>,
    events: List<CommunityEvent>,
    polls: List<CommunityPoll>,
    pollVotes: List<com.example.model.PollVote>,
    onRequireSignIn: () -> Unit,
    onDailyCheckIn: () -> Unit,
    onRedeemCode: (String, () -> Unit) -> Unit,
    onVotePoll: (CommunityPoll, com.example.model.PollOption) -> Unit,
) {
    val strings = LocalLauncherStrings.current
    // Only active events are shown.
    val activeEvents = remember(events) { events.filter { it.active } }
    // 1-second tick so countdown chips on event cards stay live; skipped
    // when there are no active events.
    var nowMillis by remember { androidx.compose.runtime.mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the count of active events, so the loop restarts only when that count changes. With
    // zero events the effect returns at once and nowMillis stays at its last value.
    LaunchedEffect(activeEvents.size) {
        if (activeEvents.isEmpty()) return@LaunchedEffect
        while (true) {
            nowMillis = System.currentTimeMillis()
            kotlinx.coroutines.delay(1_000L)
        }
    }

    // Today's UTC date — used to render the "completed" state on the daily
    // check-in tile.
    val todayUtc = remember(nowMillis / 86_400_000L) {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }
        fmt.format(java.util.Date())
    }
    // With no profile, null never equals the non-null date string, so this is false and the tile
    // shows as not completed.
    val checkedInToday = myProfile?.lastCheckInDay == todayUtc
    val currentStreak = myProfile?.streak ?: 0

    // Held with plain remember, so the typed code survives recomposition but not leaving the
    // composition.
    var codeInput by remember { mutableStateOf("") }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 430.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (config.checkInEnabled) {
            item(key = "checkin") {
                TacticalSectionCard(accent = WarningAmber) {
                    Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(strings.checkInTitle, color = BoneWhite, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleSmall)
                            Text(
                                if (isAuthenticated) "سلسلتك: $currentStreak يوم • إجمالي XP: ${myProfile?.xp ?: 0}"
                                else "سجّل الدخول بحساب Google لجمع نقاط XP يومياً",
                                color = MutedRose,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = WarningAmber.copy(alpha = 0.16f),
                            border = androidx.compose.foundation.BorderStroke(1.dp, WarningAmber.copy(alpha = 0.55f)),
                        ) {
                            Text(
                                "${currentStreak}D",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = WarningAmber,
                                fontWeight = FontWeight.Black,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    // Weekly calendar — current week only.
                    val streakDays = if (currentStreak == 0) 0 else (currentStreak - 1) % 7 + 1
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        for (d in 1..7) {
                            val done = d <= streakDays
                            Box(
                                modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                                    .background(if (done) SurvivorGreen.copy(alpha = 0.22f) else Color(0xFF140709))
                                    .border(1.dp, if (done) SurvivorGreen.copy(alpha = 0.7f) else BloodRed.copy(alpha = 0.22f), RoundedCornerShape(8.dp))
                                    .padding(vertical = 6.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text("D$d", color = if (done) SurvivorGreen else MutedRose, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
                                    // Finished days show a check mark. Open days show a reward
                                    // that starts at 50 and grows by 25 per day, so D1 is +50 and
                                    // D7 is 50 + 6 × 25 = +200.
                                    Text(if (done) "✓" else "+${50 + (d - 1) * 25}", color = if (done) BoneWhite else WarningAmber, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp))
                                }
                            }
                        }
                    }
                    // The button stays enabled for signed-out users so a tap can route them to
                    // sign-in. Signed-in users lose it once they have checked in today, and
                    // everyone loses it while isBusy.
                    Button(
                        onClick = { if (!isAuthenticated) onRequireSignIn() else onDailyCheckIn() },
                        enabled = !isBusy && (!isAuthenticated || !checkedInToday),
                        modifier = Modifier.fillMaxWidth().minimumInteractiveComponentSize().testTag("daily_checkin_button"),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (checkedInToday) Color(0xFF1E3A2A) else WarningAmber,
                            contentColor = if (checkedInToday) SurvivorGreen else Color(0xFF140606),
                        ),
                    ) {
                        Text(
                            when {
                                !isAuthenticated -> strings.checkInSignIn
                                checkedInToday -> strings.checkInDone
                                else -> strings.checkInClaim
                            },
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
            }
        }

        if (config.redeemEnabled) {
            item(key = "redeem") {
                TacticalSectionCard(accent = SurvivorGreen) {
                    Text(strings.redeemTitle, color = BoneWhite, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleSmall)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        OutlinedTextField(
                            value = codeInput,
                            onValueChange = { codeInput = it.uppercase(Locale.US).take(32) },
                            modifier = Modifier.weight(1f).testTag("redeem_code_input"),
                            placeholder = { Text("", color = MutedRose) },
                            singleLine = true,
                        )
                        // Signed in, the button needs at least three non-space characters. The
                        // click also ignores blank text. The text is sent as typed, and the second
                        // argument is a lambda the handler can call to empty the field.
                        Button(
                            onClick = {
                                if (!isAuthenticated) onRequireSignIn()
                                else if (codeInput.isNotBlank()) onRedeemCode(codeInput) { codeInput = "" }
                            },
                            enabled = !isBusy && (!isAuthenticated || codeInput.trim().length >= 3),
                            modifier = Modifier.minimumInteractiveComponentSize().testTag("redeem_code_button"),
                            colors = ButtonDefaults.buttonColors(containerColor = SurvivorGreen, contentColor = Color(0xFF06150C)),
                        ) { Text(strings.redeemBtn, fontWeight = FontWeight.Black) }
                    }
                    // Up to three of my claimed codes
                    if (myClaims.isNotEmpty()) {
                        Spacer(Modifier.height(2.dp))
                        // The count covers every claim, while only the first three are listed
                        // below it.
                        Text("أكوادك المستلمة (${myClaims.size}):", color = MutedRose, style = MaterialTheme.typography.labelSmall)
                        myClaims.take(3).forEach { c ->
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text("• ${c.code} — ${c.rewardLabel}", color = SurvivorGreen, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                // The XP badge appears only when the bonus is positive. Zero or
                                // negative bonuses show just the code and label.
                                if (c.xpBonus > 0) Text("+${c.xpBonus} XP", color = WarningAmber, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }

        if (config.eventsEnabled) {
            item(key = "events_header") {
                Text("${strings.eventsHeader} (${activeEvents.size})", color = BloodRedBright, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 2.dp, vertical = 2.dp))
            }
            if (activeEvents.isEmpty()) {
                item(key = "events_empty") { TacticalEmptyNotice(LocalLauncherStrings.current.emptyEvents) }
            } else {
                // Keys get an "ev_" prefix so they never clash with poll keys or the fixed section
                // keys. A lazy list needs each key to be unique.
                items(activeEvents, key = { "ev_" + it.id }) { ev ->
                    ArenaEventItem(event = ev, nowMillis = nowMillis)
                }
            }
        }

        if (config.pollsEnabled) {
            item(key = "polls_header") {
                Text("${strings.pollsHeader} (${polls.size})", color = BloodRedBright, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 2.dp, vertical = 2.dp))
            }
            if (polls.isEmpty()) {
                item(key = "polls_empty") { TacticalEmptyNotice(LocalLauncherStrings.current.emptyEvents) }
            } else {
                // Each item's vote callback captures its own poll, so the outer handler gets both
                // the poll and the chosen option.
                items(polls, key = { "poll_" + it.id }) { poll ->
                    ArenaPollItem(
                        poll = poll,
                        votes = pollVotes,
                        currentUserId = currentUserId,
                        busy = isBusy,
                        isAuthenticated = isAuthenticated,
                        onRequireSignIn = onRequireSignIn,
                        onVote = { opt -> onVotePoll(poll, opt) },
                    )
                }
            }
        }

        // Shown only when all four section flags are off. In that case this unkeyed item is the
        // whole list.
        if (!config.checkInEnabled && !config.redeemEnabled && !config.eventsEnabled && !config.pollsEnabled) {
            item {
                TacticalEmptyNotice("")
            }
        }
    }
}

/**
 * One event card: title, description, reward and a countdown to the start while the event has not
 * begun, then to its end; [nowMillis] is the tab's 1-second tick.
 */
@Composable
fun ArenaEventItem(event: CommunityEvent, nowMillis: Long) {
    // The comparison is inclusive, so at exactly the start instant the card switches to counting
    // down to the end.
    val started = nowMillis >= event.startsAtMillis
    TacticalSectionCard(accent = BloodRedBright, modifier = Modifier.testTag("event_${event.id}")) {
        Text(event.title, color = BoneWhite, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleSmall)
        if (event.description.isNotBlank()) {
            Text(event.description, color = MutedRose, style = MaterialTheme.typography.bodySmall)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // When there is no reward the Text is empty but keeps its weighted space, so the
            // countdown chip stays at the end of the row.
            Text(if (event.reward.isNotBlank()) "🎁 ${event.reward}" else "", color = WarningAmber, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
            Surface(shape = RoundedCornerShape(8.dp), color = SurvivorGreen.copy(alpha = 0.16f)) {
                // The prefix and the countdown target switch together. For example, with a start
                // at 10_000 and now at 4_000 the card counts toward 10_000; once now reaches
                // 10_000 it counts toward the end time instead.
                Text(
                    (if (started) "ينتهي بعد " else "يبدأ بعد ") +
                        formatCountdownMillis(if (started) event.endsAtMillis else event.startsAtMillis, nowMillis),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp).testTag("event_countdown_${event.id}"),
                    color = SurvivorGreen,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Text("${formatShortDate(event.startsAtMillis)} → ${formatShortDate(event.endsAtMillis)}", color = MutedRose, style = MaterialTheme.typography.labelSmall)
    }
}

// Rounded card with a dark vertical gradient and an accent-tinted border.
@Composable
fun TacticalSectionCard(
    accent: Color,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Modifier order matters here. The caller's modifier comes first, clip comes before background
    // so the gradient gets rounded corners, and padding comes last so the content sits inside the
    // border.
    Column(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF1A0608), Color(0xFF0C0304))))
            .border(1.dp, accent.copy(alpha = 0.38f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Children are stacked with the 8dp spacing from the column above. Callers pass rows and
        // texts directly, with no wrapper of their own.
        content()
    }
}

/**
 * A flat bordered panel with one line of muted text. It fills in for sections that have nothing to
 * list, and for the whole tab when every section is off.
 */
@Composable
fun TacticalEmptyNotice(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFF120506),
        border = BorderStroke(1.dp, BloodRed.copy(alpha = 0.22f)),
    ) {
        Text(text, modifier = Modifier.padding(14.dp), color = MutedRose, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The outcome of the last hub action (error tinted red); a tap dismisses it.
 */
@Composable
fun HubFeedbackNotice(feedback: HubActionFeedback, onDismiss: () -> Unit) {
    // One colour drives the fill, the border and the text, each at its own alpha, so errors and
    // successes differ only by this choice.
    val tint = if (feedback.isError) BloodRedBright else SurvivorGreen
    // Passing onClick makes the whole surface clickable, so a tap anywhere on it calls onDismiss.
    Surface(
        onClick = onDismiss,
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).testTag("hub_feedback"),
        shape = RoundedCornerShape(10.dp),
        color = tint.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, tint.copy(alpha = 0.5f)),
    ) {
        Text(feedback.message, modifier = Modifier.padding(10.dp), color = tint, style = MaterialTheme.typography.bodySmall)
    }
}

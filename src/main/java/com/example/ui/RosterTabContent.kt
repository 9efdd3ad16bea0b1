/*
 * Renders a scrollable roster tab with Jetpack Compose, plus a read-only profile dialog and an
 * admin editor dialog for roster members. RosterTabContent takes the member list, groups it by
 * division through RosterDivision.fromRaw, and draws a section header with member cards for each
 * group. All cards share one infinite animation angle for their avatar rings. Taps, edits and
 * deletes leave through caller-supplied callbacks, and the Discord chips copy through
 * copyMemberText. The editor holds its own Compose state, keyed by the member passed in, and hands
 * every value to onSave in one call when Save is pressed.
 */
package com.example.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.model.RosterAccent
import com.example.model.RosterDivision
import com.example.model.RosterMemberProfile
import com.example.ui.theme.BloodDeep as bloodDeep
import com.example.ui.theme.BloodFresh as bloodFresh
import com.example.ui.theme.BloodRed as bloodRed
import com.example.ui.theme.BloodRedBright as bloodRedBright
import com.example.ui.theme.BoneWhite as boneWhite
import com.example.ui.theme.HaloWhite as haloWhite
import com.example.ui.theme.MutedRose as mutedRose
import com.example.ui.theme.PanelBottom as panelBottom
import com.example.ui.theme.PanelTop as panelTop
import com.example.ui.theme.SurvivorGreen as survivorGreen
import com.example.ui.theme.WarningAmber as warningAmber
import kotlinx.coroutines.launch

/**
 * Tints the Discord chip on each card: 20% alpha for the fill and 65% alpha for the border. It is
 * public and top-level, so other files in the module can read it.
 */
val DISCORD_CHIP_COLOR = Color(0xFF5865F2)

/**
 * Keeps no state of its own beyond scroll position and one animation. Adding, selecting, editing
 * and deleting members all go back to the caller through the callbacks. The column is capped at
 * 420dp and scrolls when its content is taller.
 */
@Composable
internal fun RosterTabContent(
    members: List<RosterMemberProfile>,
    isAdmin: Boolean,
    onSelectMember: (RosterMemberProfile) -> Unit,
    onOpenAddMember: () -> Unit,
    onEditMember: (RosterMemberProfile) -> Unit,
    onDeleteMember: (RosterMemberProfile) -> Unit
) {
    // Read here in composable scope because the copy lambdas below run at click time, and
    // CompositionLocals cannot be read there.
    val context = LocalContext.current
    // Remembered so the scroll position survives recomposition when members or isAdmin change.
    val scrollState = rememberScrollState()

    // One transition drives every card's ring, so all rings stay in step. Each card only scales or
    // negates the shared angle.
    val infinite = rememberInfiniteTransition(label = "roster_rings")
    // Goes linearly from 0 to 360 over 18000 ms, which is 20 degrees per second, then restarts.
    // Because 360 and 0 are the same direction, the leader rings show no jump at the wrap.
    val ringAngle by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(18000, easing = LinearEasing)),
        label = "roster_ring_spin"
    )

    // Sections follow the declaration order of RosterDivision.entries, not the order of the input
    // list. Inside a section, members keep their input order. takeIf drops divisions with no
    // members, so no empty header is drawn. For example, [VIP a, LEADER b, VIP c] becomes (LEADER,
    // [b]) then (VIP, [a, c]) if LEADER is declared first. The members list is filtered once per
    // division.
    val grouped = RosterDivision.entries.mapNotNull { division ->
        val filtered = members.filter { RosterDivision.fromRaw(it.division) == division }
        // A pair is built only for a non-empty list. A null from takeIf makes mapNotNull skip that
        // division.
        filtered.takeIf { it.isNotEmpty() }?.let { division to it }
    }

    // Raw division strings go through fromRaw, the same mapping used by the grouping, so these
    // counters agree with the sections.
    val totalLeaders = members.count { RosterDivision.fromRaw(it.division) == RosterDivision.LEADER }
    val totalDev = members.count { RosterDivision.fromRaw(it.division) == RosterDivision.DEVELOPER }
    // Leaders and developers are disjoint subsets of members, so the remainder is never negative.
    // It counts everyone else, whatever their division maps to. For example, 5 members with 1
    // leader and 2 developers give 2 TEAM.
    val totalOthers = members.size - totalLeaders - totalDev

    // heightIn(max) combined with verticalScroll makes the column grow with its content up to
    // 420dp, then scroll inside that height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(scrollState)
            .testTag("roster_tab_content"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {

        // Only admins see the add button. It just calls onOpenAddMember, so opening the editor is
        // up to the caller.
        if (isAdmin) {
            // minimumInteractiveComponentSize keeps the touch target at least the Material
            // minimum, even if the content is smaller.
            Button(
                onClick = onOpenAddMember,
                modifier = Modifier
                    .fillMaxWidth()
                    .minimumInteractiveComponentSize()
                    .testTag("admin_add_roster_member_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = bloodRed)
            ) {
                // contentDescription is null because the text label next to it already says what
                // the button does.
                Icon(
                    painter = painterResource(R.drawable.ic_add),
                    contentDescription = null,
                    tint = haloWhite,
                    modifier = Modifier.size(16.dp)
                )
                // Gap between the plus icon and its label.
                Spacer(Modifier.width(8.dp))
                // The label text is inline here rather than taken from a string resource.
                Text(
                    "+ Add Roster Profile",
                    fontWeight = FontWeight.Black,
                    color = haloWhite
                )
            }
        }

        // ── Hero banner with live counters ────────────────────────────────
        val bannerShape = RoundedCornerShape(16.dp)
        // The Box stacks its children in order: splatter, then brackets, then the text row on top.
        // The two decorations use matchParentSize, so they take the size the Row measures and do
        // not change it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(bannerShape)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xFF2A070B),
                            panelTop,
                            Color(0xFF1F1206)
                        )
                    )
                )
                .border(1.1.dp, warningAmber.copy(alpha = 0.5f), bannerShape)
        ) {
            // The banner passes a fixed seed of 7. Member cards pass a seed taken from the member
            // id.
            CardBloodSplatterAccent(modifier = Modifier.matchParentSize(), seed = 7, alpha = 0.65f)
            // showLaser is always true on the banner. On cards it is true only for leaders.
            TacticalPanelBrackets(
                modifier = Modifier.matchParentSize(),
                bracketColor = warningAmber.copy(alpha = 0.65f),
                laserColor = warningAmber,
                showLaser = true,
                bracketSize = 9.dp
            )
            // SpaceBetween pushes the counter chips to the right edge, and the text column keeps
            // the rest.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the text column the width left over after the chip column has
                // measured itself.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Constant tag line above the localized title.
                    Text(
                        text = "☣ NH7 OFFICIAL SQUAD",
                        color = warningAmber,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 10.sp,
                            letterSpacing = 1.2.sp
                        )
                    )
                    // Title and hint come from string resources, unlike the tag line and the chip
                    // labels.
                    Text(
                        text = stringResource(R.string.roster_banner_title),
                        color = boneWhite,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp)
                    )
                    // Hint line under the title.
                    Text(
                        text = stringResource(R.string.roster_tap_profile_hint),
                        color = mutedRose,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.5.sp)
                    )
                }
                // Chips are right-aligned and stacked. Each one appears only if its count is
                // positive.
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // With an empty members list, all three counts are 0. No chips and no sections
                    // are drawn, only the banner and the footer.
                    if (totalLeaders > 0) RosterStatChip("$totalLeaders LEADERS", warningAmber)
                    if (totalDev > 0) RosterStatChip("$totalDev DEVS", survivorGreen)
                    if (totalOthers > 0) RosterStatChip("$totalOthers TEAM", bloodRedBright)
                }
            }
        }

        // ── Sectioned grouped cards ───────────────────────────────────────
        grouped.forEachIndexed { index, (division, groupMembers) ->
            if (index > 0) Spacer(Modifier.height(2.dp))

            // This when is used as a value with no else branch, so it must cover every
            // RosterDivision entry. Adding a new division will not compile until it gets an accent
            // colour here.
            val divisionAccent = when (division) {
                RosterDivision.LEADER -> warningAmber
                RosterDivision.DEVELOPER -> survivorGreen
                RosterDivision.STAFF -> Color(0xFF38BDF8)
                RosterDivision.VIP -> Color(0xFFE1306C)
            }

            // The subtitle lists every name in the section, joined by " • ". RosterSectionHeader
            // cuts it to one line with an ellipsis.
            RosterSectionHeader(
                badge = division.badgeEmoji,
                title = division.titleEn,
                subtitle = groupMembers.joinToString(" • ") { it.name },
                accent = divisionAccent
            )

            // Each card gets lambdas that capture its own member, so the callbacks receive the
            // right profile without the card knowing the list.
            groupMembers.forEach { member ->
                val ringRotation = if (division == RosterDivision.LEADER) ringAngle else -ringAngle * 0.85f
                // isAdmin is passed through to decide whether the edit and delete buttons are
                // drawn.
                RosterMemberCard(
                    member = member,
                    ringAngle = ringRotation,
                    isAdmin = isAdmin,
                    onClick = { onSelectMember(member) },
                    onCopyDiscord = { tag ->
                        copyMemberText(context, "Discord", tag, R.string.roster_discord_copied)
                    },
                    onEdit = { onEditMember(member) },
                    onDelete = { onDeleteMember(member) }
                )
            }
        }

        // Footer branding
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp, bottom = 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF0C0304))
                .border(0.7.dp, bloodRed.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center
        ) {
            // Fixed footer text in a bounded box that sits at the end of the scrolling column.
            Text(
                text = "☣ NIGHT HORDE 7 • LEADERS & DEV DIVISION ☣",
                color = bloodRedBright.copy(alpha = 0.8f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 10.sp,
                    letterSpacing = 1.sp
                )
            )
        }
    }
}

// ── Section Divider Header ────────────────────────────────────────────────────

@Composable
fun RosterSectionHeader(
    badge: String,
    title: String,
    subtitle: String,
    accent: Color
) {
    // Three parts in a row: badge square, title and subtitle column, then a fixed 38dp accent
    // line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A 26dp square, tinted with the accent at 18% fill and 60% border, holding the division
        // emoji.
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(accent.copy(alpha = 0.18f))
                .border(1.dp, accent.copy(alpha = 0.6f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Plain text at 13sp. The emoji is whatever badgeEmoji holds.
            Text(text = badge, fontSize = 13.sp)
        }
        // weight(1f) fits the text between the badge and the accent line, so a long subtitle is
        // cut before it pushes the line out.
        Column(modifier = Modifier.weight(1f)) {
            // The title takes the accent colour, so each section is tied visually to its division
            // colour.
            Text(
                text = title,
                color = accent,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleSmall.copy(letterSpacing = 0.6.sp)
            )
            // Capped at one line so a long list of names never makes the header taller.
            Text(
                text = subtitle,
                color = mutedRose,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.5.sp)
            )
        }
        // Decorative accent line
        Box(
            modifier = Modifier
                .width(38.dp)
                .height(2.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(accent.copy(alpha = 0.85f), Color.Transparent)
                    )
                )
        )
    }
}

// ── Single Member Card ────────────────────────────────────────────────────────

@Composable
fun RosterMemberCard(
    member: RosterMemberProfile,
    ringAngle: Float,
    isAdmin: Boolean,
    onClick: () -> Unit,
    onCopyDiscord: (String) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // Every colour on the card comes from this palette, chosen by the member's accentKey, plus a
    // few theme constants.
    val palette = rosterPaletteFor(member.accentKey)
    // Read again from the raw string so the card's leader styling uses the same mapping as the
    // grouping.
    val division = RosterDivision.fromRaw(member.division)
    // Leader status drives three things: a stronger splatter alpha, a thicker border, and the
    // visible laser.
    val isLeader = division == RosterDivision.LEADER
    val cardShape = RoundedCornerShape(16.dp)
    // 0.7 for leaders and 0.48 for others, passed as the splatter alpha.
    val glowAlpha = if (isLeader) 0.7f else 0.48f
    // 1.3dp for leaders and 1.05dp for others.
    val borderWidth = if (isLeader) 1.3.dp else 1.05.dp

    // clickable comes after clip, so the touch ripple stays inside the rounded corners. The
    // testTag embeds the member id, so tests can find a card by id.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        palette.topBg,
                        panelBottom,
                        palette.bottomBg
                    )
                )
            )
            .border(
                width = borderWidth,
                brush = Brush.linearGradient(
                    listOf(
                        palette.primary.copy(alpha = 0.82f),
                        bloodFresh.copy(alpha = 0.45f),
                        palette.secondary.copy(alpha = 0.62f)
                    )
                ),
                shape = cardShape
            )
            .clickable(onClick = onClick)
            .testTag("roster_card_${member.id}")
    ) {
        // The seed comes from id.hashCode(), so it stays the same across recompositions while the
        // id stays the same. Members with equal ids get equal seeds.
        CardBloodSplatterAccent(
            modifier = Modifier.matchParentSize(),
            seed = member.id.hashCode(),
            alpha = glowAlpha
        )
        // Brackets are drawn on every card. The laser is shown only on leader cards.
        TacticalPanelBrackets(
            modifier = Modifier.matchParentSize(),
            bracketColor = palette.primary.copy(alpha = 0.58f),
            laserColor = palette.primary,
            showLaser = isLeader,
            bracketSize = 8.dp
        )

        // Holds the top row and an optional social row, 7dp apart.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 11.dp, end = 10.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // ── Top row: avatar + main info + actions ─────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(11.dp)
            ) {
                // Avatar with spinning ring
                Box(
                    modifier = Modifier.size(60.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The ring size comes from the 60dp box. The radius is 0.47 of the smaller
                    // side, which is 28.2dp here. The glow radius is 1.15 times that, 32.4dp,
                    // which is wider than the 30dp half-width, so the glow reaches past the box.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // Centre of the canvas. The glow, both arcs and the dashed ring all use
                        // it.
                        val center = Offset(size.width * 0.5f, size.height * 0.5f)
                        // Using the smaller side keeps the ring circular even if the box were not
                        // square.
                        val ringRadius = minOf(size.width, size.height) * 0.47f

                        // Background glow
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    palette.primary.copy(alpha = 0.32f),
                                    bloodDeep.copy(alpha = 0.16f),
                                    Color.Transparent
                                ),
                                center = center,
                                radius = ringRadius * 1.15f
                            ),
                            radius = ringRadius * 1.15f,
                            center = center
                        )

                        // Primary spinning arc
                        drawArc(
                            color = palette.primary.copy(alpha = 0.85f),
                            startAngle = ringAngle,
                            sweepAngle = 115f,
                            useCenter = false,
                            topLeft = Offset(center.x - ringRadius, center.y - ringRadius),
                            size = Size(ringRadius * 2f, ringRadius * 2f),
                            style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round)
                        )

                        // Secondary arc
                        drawArc(
                            color = palette.secondary.copy(alpha = 0.6f),
                            startAngle = ringAngle + 185f,
                            sweepAngle = 70f,
                            useCenter = false,
                            topLeft = Offset(center.x - ringRadius, center.y - ringRadius),
                            size = Size(ringRadius * 2f, ringRadius * 2f),
                            style = Stroke(width = 1.3.dp.toPx(), cap = StrokeCap.Round)
                        )

                        // Static inner dashed ring
                        drawCircle(
                            color = palette.primary.copy(alpha = 0.28f),
                            radius = ringRadius * 0.86f,
                            center = center,
                            style = Stroke(
                                width = 0.9.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))
                            )
                        )
                    }
                    // Drawn after the canvas, so it sits on top. At 46dp its 23dp radius falls
                    // just inside the dashed ring at 0.86 × 28.2 ≈ 24.3dp, while the arcs at
                    // 28.2dp stay visible around it. The dash intervals (5f, 5f) are in pixels, so
                    // the dash length changes with screen density.
                    RosterAvatarImage(
                        name = member.name,
                        photoBase64 = member.photoBase64,
                        photoUrl = member.photoUrl,
                        ringColor = palette.primary,
                        size = 46.dp
                    )
                }

                // Info column
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Name + callsign row
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // weight(1f, fill = false) lets the name keep its natural width. It
                        // shrinks and ellipsizes only when a callsign chip needs the room.
                        Text(
                            text = member.name,
                            color = boneWhite,
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false)
                        )
                        // A blank callsign hides the whole chip, not just its text.
                        if (member.callsign.isNotBlank()) {
                            // Small dark chip with a 45% palette border around the callsign.
                            Surface(
                                shape = RoundedCornerShape(5.dp),
                                color = Color(0xFF0C0304),
                                border = BorderStroke(0.7.dp, palette.primary.copy(alpha = 0.45f))
                            ) {
                                // Callsign shown in the palette's primary colour.
                                Text(
                                    text = member.callsign,
                                    color = palette.primary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp)
                                )
                            }
                        }
                    }

                    // Rank badge
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = palette.primary.copy(alpha = 0.16f),
                        border = BorderStroke(0.9.dp, palette.primary.copy(alpha = 0.6f))
                    ) {
                        // Dot and rank text. The colours are tied to the member's palette.
                        Row(
                            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            // 6dp dot filled with the primary colour.
                            Box(
                                modifier = Modifier
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(palette.primary)
                            )
                            // Cut to one line so a long rank never widens the info column.
                            Text(
                                text = member.rankBadge,
                                color = palette.primary,
                                fontWeight = FontWeight.Black,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontSize = 9.5.sp,
                                    letterSpacing = 0.4.sp
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }

                    // Arabic role description
                    if (member.roleAr.isNotBlank()) {
                        // Allowed up to two lines before it is cut with an ellipsis.
                        Text(
                            text = member.roleAr,
                            color = mutedRose,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp)
                        )
                    }
                }

                // Admin actions
                if (isAdmin) {
                    // Drawn only for admins. Each 36dp button only calls its callback, and no
                    // confirmation is shown here before onDelete.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The test tag embeds the member id, like the card tag.
                        IconButton(
                            onClick = onEdit,
                            modifier = Modifier
                                .size(36.dp)
                                .testTag("edit_roster_member_${member.id}")
                        ) {
                            // The content description includes the member name, so screen readers
                            // can tell the edit buttons on different cards apart.
                            Icon(
                                painter = painterResource(R.drawable.ic_edit),
                                contentDescription = "Edit ${member.name}",
                                modifier = Modifier.size(16.dp),
                                tint = bloodRedBright
                            )
                        }
                        // Same layout as the edit button, tinted with the theme's error colour.
                        IconButton(
                            onClick = onDelete,
                            modifier = Modifier
                                .size(36.dp)
                                .testTag("delete_roster_member_${member.id}")
                        ) {
                            // The content description includes the member name, as for edit.
                            Icon(
                                painter = painterResource(R.drawable.ic_delete),
                                contentDescription = "Delete ${member.name}",
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
            }

            // ── Connect / social row ──────────────────────────────────────
            val hasDiscord = !member.discordTag.isNullOrBlank()
            // isNullOrBlank treats null and whitespace-only values as absent. The card never
            // checks discordUrl. Only the profile dialog shows that link.
            val hasInstagram = !member.instagramUrl.isNullOrBlank()
            // Drives only whether the YT badge is shown.
            val hasYoutube = !member.youtubeUrl.isNullOrBlank()
            // Drives only whether the TT badge is shown.
            val hasTiktok = !member.tiktokUrl.isNullOrBlank()

            // The row is left out entirely when there are no links, so the column does not add an
            // empty 7dp gap.
            if (hasDiscord || hasInstagram || hasYoutube || hasTiktok) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The Discord chip is the only interactive part of this row.
                    if (hasDiscord) {
                        // The whole chip is the tap target. The !! relies on hasDiscord having
                        // found a non-blank tag, and the tag is passed on to the tab's
                        // onCopyDiscord.
                        Surface(
                            modifier = Modifier.clickable { onCopyDiscord(member.discordTag!!) },
                            shape = RoundedCornerShape(7.dp),
                            color = DISCORD_CHIP_COLOR.copy(alpha = 0.2f),
                            border = BorderStroke(0.8.dp, DISCORD_CHIP_COLOR.copy(alpha = 0.65f))
                        ) {
                            // Tag text followed by a copy icon.
                            Row(
                                modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Cut to one line so a long tag does not push the badges off the
                                // row.
                                Text(
                                    text = "DC • ${member.discordTag}",
                                    color = Color(0xFFC7D2FE),
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // The icon only marks the chip as copyable. The click is handled
                                // on the Surface.
                                Icon(
                                    painter = painterResource(R.drawable.ic_content_copy),
                                    contentDescription = "Copy Discord",
                                    modifier = Modifier.size(11.dp),
                                    tint = Color(0xFFA5B4FC)
                                )
                            }
                        }
                    }
                    // These badges only show that a link exists. They have no click handler, and
                    // the URLs open from the profile dialog.
                    if (hasInstagram) MiniSocialBadge("IG", Color(0xFFE1306C))
                    // Display-only badge for YouTube.
                    if (hasYoutube) MiniSocialBadge("YT", Color(0xFFFF2424))
                    // Display-only badge for TikTok.
                    if (hasTiktok) MiniSocialBadge("TT", Color(0xFF25F4EE))
                }
            }
        }
    }
}

// ── Reusable chips & badges ───────────────────────────────────────────────────

@Composable
fun RosterStatChip(label: String, color: Color) {
    // A 999dp corner radius turns the chip into a pill, because corner sizes larger than half the
    // height are scaled down to fit.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = color.copy(alpha = 0.16f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.65f))
    ) {
        // Fill, border and text all derive from one colour at different alphas: 16%, 65% and full.
        Text(
            text = label,
            color = color,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
}

@Composable
fun MiniSocialBadge(label: String, color: Color) {
    // Same pattern as RosterStatChip, with a 6dp radius and a thinner 0.7dp border.
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = color.copy(alpha = 0.16f),
        border = BorderStroke(0.7.dp, color.copy(alpha = 0.6f))
    ) {
        // Two-letter labels passed in by the card.
        Text(
            text = label,
            color = color,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}

/** Puts [text] on the clipboard under [label] and toasts [toastRes]. */
fun copyMemberText(context: Context, label: String, text: String, toastRes: Int) {
    // Casts the platform clipboard service. The label goes into the ClipData as its description.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces whatever clip was there before with plain text.
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    // toastRes is a string resource id, so Toast's Int overload loads the localized message.
    Toast.makeText(context, toastRes, Toast.LENGTH_SHORT).show()
}

/** A member's full profile: portrait, rank, callsign, role, bio and links (the Discord tag copies). */
@Composable
internal fun RosterMemberProfileDialog(member: RosterMemberProfile, onDismiss: () -> Unit) {
    // Kept for the copy action and for starting link intents from click lambdas.
    val context = LocalContext.current
    // Same palette lookup as the card, so the dialog matches the member's accent.
    val palette = rosterPaletteFor(member.accentKey)
    // The dialog has only a confirm button, and it dismisses. Nothing here edits the member.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("roster_profile_dialog"),
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.js_alert_ok)) } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A 56dp avatar, larger than the 46dp one on the card.
                RosterAvatarImage(member.name, member.photoBase64, member.photoUrl, palette.primary, 56.dp)
                // Name above the rank, with the rank in the palette colour.
                Column {
                    // Name in black weight, with no line limit.
                    Text(member.name, fontWeight = FontWeight.Black)
                    // Rank in the palette's primary colour.
                    Text(member.rankBadge, color = palette.primary, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Callsign and role each appear only when non-blank, as on the card.
                if (member.callsign.isNotBlank()) Text(member.callsign, color = palette.primary, fontWeight = FontWeight.Bold)
                // Role shown in full here, with no two-line cap.
                if (member.roleAr.isNotBlank()) Text(member.roleAr, color = mutedRose)
                // A null or blank bio is skipped entirely.
                member.bio?.takeIf { it.isNotBlank() }?.let { Text(it) }
                // Copies the tag with the same label and toast as the card chip.
                member.discordTag?.takeIf { it.isNotBlank() }?.let { tag ->
                    TextButton(onClick = { copyMemberText(context, "Discord", tag, R.string.roster_discord_copied) }) { Text("DC • $tag") }
                }
                // Links keep the fixed Discord, Instagram, YouTube, TikTok order, and blank ones
                // are dropped. Each opens with ACTION_VIEW. runCatching catches any exception from
                // startActivity, such as no app able to open the URL, and the tap then does
                // nothing.
                listOf("Discord" to member.discordUrl, "Instagram" to member.instagramUrl, "YouTube" to member.youtubeUrl, "TikTok" to member.tiktokUrl)
                    .filter { !it.second.isNullOrBlank() }
                    .forEach { (label, url) ->
                        TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }) { Text(label) }
                    }
            }
        }
    )
}

/**
 * The staff editor for a roster member, or for a new one when [member]'s id is blank: text fields,
 * division and accent, and a photo picked on the device and stored as base64 (it replaces the photo
 * URL). [onSave] has the shape of CommunityViewModel.saveRosterMember; it closes the editor on success.
 */
@Composable
internal fun RosterMemberEditorDialog(
    member: RosterMemberProfile,
    isBusy: Boolean,
    onDismiss: () -> Unit,
    onSave: (
        existingId: String?, name: String, division: RosterDivision, rankBadge: String, roleAr: String,
        callsign: String, bio: String, accent: RosterAccent, sortOrder: Int, photoBase64: String?, photoUrl: String,
        discordTag: String, discordUrl: String, instagramUrl: String, youtubeUrl: String, tiktokUrl: String,
        onSuccess: () -> Unit
    ) -> Unit,
) {
    // Needed by the photo picker callback, which hands it to compressPickedPhoto.
    val context = LocalContext.current
    // Tied to this dialog's composition, so a compression still running is cancelled when the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // Keyed on member, so passing a different member rebuilds every field from it and drops
    // unsaved edits. Nullable values become "" and sortOrder becomes text. The list order is also
    // the order the text fields are drawn in.
    val fields = remember(member) {
        listOf(
            "name" to member.name, "rank" to member.rankBadge, "role" to member.roleAr, "callsign" to member.callsign,
            "bio" to member.bio.orEmpty(), "order" to member.sortOrder.toString(), "discord_tag" to member.discordTag.orEmpty(),
            "discord_url" to member.discordUrl.orEmpty(), "instagram" to member.instagramUrl.orEmpty(),
            "youtube" to member.youtubeUrl.orEmpty(), "tiktok" to member.tiktokUrl.orEmpty(), "photo_url" to member.photoUrl.orEmpty(),
        ).map { (key, value) -> key to mutableStateOf(value) }
    }
    // A linear search by key. first throws NoSuchElementException for a key not in the list above,
    // so every key used in this function must match it exactly.
    fun field(key: String) = fields.first { it.first == key }.second
    // Also keyed on member, so switching members resets the selected division.
    var division by remember(member) { mutableStateOf(RosterDivision.fromRaw(member.division)) }
    // Accent selection, reset the same way when the member changes.
    var accent by remember(member) { mutableStateOf(RosterAccent.fromRaw(member.accentKey)) }
    // An empty string means no stored photo. It becomes null when saved.
    val photoBase64 = remember(member) { mutableStateOf(member.photoBase64.orEmpty()) }
    // Remembered without a key, so the flag is not reset by a member change.
    val isCompressingPhoto = remember { mutableStateOf(false) }
    // A cancelled pick returns a null uri and changes nothing. The flag is set before the
    // coroutine starts, so Save and Pick are disabled straight away. compressPickedPhoto gets the
    // flag, the base64 state and the photo_url state, so it can update all three.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            isCompressingPhoto.value = true
            // Launched in the dialog's scope, so it runs off the click callback.
            scope.launch { compressPickedPhoto(context, uri, isCompressingPhoto, photoBase64, field("photo_url")) }
        }
    }
    // The title depends on whether the id is blank. Save is disabled while isBusy or compression
    // is running. On save, a blank id becomes null, and the order text goes through toIntOrNull
    // with 10 as the fallback: "7" gives 7, "" or " 7" gives 10. A blank photo becomes null.
    // onDismiss is passed as onSuccess, so the dialog closes only when onSave reports success.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("roster_editor_dialog"),
        title = { Text(if (member.id.isBlank()) stringResource(R.string.roster_add_member_cta) else stringResource(R.string.roster_edit_member_title)) },
        confirmButton = {
            Button(
                enabled = !isBusy && !isCompressingPhoto.value,
                modifier = Modifier.testTag("roster_editor_save"),
                onClick = {
                    onSave(
                        member.id.ifBlank { null }, field("name").value, division, field("rank").value, field("role").value,
                        field("callsign").value, field("bio").value, accent, field("order").value.toIntOrNull() ?: 10,
                        photoBase64.value.ifBlank { null }, field("photo_url").value, field("discord_tag").value,
                        field("discord_url").value, field("instagram").value, field("youtube").value, field("tiktok").value,
                        onDismiss
                    )
                }
            ) { Text(LocalLauncherStrings.current.save) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(LocalLauncherStrings.current.cancel) } },
        text = {
            Column(modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Photo controls: a live preview, a pick button, and a remove button that appears
                // only when a photo is present.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Reads the current name, base64, photo_url and selected accent, so the
                    // preview updates as the fields change.
                    RosterAvatarImage(field("name").value, photoBase64.value, field("photo_url").value, rosterPaletteFor(accent.raw).primary, 48.dp)
                    TextButton(onClick = { pickPhoto.launch("image/*") }, enabled = !isCompressingPhoto.value) {
                        // Label text for the pick button.
                        Text(stringResource(R.string.roster_pick_photo_cta))
                    }
                    // Clearing sets base64 to "" only. The photo_url field keeps whatever it
                    // holds.
                    if (photoBase64.value.isNotBlank()) {
                        // The button appears only when there is a photo to clear.
                        TextButton(onClick = { photoBase64.value = "" }) { Text(stringResource(R.string.roster_remove_photo_cta)) }
                    }
                }
                // Division chips show only the emoji. Tapping one replaces the selection, so
                // exactly one division is always selected.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One chip per RosterDivision entry, in declaration order.
                    RosterDivision.entries.forEach { FilterChip(selected = division == it, onClick = { division = it }, label = { Text(it.badgeEmoji) }) }
                }
                // One swatch chip per RosterAccent entry.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each swatch uses that accent's primary palette colour, the same colour used
                    // on the cards.
                    RosterAccent.entries.forEach {
                        // The chip label is only a 12dp coloured circle, with no text.
                        FilterChip(selected = accent == it, onClick = { accent = it }, label = { Box(Modifier.size(12.dp).clip(CircleShape).background(rosterPaletteFor(it.raw).primary)) })
                    }
                }
                // One field per entry in the list above. The label is the key with underscores
                // turned to spaces, so "discord_url" shows as "discord url". Only bio allows more
                // than one line. The order field accepts any text and is parsed only at save.
                fields.forEach { (key, state) ->
                    OutlinedTextField(
                        value = state.value,
                        onValueChange = { state.value = it },
                        label = { Text(key.replace('_', ' ')) },
                        singleLine = key != "bio",
                        modifier = Modifier.fillMaxWidth().testTag("roster_field_$key")
                    )
                }
            }
        }
    )
}

/*
 * Draws four Compose decorations for the app's blood-and-tactical theme. Two are animated: a
 * turntable showcase for the zombie bust image, and a dripping header that moves its drips and
 * falling drops over time. The other two are static Canvas overlays: a blood accent along the top
 * of a card and corner brackets for a panel. Each animated composable keeps one infinite
 * transition. Its animated floats are read during composition or drawing, so every frame
 * recomputes the geometry from those values. The only other shared state is the fixed HEADER_DRIPS
 * table and the theme colours.
 */
package com.example.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.BloodDeep as bloodDeep
import com.example.ui.theme.BloodFresh as bloodFresh
import com.example.ui.theme.BloodHighlight as bloodHighlight
import com.example.ui.theme.BloodPool as bloodPool
import com.example.ui.theme.BloodRed as bloodRed
import com.example.ui.theme.BloodRedBright as bloodRedBright
import com.example.ui.theme.SurvivorGreen as survivorGreen
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Fixed drip layout read on every header frame, in table order, so later drips paint over earlier
 * ones where they overlap. Four of the twelve entries set hasFallingDrop, and only those emit an
 * animated droplet. Changing an entry's phase changes both when its stretch peaks and where its
 * drop sits in the fall cycle.
 */
private val HEADER_DRIPS: List<BloodDripSpec> = listOf(
    BloodDripSpec(0.05f, 5.5f, 16f, 10f, 0.1f, hasFallingDrop = false),
    BloodDripSpec(0.11f, 3.4f, 10f, 14f, 1.4f, hasFallingDrop = true),
    BloodDripSpec(0.18f, 7.0f, 22f, 12f, 2.2f, hasFallingDrop = false),
    BloodDripSpec(0.24f, 3.0f, 12f, 8f, 3.6f, hasFallingDrop = false),
    BloodDripSpec(0.32f, 5.0f, 18f, 15f, 0.8f, hasFallingDrop = true),
    BloodDripSpec(0.41f, 4.2f, 11f, 7f, 4.1f, hasFallingDrop = false),
    BloodDripSpec(0.51f, 6.2f, 20f, 11f, 2.7f, hasFallingDrop = false),
    BloodDripSpec(0.60f, 3.2f, 13f, 14f, 5.0f, hasFallingDrop = true),
    BloodDripSpec(0.69f, 5.6f, 17f, 9f, 1.9f, hasFallingDrop = false),
    BloodDripSpec(0.77f, 3.6f, 9f, 12f, 3.1f, hasFallingDrop = false),
    BloodDripSpec(0.86f, 6.8f, 21f, 13f, 0.4f, hasFallingDrop = true),
    BloodDripSpec(0.94f, 4.4f, 14f, 8f, 2.9f, hasFallingDrop = false),
)

/**
 * Living 3D-style turntable for the showcase zombie asset — rotates on Y-axis
 * with subtle tilt, bob, and radar scan arcs to feel like a rendered collectible.
 */
@Composable
fun Rotating3DZombieShowcase(
    modifier: Modifier = Modifier,
    size: Dp = 84.dp,
    accentColor: Color = bloodRed,
    fullSpin: Boolean = true,
) {
    // One transition drives all four animated values, so they share a clock and all stop when the
    // composable leaves composition.
    val transition = rememberInfiniteTransition(label = "zombie_3d_turntable")

    // A linear easing makes the spin speed constant, and a restart from 360 to 0 lands on the same
    // angle, so the loop has no visible seam.
    val rotY by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = if (fullSpin) 9_000 else 6_500,
                easing = LinearEasing
            )
        ),
        label = "zombie_rot_y"
    )

    // Used in place of the full spin when fullSpin is false. It swings the bust ±32° and reverses
    // rather than restarting, so it never snaps back.
    val swayY by transition.animateFloat(
        initialValue = -32f,
        targetValue = 32f,
        animationSpec = infiniteRepeatable(
            animation = tween(3_600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "zombie_sway_y"
    )

    // The bob is in dp-like units and becomes pixels through the density multiply in the graphics
    // layer. ±3 gives a 6 dp travel.
    val bobPx by transition.animateFloat(
        initialValue = -3f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(2_400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "zombie_bob"
    )

    val radarSpin by transition.animateFloat(
        initialValue = 0f,
        // Ten turns in 140 s: 1.3 times that is a whole 13 turns, so the counter-rotating arc
        // also ends where it starts and the restart shows no jump.
        targetValue = 3_600f,
        animationSpec = infiniteRepeatable(tween(140_000, easing = LinearEasing)),
        label = "radar_spin"
    )

    // The density is captured during composition so the graphicsLayer lambda can turn the dp-like
    // bob and camera values into pixels.
    val density = LocalDensity.current.density
    // Every yaw-dependent cue below reads this value, so the sway mode gets the same edge glow and
    // depth scaling as the full spin.
    val activeRotY = if (fullSpin) rotY else swayY
    // The tilt always follows rotY, even in sway mode, so the bust keeps nodding while it sways.
    // At rotY = 90 the tilt is 6°, and at 270 it is -6°.
    val tiltX = sin(Math.toRadians(rotY.toDouble())).toFloat() * 6f
    // The glow is 0 when the bust faces front and 1 when it is edge-on. At 30° it is 0.5, which
    // lifts the rim fog alpha from 0.18 to 0.32.
    val edgeGlow = abs(sin(Math.toRadians(activeRotY.toDouble())).toFloat())
    // This fakes perspective shrink: the scale is 1.0 facing front and 0.94 edge-on. At 60° it is
    // 0.94 + 0.5 × 0.06 = 0.97.
    val scaleDepth = 0.94f + abs(cos(Math.toRadians(activeRotY.toDouble())).toFloat()) * 0.06f

    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        // The backdrop Canvas is drawn before the bust Box, so the bust paints on top of the pad,
        // rings and arcs.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = this.size.width * 0.5f
            val cy = this.size.height * 0.5f
            // All backdrop geometry scales from r, which is 46% of the smaller side. On an 84 dp
            // box, r is about 38.6 dp.
            val r = this.size.minDimension * 0.46f

            // Stage spotlight / holographic pad
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        accentColor.copy(alpha = 0.42f),
                        bloodDeep.copy(alpha = 0.25f),
                        Color.Transparent
                    ),
                    center = Offset(cx, cy),
                    radius = r * 1.15f
                ),
                radius = r * 1.15f,
                center = Offset(cx, cy)
            )

            // Ellipse ring under the bust (3D turntable cue)
            drawOval(
                color = accentColor.copy(alpha = 0.45f),
                topLeft = Offset(cx - r * 0.85f, this.size.height - r * 0.28f),
                size = Size(r * 1.7f, r * 0.24f),
                style = Stroke(width = 1.4.dp.toPx())
            )

            // Radar scan arcs
            val rad = Math.toRadians(radarSpin.toDouble()).toFloat()
            // startAngle is in degrees, so the red arc turns clockwise with radarSpin: one full
            // turn per 14 s.
            drawArc(
                color = bloodRedBright.copy(alpha = 0.55f),
                startAngle = radarSpin,
                sweepAngle = 110f,
                useCenter = false,
                topLeft = Offset(cx - r, cy - r),
                size = Size(r * 2f, r * 2f),
                style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round)
            )
            // The green arc uses a negated and faster angle, so it counter-rotates 1.3 times as
            // fast. Its slightly smaller box keeps it just inside the red arc.
            drawArc(
                color = survivorGreen.copy(alpha = 0.42f),
                startAngle = -radarSpin * 1.3f,
                sweepAngle = 75f,
                useCenter = false,
                topLeft = Offset(cx - r * 0.96f, cy - r * 0.96f),
                size = Size(r * 1.92f, r * 1.92f),
                style = Stroke(width = 1.2.dp.toPx(), cap = StrokeCap.Round)
            )

            // Dashed tactical frame
            drawCircle(
                color = accentColor.copy(alpha = 0.28f),
                radius = r * 0.88f,
                center = Offset(cx, cy),
                style = Stroke(
                    width = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), rad * 20f)
                )
            )
        }

        // 3D-transformed zombie bust
        Box(
            modifier = Modifier
                .size(size * 0.78f)
                .graphicsLayer {
                    // The layer transform comes before clip and border in the modifier chain, so
                    // the circle clip, the border and the image all rotate and scale together.
                    this.rotationY = activeRotY
                    rotationX = tiltX
                    translationY = bobPx * density
                    scaleX = scaleDepth
                    scaleY = scaleDepth
                    // A camera distance scaled by density keeps the perspective strength the same
                    // across screens. Without it, the Y rotation would distort differently on
                    // denser displays.
                    cameraDistance = 10f * density
                }
                .clip(CircleShape)
                .background(Color(0xFF050000))
                .border(
                    width = 1.8.dp,
                    brush = Brush.linearGradient(
                        colors = listOf(
                            bloodRedBright.copy(alpha = 0.85f),
                            accentColor,
                            bloodDeep,
                            survivorGreen.copy(alpha = 0.45f)
                        )
                    ),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The Crop scale fills the clipped circle whatever the image's aspect ratio, so no
            // background bars show at the rim.
            Image(
                painter = painterResource(R.drawable.img_zombie_3d),
                contentDescription = "3D rotating zombie showcase",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // Depth fog on rim
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.Transparent,
                                accentColor.copy(alpha = 0.18f + 0.28f * edgeGlow)
                            )
                        )
                    )
            )
        }
    }
}

/**
 * Fresh blood that drips along a header — liquid pool, animated falling
 * droplets, and staggered drip stalactites hanging from the top edge.
 */
@Composable
fun TacticalBloodDripHeader(
    modifier: Modifier = Modifier,
    height: Dp = 54.dp,
    intensity: Float = 1f,
) {
    // The wave phase and the drop cycle have different periods, 6.4 s and 4.2 s, so stretching and
    // falling drift relative to each other rather than repeating in lockstep.
    val transition = rememberInfiniteTransition(label = "blood_drip_anim")

    // The phase runs a full 2π radians, so sin(wavePhase + phase) loops without a jump at restart.
    val wavePhase by transition.animateFloat(
        initialValue = 0f,
        targetValue = (2f * PI).toFloat(),
        animationSpec = infiniteRepeatable(tween(6_400, easing = LinearEasing)),
        label = "drip_wave"
    )

    // This is a normalised 0..1 clock. Each falling drop offsets it by its own phase, so the drops
    // do not fall together.
    val dropCycle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4_200, easing = LinearEasing)),
        label = "drop_fall"
    )

    // The header fills the width at a fixed height. Everything below is drawn in pixels derived
    // from that size and from intensity.
    Canvas(modifier = modifier.fillMaxWidth().height(height)) {
        val w = size.width
        val h = size.height
        // The pool depth scales with intensity: 5 dp at 1, 2.5 dp at 0.5. At 0 the pool, film and
        // drips collapse to the top edge.
        val poolTop = 5.dp.toPx() * intensity

        // ── Fresh blood film along the top edge ─────────────────────────
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    bloodPool,
                    bloodDeep.copy(alpha = 0.92f),
                    Color.Transparent
                ),
                startY = 0f,
                endY = poolTop * 2.2f
            ),
            topLeft = Offset.Zero,
            size = Size(w, poolTop * 2.2f)
        )

        // Irregular pool edge (splashed, not straight)
        val poolPath = Path().apply {
            // The path runs across the top edge and down the right side, then walks back right to
            // left along a rippled lower edge before closing.
            moveTo(0f, 0f)
            lineTo(w, 0f)
            lineTo(w, poolTop)
            // Sixteen segments give seventeen points, with i running from 16 down to 0, so the
            // edge is traced from the right end back to x = 0.
            val segments = 16
            for (i in segments downTo 0) {
                val t = i / segments.toFloat()
                val x = t * w
                // sin(7πt + 0.6) gives three and a half ripples across the width. After the 0.5 +
                // 0.5 remap, ripple stays in 0..1.
                val ripple = (0.5f + 0.5f * kotlin.math.sin(t * PI * 7.0 + 0.6f)).toFloat()
                // The sag sits between poolTop and poolTop + 3.5 dp × intensity. For example, at
                // ripple 0.5 and intensity 1 it is 6.75 dp.
                val sag = (poolTop + ripple * 3.5.dp.toPx() * intensity)
                lineTo(x, sag)
            }
            close()
        }
        // The gradient has no explicit bounds, so it spans the path's drawing area.
        drawPath(
            path = poolPath,
            brush = Brush.verticalGradient(
                colors = listOf(bloodPool, bloodDeep, bloodFresh.copy(alpha = 0.9f))
            )
        )

        // ── Drip stalactites from the header edge ───────────────────────
        HEADER_DRIPS.forEach { drip ->
            val x = w * drip.xFraction
            // Half the spec width becomes the base half-width. The neck and bulb then take 0.62
            // and 1.18 of it.
            val dripW = drip.widthDp.dp.toPx() * 0.5f * intensity
            // The per-drip phase offsets the shared wave, so neighbouring drips reach full stretch
            // at different moments. The wave stays in 0..1.
            val wave = 0.5f + 0.5f * kotlin.math.sin((wavePhase + drip.phase).toDouble()).toFloat()
            // The stretch adds up to the full stretchDp when wave is 1, and nothing when wave is
            // 0.
            val stretch = drip.stretchDp.dp.toPx() * wave * intensity
            // The length is capped at 72% of the header height so the bulb stays inside the
            // canvas. With h = 54 dp the cap is about 38.9 dp.
            val length = (drip.baseLenDp.dp.toPx() * intensity + stretch).coerceAtMost(h * 0.72f)
            val neckW = dripW * 0.62f
            val bulbW = dripW * 1.18f

            // Shadow behind drip
            val shadowW = dripW * 1.35f
            // The shadow uses the same curve as the stream but is wider at the root and reaches
            // deeper past the tip. Drawn first, it shows as a dark rim around the stream.
            val shadowPath = Path().apply {
                moveTo(x - shadowW, poolTop * 0.6f)
                quadraticTo(
                    x - neckW * 1.1f, length * 0.48f,
                    x - bulbW * 0.95f, length - bulbW * 0.45f
                )
                // The control point below the tip rounds the bulb. Its depth of 1.05 bulbW versus
                // 0.85 for the stream gives the shadow its lower lip.
                quadraticTo(x, length + bulbW * 1.05f, x + bulbW * 0.95f, length - bulbW * 0.45f)
                quadraticTo(
                    x + neckW * 1.1f, length * 0.48f,
                    x + shadowW, poolTop * 0.6f
                )
                close()
            }
            // The shadow must be drawn before the stream path so the stream covers its middle.
            drawPath(shadowPath, Color.Black.copy(alpha = 0.48f))

            // Blood stream
            val streamPath = Path().apply {
                // The stream starts just below the top edge, at 0.45 of poolTop, so it merges into
                // the pool shape instead of leaving a gap.
                moveTo(x - dripW * 1.18f, poolTop * 0.45f)
                quadraticTo(
                    x - neckW, length * 0.5f,
                    x - bulbW * 0.85f, length - bulbW * 0.5f
                )
                // This forms the rounded bottom of the drip. The end point mirrors the left-side
                // bulb point across x.
                quadraticTo(x, length + bulbW * 0.85f, x + bulbW * 0.85f, length - bulbW * 0.5f)
                quadraticTo(
                    x + neckW, length * 0.5f,
                    x + dripW * 1.18f, poolTop * 0.45f
                )
                close()
            }
            // endY matches the bottom of the bulb, so the brightest stop lands at the tip whatever
            // the length.
            drawPath(
                path = streamPath,
                brush = Brush.verticalGradient(
                    colors = listOf(bloodPool, bloodDeep, bloodFresh, Color(0xFFDC2626)),
                    startY = 0f,
                    endY = length + bulbW
                )
            )

            // Wet droplet bead at tip
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(bloodFresh, bloodDeep, bloodPool),
                    center = Offset(x - bulbW * 0.2f, length - bulbW * 0.25f),
                    radius = bulbW * 1.2f
                ),
                radius = bulbW * 0.86f,
                center = Offset(x, length - bulbW * 0.15f)
            )
            // The highlight has a 1.1 px floor, so it stays visible when intensity makes the bulb
            // tiny.
            drawCircle(
                color = bloodHighlight.copy(alpha = 0.68f),
                radius = (bulbW * 0.26f).coerceAtLeast(1.1f),
                center = Offset(x - bulbW * 0.28f, length - bulbW * 0.38f)
            )

            // Specular streak on drip body
            drawLine(
                color = bloodHighlight.copy(alpha = 0.24f),
                start = Offset(x - neckW * 0.35f, poolTop + 2f),
                end = Offset(x - neckW * 0.25f, (length - bulbW * 1.1f).coerceAtLeast(poolTop + 2f)),
                strokeWidth = (dripW * 0.22f).coerceAtLeast(1f),
                cap = StrokeCap.Round
            )

            // Occasional falling droplet from some streams
            if (drip.hasFallingDrop) {
                // The phase is turned into a fraction of a cycle and added to the shared clock,
                // then wrapped into 0..1. Both terms are non-negative, so the remainder is too.
                val fallT = ((dropCycle + drip.phase / (2f * PI).toFloat()) % 1f)
                // For the first 35% of each cycle the drop is hidden, which reads as the bead
                // swelling before it lets go.
                if (fallT > 0.35f) {
                    // The visible 65% is remapped to 0..1. For example, fallT 0.675 gives progress
                    // 0.5.
                    val progress = ((fallT - 0.35f) / 0.65f).coerceIn(0f, 1f)
                    // Squaring the progress makes the drop accelerate like a falling body: at
                    // progress 0.5 it has covered a quarter of the distance.
                    val eased = progress * progress
                    val startY = length + bulbW
                    // The travel distance overshoots the bottom by 6 dp, so the drop would pass
                    // below the canvas before progress reaches 1. The dropY < h check hides it
                    // from that point.
                    val dropY = startY + (h - length + 6.dp.toPx()) * eased
                    // The alpha fades from 1 toward 0.15 as the drop falls and is clamped to 0.92
                    // at most. At progress 0.5 it is 0.575.
                    val dropAlpha = (1f - progress * 0.85f).coerceIn(0f, 0.92f)
                    // The radius shrinks by up to a quarter over the fall, with a 1.5 px floor so
                    // faint drops are still drawn.
                    val drawR = (bulbW * 0.56f * (1f - progress * 0.25f)).coerceAtLeast(1.5f)
                    if (dropY < h) {
                        // This is a teardrop: a point 2.1 radii above dropY and a rounded base one
                        // radius below, mirrored left and right.
                        val dropPath = Path().apply {
                            moveTo(x, dropY - drawR * 2.1f)
                            quadraticTo(
                                x + drawR * 1.1f, dropY - drawR * 0.2f,
                                x, dropY + drawR
                            )
                            quadraticTo(
                                x - drawR * 1.1f, dropY - drawR * 0.2f,
                                x, dropY - drawR * 2.1f
                            )
                            close()
                        }
                        // The highlight below uses 55% of the drop's alpha, so it fades together
                        // with the drop.
                        drawPath(dropPath, bloodFresh.copy(alpha = dropAlpha))
                        drawCircle(
                            color = bloodHighlight.copy(alpha = dropAlpha * 0.55f),
                            radius = drawR * 0.28f,
                            center = Offset(x - drawR * 0.22f, dropY - drawR * 0.1f)
                        )
                    }
                }
            }
        }

        // ── Ambient splatter flecks (x fraction, y fraction, radius in dp) ──
        listOf(
            Triple(0.08f, 0.52f, 2.0f),
            Triple(0.15f, 0.38f, 1.3f),
            Triple(0.28f, 0.62f, 1.6f),
            Triple(0.46f, 0.44f, 1.4f),
            Triple(0.55f, 0.58f, 2.2f),
            Triple(0.65f, 0.35f, 1.2f),
            Triple(0.73f, 0.64f, 1.8f),
            Triple(0.82f, 0.48f, 1.5f),
            Triple(0.91f, 0.56f, 1.9f)
        ).forEach { (fx, fy, fr) ->
            drawCircle(
                color = bloodDeep.copy(alpha = intensity * 0.52f),
                radius = fr.dp.toPx(),
                center = Offset(w * fx, h * fy)
            )
        }
    }
}

/**
 * Wet blood smear, drips and a small spray along the top edge of a card.
 * The seed's parity picks the drip layout and the side of the spray.
 */
@Composable
fun CardBloodSplatterAccent(
    modifier: Modifier = Modifier,
    seed: Int = 0,
    alpha: Float = 0.68f,
) {
    // The canvas has no intrinsic size, so the caller's modifier must give it bounds. Every
    // position here is a fraction of that size.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Even seeds use the first layout. Any other seed, including negative odd ones whose
        // remainder is -1, uses the second.
        val drips = if (seed % 2 == 0) {
            listOf(0.09f to 13f, 0.14f to 7f, 0.21f to 10f, 0.84f to 11f, 0.90f to 6f)
        } else {
            listOf(0.07f to 9f, 0.15f to 14f, 0.79f to 7f, 0.87f to 13f, 0.93f to 8f)
        }

        // The smear is a thin strip across the top. Its five-stop gradient makes the ends dark,
        // gives a fresh band in the middle, and leaves clear gaps between them.
        val smearHeight = 2.5.dp.toPx()
        drawRoundRect(
            brush = Brush.horizontalGradient(
                colors = listOf(
                    bloodDeep.copy(alpha = alpha * 0.85f),
                    Color.Transparent,
                    bloodFresh.copy(alpha = alpha * 0.45f),
                    Color.Transparent,
                    bloodDeep.copy(alpha = alpha * 0.85f)
                )
            ),
            topLeft = Offset(0f, 0f),
            size = Size(w, smearHeight),
            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
        )

        // Each pair holds an x fraction and a drip length in dp. The index only drives the width
        // cycle.
        drips.forEachIndexed { i, (fx, len) ->
            val x = w * fx
            // The length is capped at 42% of the card height, so on short cards the drips do not
            // run down past the top part.
            val dLen = len.dp.toPx().coerceAtMost(h * 0.42f)
            // The width cycles with i % 3: 1.6, 2.25 and 2.9 dp. With five drips that gives 1.6,
            // 2.25, 2.9, 1.6, 2.25.
            val dW = (1.6f + (i % 3) * 0.65f).dp.toPx()
            drawLine(
                brush = Brush.verticalGradient(
                    colors = listOf(bloodPool.copy(alpha = alpha), bloodFresh.copy(alpha = alpha))
                ),
                start = Offset(x, 0f),
                end = Offset(x, dLen),
                strokeWidth = dW * 1.15f,
                cap = StrokeCap.Round
            )
            // A bead at the end of the line, slightly wider than the round cap, makes the tip look
            // swollen.
            drawCircle(
                color = bloodFresh.copy(alpha = alpha),
                radius = dW * 0.92f,
                center = Offset(x, dLen)
            )
            // The highlight has a 0.8 px floor so it survives very small densities. It is offset
            // up and to the left of the bead centre.
            drawCircle(
                color = bloodHighlight.copy(alpha = 0.55f * alpha),
                radius = (dW * 0.28f).coerceAtLeast(0.8f),
                center = Offset(x - dW * 0.25f, dLen - dW * 0.22f)
            )
        }

        // Seed parity puts the spray on the right for even seeds and the left for odd ones. Note
        // that the drip layout above also changes with seed.
        val splatX = if (seed % 2 == 0) w * 0.92f else w * 0.08f
        // The spray anchor sits at about a quarter of the card height, below the smear and among
        // the drips.
        val splatY = h * 0.26f
        // Spray offsets and radii in dp
        listOf(
            Triple(0f, 0f, 3.2f),
            Triple(-7f, 4f, 1.8f),
            Triple(6f, -5f, 1.4f),
            Triple(-12f, -3f, 1.1f),
            Triple(4f, 8f, 1.5f),
            Triple(-4f, 11f, 0.9f)
        ).forEach { (ox, oy, radiusDp) ->
            val r = radiusDp.dp.toPx()
            // Each fleck's offset is in dp and converted here, so the spray keeps its shape across
            // densities while its anchor scales with the card.
            drawCircle(
                color = bloodDeep.copy(alpha = alpha * 0.45f),
                radius = r,
                center = Offset(splatX + ox.dp.toPx(), splatY + oy.dp.toPx())
            )
        }
    }
}

/**
 * Corner brackets for tactical panels, with an optional laser line along the top.
 */
@Composable
fun TacticalPanelBrackets(
    modifier: Modifier = Modifier,
    bracketColor: Color = bloodRedBright.copy(alpha = 0.55f),
    laserColor: Color = bloodRed,
    showLaser: Boolean = true,
    bracketSize: Dp = 12.dp,
) {
    // The brackets are inset by a fixed padding, so they do not grow with the panel. Only
    // bracketSize changes their arm length.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // A 6 dp inset keeps the round caps of the 1.8 dp strokes inside the canvas edge.
        val pad = 6.dp.toPx()
        val len = bracketSize.toPx()
        val sw = 1.8.dp.toPx()

        // The laser sits 1 dp below the top edge. Its gradient's startX and endX match the line's
        // ends, so the white peak falls at the horizontal centre.
        if (showLaser) {
            // The transparent end stops make the laser fade out at 10% and 90% of the width rather
            // than stopping sharply.
            drawLine(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        laserColor.copy(alpha = 0.85f),
                        Color.White.copy(alpha = 0.92f),
                        laserColor.copy(alpha = 0.85f),
                        Color.Transparent
                    ),
                    startX = w * 0.1f,
                    endX = w * 0.9f
                ),
                start = Offset(w * 0.1f, 1.dp.toPx()),
                end = Offset(w * 0.9f, 1.dp.toPx()),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        // Each corner below is two lines from the same corner point, one horizontal and one
        // vertical, both pointing inward.
        val c = bracketColor
        // Top-left
        drawLine(c, Offset(pad, pad), Offset(pad + len, pad), sw, StrokeCap.Round)
        // The vertical arm goes down from the top-left corner by len. Together with the line above
        // it forms an L.
        drawLine(c, Offset(pad, pad), Offset(pad, pad + len), sw, StrokeCap.Round)
        // Top-right
        drawLine(c, Offset(w - pad, pad), Offset(w - pad - len, pad), sw, StrokeCap.Round)
        // The right-side arms subtract from w - pad, so they point inward toward the panel centre.
        drawLine(c, Offset(w - pad, pad), Offset(w - pad, pad + len), sw, StrokeCap.Round)
        // Bottom-left
        drawLine(c, Offset(pad, h - pad), Offset(pad + len, h - pad), sw, StrokeCap.Round)
        // The bottom arms go upward from h - pad, which mirrors the top corners.
        drawLine(c, Offset(pad, h - pad), Offset(pad, h - pad - len), sw, StrokeCap.Round)
        // Bottom-right
        drawLine(c, Offset(w - pad, h - pad), Offset(w - pad - len, h - pad), sw, StrokeCap.Round)
        // Eight lines in total. On a panel smaller than twice (pad + len) on either side, opposite
        // arms overlap.
        drawLine(c, Offset(w - pad, h - pad), Offset(w - pad, h - pad - len), sw, StrokeCap.Round)
    }
}

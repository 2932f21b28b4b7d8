/*
 * Draws the app's launch splash overlay and two appearance controls, all reading the shared theme
 * controller object for whether dark colors are active and, in the sheet, which theme mode is
 * selected. The splash keeps a small set of state values keyed on `visible` and lets one
 * `LaunchedEffect` run them through three timed steps. It then calls `onFinished`, while infinite
 * transitions animate radar rings and a floating pin on their own clock. The appearance sheet
 * shows equal-width preview tiles and a radio list built from `AppThemeMode.entries`. Every tile,
 * row and radio calls `selectThemeMode` with the local context and then `onAction`. The quick
 * toggle button only shows the active light or dark icon and leaves what a tap does to its caller.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppThemeMode
import com.example.ui.theme.HeyBuddyThemeController
import com.example.ui.theme.buddyAmber
import com.example.ui.theme.buddyAmberDeep
import com.example.ui.theme.buddyBorder
import com.example.ui.theme.buddyCardSoft
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyEmerald
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import kotlinx.coroutines.delay

/**
 * Branded launch splash overlay with radar pulse and progress animations.
 * Calls [onFinished] about 0.85 seconds after becoming visible, or when tapped.
 */
@Composable
fun HeyBuddyAppLaunchSplashOverlay(
    visible: Boolean,
    selectedCity: String,
    onFinished: () -> Unit,
) {
    // These three values are remembered with `visible` as the key, so each flip of `visible`
    // discards them and starts again from step 0, 12% progress and an unbounced logo; a second
    // showing therefore replays the whole sequence rather than resuming.
    var stepIndex by remember(visible) { mutableIntStateOf(0) }
    var targetProgress by remember(visible) { mutableFloatStateOf(0.12f) }
    var logoBounceTriggered by remember(visible) { mutableStateOf(false) }

    // Recomputed only when `selectedCity` changes; the index into this list comes from
    // `stepIndex`, so the list order is the order the messages appear in.
    val statusLines = remember(selectedCity) {
        // Keeps the text before the first "·" and trims it, so "Pune · Baner" gives "Pune"; a
        // string with no "·" is used whole, and a blank result such as "" or " · X" becomes "your
        // area".
        val cityLabel = selectedCity.substringBefore("·").trim().ifBlank { "your area" }
        listOf(
            "100% Verified Public Meets",
            "Finding public meeting spots in $cityLabel...",
            "4-Digit Start Code & 24×7 SOS Ready",
        )
    }

    // Restarts whenever `visible` changes; if `visible` turns false partway through, the running
    // coroutine is cancelled at its current `delay`, so the later steps and `onFinished` from that
    // run never happen.
    LaunchedEffect(visible) {
        // Hiding the overlay also re-runs this effect, and returning here stops the hidden state
        // from starting the timer and calling `onFinished` again.
        if (!visible) return@LaunchedEffect
        // Switching this to true moves the logo scale target from 0.72 to 1, which the spring
        // below animates as a bounce.
        logoBounceTriggered = true
        targetProgress = 0.38f
        // The three delays add up to 280 + 280 + 290 = 850 ms, which is the "about 0.85 seconds"
        // before `onFinished` is called; progress targets step 0.12 → 0.38 → 0.74 → 1 and the
        // status text steps 0 → 1 → 2 along the way.
        delay(280)
        stepIndex = 1
        targetProgress = 0.74f
        delay(280)
        stepIndex = 2
        targetProgress = 1f
        delay(290)
        onFinished()
    }

    // A medium-bouncy, low-stiffness spring overshoots 1 a little before settling, which gives the
    // logo its pop; it starts at 0.72 because `logoBounceTriggered` begins false on each showing.
    val logoBounceScale by animateFloatAsState(
        targetValue = if (logoBounceTriggered) 1f else 0.72f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow,
        ),
        label = "launch_logo_scale",
    )

    // Each tween runs 420 ms but new targets arrive every 280 ms, so each change retargets the bar
    // from wherever it currently is and the bar moves smoothly instead of in jumps.
    val progressAnimated by animateFloatAsState(
        targetValue = targetProgress,
        animationSpec = tween(durationMillis = 420, easing = FastOutSlowInEasing),
        label = "launch_progress",
    )

    // These animations loop for as long as the composable is in composition and do not depend on
    // `visible` or the step timer.
    val infiniteTransition = rememberInfiniteTransition(label = "launch_radar_pulse")
    // Wave 1 grows from 0.35 to 1.45 times a 120 dp radius, that is from 42 dp to 174 dp, and
    // snaps back to the start every 1.5 s.
    val radarScale1 by infiniteTransition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1.45f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "radar_wave_1",
    )
    // Wave 2 uses the same 1.5 s period but a larger range, 0.65 to 1.75 (78 dp to 210 dp), so it
    // always sits outside wave 1 and the two read as separate rings.
    val radarScale2 by infiniteTransition.animateFloat(
        initialValue = 0.65f,
        targetValue = 1.75f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "radar_wave_2",
    )
    // Reverse mode swings the pin offset from -6 to 6 and back, 680 ms each way, for a gentle
    // up-and-down float instead of a jump.
    val pinFloat by infiniteTransition.animateFloat(
        initialValue = -6f,
        targetValue = 6f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 680, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pin_float_y",
    )

    // Content stays composed during the 320 ms exit, so the fade and the slight grow to 1.06 play
    // after `visible` turns false.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(180)),
        exit = fadeOut(animationSpec = tween(320)) +
            scaleOut(animationSpec = tween(320), targetScale = 1.06f),
    ) {
        // Read inside the visibility content so the gradient and canvas alphas below follow the
        // current dark or light state each time this block recomposes.
        val isDark = HeyBuddyThemeController.isDarkActive
        val backgroundBrush = if (isDark) {
            Brush.verticalGradient(
                listOf(
                    Color(0xFF0B0D12),
                    Color(0xFF141822),
                    Color(0xFF1B202E),
                ),
            )
        } else {
            Brush.verticalGradient(
                listOf(
                    Color(0xFFFFFBF2),
                    Color(0xFFFFF2CE),
                    Color(0xFFFFE49E),
                ),
            )
        }
        // The tap handler sits on the full-screen box, so a tap anywhere on the overlay ends it
        // early through the same `onFinished` callback the timer uses.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundBrush)
                .clickable { onFinished() }
                .testTag("app_launch_splash_overlay"),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                // The radar center sits a little above the middle; on a 1080 × 2000 px canvas it
                // is at (540, 840).
                val radarCenter = Offset(x = w * 0.5f, y = h * 0.42f)

                // Expanding layered location-radar waves
                drawCircle(
                    color = buddyAmber.copy(alpha = (1.45f - radarScale1).coerceIn(0f, 0.28f)),
                    radius = 120.dp.toPx() * radarScale1,
                    center = radarCenter,
                    style = Stroke(width = 2.5.dp.toPx()),
                )
                // Same fade rule as wave 1 with its own end value: alpha is (1.75 − scale) capped
                // to 0.22, so at scale 1.6 it is 0.15 and the ring vanishes as it reaches 1.75.
                drawCircle(
                    color = buddyEmerald.copy(alpha = (1.75f - radarScale2).coerceIn(0f, 0.22f)),
                    radius = 120.dp.toPx() * radarScale2,
                    center = radarCenter,
                    style = Stroke(width = 2.0.dp.toPx()),
                )
                // A filled, non-animated disc behind the rings; its smaller 92 dp radius keeps it
                // inside the area the waves travel through, and dark mode uses a lower alpha.
                drawCircle(
                    color = buddyAmber.copy(alpha = if (isDark) 0.12f else 0.22f),
                    radius = 92.dp.toPx(),
                    center = radarCenter,
                )

                // The bar color and its alpha both switch on the theme, with a lower alpha in dark
                // mode.
                val photographicTileAlpha = if (isDark) 0.08f else 0.14f
                val photographicTileColor = if (isDark) {
                    Color(0xFFFBBF24).copy(alpha = photographicTileAlpha)
                } else {
                    Color(0xFFD97706).copy(alpha = photographicTileAlpha)
                }
                // The seven width ratios sum to exactly 1.0, so the bars tile the full canvas
                // width; the two lists must keep the same length because both are read with the
                // same index.
                val barWidthRatiosBase = listOf(0.13f, 0.15f, 0.12f, 0.16f, 0.14f, 0.15f, 0.15f)
                val barHeightRatiosBase = listOf(0.11f, 0.16f, 0.13f, 0.19f, 0.12f, 0.15f, 0.10f)
                // Running left edge of the next bar in pixels, advanced by each bar's full width.
                var xCursor = 0f
                barWidthRatiosBase.indices.forEach { idx ->
                    val barW = w * barWidthRatiosBase[idx]
                    val barH = h * barHeightRatiosBase[idx]
                    // Bars stand on the bottom edge (top at h − barH) and are inset 4 px on each
                    // side, leaving 8 px gaps; with w = 1000 px the first bar spans 130 px but is
                    // drawn at x = 4 with width 122, and no bar is drawn narrower than 12 px.
                    drawRoundRect(
                        color = photographicTileColor,
                        topLeft = Offset(xCursor + 4f, h - barH),
                        size = androidx.compose.ui.geometry.Size((barW - 8f).coerceAtLeast(12f), barH),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(12f, 12f),
                    )
                    // Advancing by the undrawn `barW` instead of the inset width keeps each bar's
                    // slot aligned to the ratio list, so the gaps do not pile up toward the right.
                    xCursor += barW
                }
            }

            // Declared after the `Canvas` inside the same `Box`, so this text and logo column
            // draws on top of the radar and bars.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // High-contrast chat bubble style brand mark with floating location pin overlay.
                Box(
                    modifier = Modifier.scale(logoBounceScale),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 136 dp circular badge with a border and shadow; the chat icon and letter
                    // below are stacked in it by the center-aligned `Box`.
                    Surface(
                        modifier = Modifier.size(136.dp),
                        shape = CircleShape,
                        color = buddySurfaceWhite,
                        shadowElevation = 16.dp,
                        border = BorderStroke(3.dp, buddyAmber),
                    ) {
                        // The icon and the column overlap at the center; the 8 dp spacer in the
                        // column pushes the letter a little lower than the icon's center.
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.Chat,
                                contentDescription = "Chat bubble graphic",
                                tint = buddyEmerald,
                                modifier = Modifier.size(66.dp),
                            )
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    text = "H",
                                    color = buddyCharcoal,
                                    style = MaterialTheme.typography.titleLarge.copy(
                                        fontWeight = FontWeight.Black,
                                        letterSpacing = (-1).sp,
                                    ),
                                )
                            }
                        }
                    }
                    // Aligned to the top-end corner of the logo box, so it overlaps the badge's
                    // rim and scales with the logo bounce.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = (6f + pinFloat).coerceAtLeast(0f).dp)
                            .size(36.dp),
                        shape = CircleShape,
                        color = buddyEmerald,
                        shadowElevation = 8.dp,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.LocationOn,
                            contentDescription = "Live Location Pin",
                            tint = Color.White,
                            modifier = Modifier
                                .padding(7.dp)
                                .size(20.dp),
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
                Text(
                    text = "HeyBuddy · BuddyNow",
                    color = buddyCharcoal,
                    style = MaterialTheme.typography.headlineMedium.copy(
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.5).sp,
                    ),
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Need someone? Get a Verified Buddy Now.",
                    color = buddySlate,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                )
                Spacer(Modifier.height(28.dp))
                // The 230 dp track; clipping before the background rounds its ends, and the fill
                // box inside is clipped the same way.
                Box(
                    modifier = Modifier
                        .width(230.dp)
                        .height(7.dp)
                        .clip(RoundedCornerShape(50))
                        .background(buddyBorder),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fill fraction is kept at 0.08 or more, so even at the start a sliver of
                    // about 18 dp (230 × 0.08) shows; the first target of 0.12 gives about 28 dp.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(progressAnimated.coerceIn(0.08f, 1f))
                            .clip(RoundedCornerShape(50))
                            .background(
                                Brush.horizontalGradient(listOf(buddyAmber, buddyEmerald)),
                            ),
                    )
                }
                Spacer(Modifier.height(16.dp))
                Surface(
                    shape = RoundedCornerShape(50),
                    color = buddySurfaceWhite.copy(alpha = 0.92f),
                    border = BorderStroke(1.dp, buddyBorder),
                    shadowElevation = 4.dp,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Shield,
                            contentDescription = null,
                            tint = buddyAmberDeep,
                            modifier = Modifier.size(16.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        // `stepIndex` only takes 0, 1 and 2 here, but the clamp keeps the lookup
                        // inside the list if steps or lines are changed so their counts differ.
                        Text(
                            text = statusLines[stepIndex.coerceIn(0, statusLines.lastIndex)],
                            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                            color = buddyCharcoal,
                        )
                    }
                }
            }
        }
    }
}

/** Compact circular control showing the active light/dark appearance icon. */
@Composable
fun AppearanceQuickToggleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the icon and tint depend on the theme; this control does not change the theme itself,
    // and its effect is whatever `onClick` the caller passes.
    val isDark = HeyBuddyThemeController.isDarkActive
    // `clip` comes before `clickable` so the touch ripple is limited to the circle rather than the
    // 44 dp square.
    Surface(
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .testTag("appearance_theme_toggle_button"),
        shape = CircleShape,
        color = buddySurfaceWhite,
        border = BorderStroke(1.dp, buddyBorder),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = if (isDark) Icons.Filled.DarkMode else Icons.Filled.LightMode,
                contentDescription = "Appearance: Light or Dark Mode",
                modifier = Modifier.size(20.dp),
                tint = if (isDark) buddyAmber else buddyAmberDeep,
            )
        }
    }
}

/**
 * Bottom sheet for choosing the app appearance: three visual preview tiles plus
 * one option row per [AppThemeMode].
 */
@Composable
fun ZomatoStyleAppearanceBottomSheet(
    onDismiss: () -> Unit,
    onAction: () -> Unit = {},
) {
    // Passed to every `selectThemeMode` call below; it is read at composition time, not inside the
    // click lambdas.
    val context = LocalContext.current
    // `currentMode` drives which tile and radio show as selected, while `darkPrevailing` reflects
    // whether dark colors are active now, which is not the same as the selected mode.
    val currentMode = HeyBuddyThemeController.themeMode
    val darkPrevailing = HeyBuddyThemeController.isDarkActive

    // Selecting an option does not close the sheet; only the sheet's own dismiss request reaches
    // `onDismiss`, and any closing after a choice is up to the `onAction` callback.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = buddySurfaceWhite,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp)
                .testTag("zomato_appearance_bottom_sheet"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Appearance",
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
                    color = buddyCharcoal,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "Choose how HeyBuddy looks on your device",
                    style = MaterialTheme.typography.bodySmall,
                    color = buddySlate,
                )
            }

            // The three tiles each take weight 1, so they share the row width equally after the
            // two 10 dp gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile passes its own fixed preview colors; the click selects its mode first
                // and then calls `onAction`.
                AppearancePreviewTile(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("theme_mode_light_tile"),
                    label = "Light",
                    selected = currentMode == AppThemeMode.LIGHT,
                    tileColor = Color(0xFFFAF8F5),
                    innerSurface = Color.White,
                    innerAccent = Color(0xFF18181B),
                    leadingIcon = Icons.Filled.LightMode,
                    onClick = { HeyBuddyThemeController.selectThemeMode(context, AppThemeMode.LIGHT); onAction() },
                )
                AppearancePreviewTile(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("theme_mode_dark_tile"),
                    label = "Dark",
                    selected = currentMode == AppThemeMode.DARK,
                    tileColor = Color(0xFF0E1015),
                    innerSurface = Color(0xFF171A22),
                    innerAccent = Color(0xFFF8FAFC),
                    leadingIcon = Icons.Filled.DarkMode,
                    onClick = { HeyBuddyThemeController.selectThemeMode(context, AppThemeMode.DARK); onAction() },
                )
                // The System tile reuses the Dark or Light preview colors depending on
                // `darkPrevailing`, so it shows whichever look is active at the moment it is
                // drawn.
                AppearancePreviewTile(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("theme_mode_system_tile"),
                    label = "System",
                    selected = currentMode == AppThemeMode.SYSTEM,
                    tileColor = if (darkPrevailing) Color(0xFF0E1015) else Color(0xFFFAF8F5),
                    innerSurface = if (darkPrevailing) Color(0xFF171A22) else Color.White,
                    innerAccent = if (darkPrevailing) Color(0xFFF8FAFC) else Color(0xFF18181B),
                    leadingIcon = Icons.Filled.BrightnessAuto,
                    onClick = { HeyBuddyThemeController.selectThemeMode(context, AppThemeMode.SYSTEM); onAction() },
                )
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = buddyCardSoft),
                border = BorderStroke(1.dp, buddyBorder),
            ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // One row per enum entry in declaration order, using each entry's title and
                    // subtitle; adding an entry to `AppThemeMode` adds a row here with no other
                    // change.
                    AppThemeMode.entries.forEachIndexed { index, mode ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // A tap on the row and a tap on its radio button run the same
                                    // selection and `onAction`, so either target works.
                                    HeyBuddyThemeController.selectThemeMode(context, mode); onAction()
                                }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                Text(
                                    text = mode.title,
                                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                                    color = buddyCharcoal,
                                )
                                Text(
                                    text = mode.subtitle,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = buddySlate,
                                )
                            }
                            RadioButton(
                                selected = currentMode == mode,
                                onClick = { HeyBuddyThemeController.selectThemeMode(context, mode); onAction() },
                                colors = RadioButtonDefaults.colors(selectedColor = buddyAmberDeep),
                            )
                        }
                        // Draws a divider only between rows, not after the last; with three
                        // entries that gives two dividers.
                        if (index < AppThemeMode.entries.lastIndex) {
                            HorizontalDivider(color = buddyBorder)
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Shows one theme choice as a small mock screen: `tileColor` is the outer frame, `innerSurface`
 * and `innerAccent` color the mock panel and label, and `selected` adds a thicker amber border and
 * a check mark.
 */
@Composable
private fun AppearancePreviewTile(
    label: String,
    selected: Boolean,
    tileColor: Color,
    innerSurface: Color,
    innerAccent: Color,
    leadingIcon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping to the same 16 dp shape as the surface keeps the click ripple inside the rounded
    // tile.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = tileColor,
        border = BorderStroke(if (selected) 2.5.dp else 1.dp, if (selected) buddyAmber else buddyBorder),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(10.dp),
                color = innerSurface,
                border = BorderStroke(1.dp, innerAccent.copy(alpha = 0.12f)),
            ) {
                Row(
                    modifier = Modifier.padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The leading icon uses the tile's label as its content description, so screen
                    // readers announce "Light", "Dark" or "System".
                    Icon(
                        imageVector = leadingIcon,
                        contentDescription = label,
                        tint = Color(0xFFF59E0B),
                        modifier = Modifier.size(18.dp),
                    )
                    // The check icon appears only on the selected tile; `SpaceBetween` pushes it
                    // to the far end of the panel row.
                    if (selected) {
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = "Selected",
                            tint = Color(0xFF16A34A),
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }
            // The label uses `innerAccent`, so its contrast fits that tile's own preview colors
            // rather than the app's current theme.
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge.copy(
                    fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                ),
                color = innerAccent,
            )
        }
    }
}

/*
 * Provides shared Compose building blocks for the app's screens: a top bar, a brand logo, avatar
 * and service-icon tiles, a hero illustration, a status pill, and a press-animated click modifier.
 * Most drawings use Canvas with sizes given as fractions of the canvas width and height, so they
 * scale with whatever size the caller passes. Colors come from the theme's named constants, or
 * from a packed ARGB Long that callers supply per buddy or service. The parts share no state;
 * `bouncyClickable` keeps its own remembered interaction source for each place it is used.
 */
package com.example.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FlightTakeoff
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalMall
import androidx.compose.material.icons.filled.Luggage
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Train
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.HeyBuddyThemeController
import com.example.ui.theme.buddyAmber
import com.example.ui.theme.buddyAmberDeep
import com.example.ui.theme.buddyBlue
import com.example.ui.theme.buddyBlueSoft
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyCream
import com.example.ui.theme.buddyCrimson
import com.example.ui.theme.buddyCrimsonSoft
import com.example.ui.theme.buddyEmerald
import com.example.ui.theme.buddyMintSoft
import com.example.ui.theme.buddySurfaceWhite

@Composable
fun BuddyTopBar(
    title: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The back button and the right slot are both 48dp wide, so the weighted title always gets the
    // same width on each side and stays visually centered.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onBackClick,
            modifier = Modifier
                .size(48.dp)
                .testTag("top_bar_back_button"),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = buddyCharcoal,
                modifier = Modifier.size(22.dp),
            )
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            color = buddyCharcoal,
            textAlign = TextAlign.Center,
        )
        // With no trailing content, a blank 48dp spacer takes the place of the slot, so the title
        // stays centered whether or not a trailing action is present.
        if (trailing != null) {
            Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) { trailing() }
        } else {
            Spacer(modifier = Modifier.width(48.dp))
        }
    }
}

@Composable
fun BuddyBrandLogo(
    modifier: Modifier = Modifier,
    logoSize: Dp = 44.dp,
    textSize: Int = 28,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Two overlapping figures, each a circle head over a rounded body. The left body spans
        // 0.14w to 0.54w and the right one 0.48w to 0.88w, so they overlap by 0.06w. Amber is
        // drawn second, so it sits on top where they overlap.
        androidx.compose.foundation.Canvas(modifier = Modifier.size(logoSize)) {
            val w = size.width
            val h = size.height
            // On a square 44dp canvas, the head radius 0.16w keeps each head (center 0.28h)
            // between roughly 0.12h and 0.44h. That is above the bodies, which start at 0.48h and
            // end at 0.86h.
            val headR = w * 0.16f
            val bodyW = w * 0.40f
            val bodyH = h * 0.38f
            val bodyRad = w * 0.18f

            // Buddy (Left - Dark)
            drawCircle(buddyCharcoal, radius = headR, center = Offset(w * 0.34f, h * 0.28f))
            drawRoundRect(
                buddyCharcoal,
                topLeft = Offset(w * 0.14f, h * 0.48f),
                size = Size(bodyW, bodyH),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(bodyRad, bodyRad)
            )

            // Now (Right - Amber)
            drawCircle(buddyAmber, radius = headR, center = Offset(w * 0.68f, h * 0.28f))
            drawRoundRect(
                buddyAmber,
                topLeft = Offset(w * 0.48f, h * 0.48f),
                size = Size(bodyW, bodyH),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(bodyRad, bodyRad)
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        // Two styled spans make one text, "Buddy" in charcoal and "Now" in amber. The explicit
        // `fontSize` from `textSize` overrides the size in the `displayMedium` style.
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = buddyCharcoal, fontWeight = FontWeight.ExtraBold)) { append("Buddy") }
                withStyle(SpanStyle(color = buddyAmber, fontWeight = FontWeight.ExtraBold)) { append("Now") }
            },
            fontSize = textSize.sp,
            style = MaterialTheme.typography.displayMedium,
        )
    }
}

@Composable
fun BuddyAvatarBadge(
    name: String,
    color: Long,
    modifier: Modifier = Modifier,
    avatarSize: Dp = 58.dp,
    verified: Boolean = true,
) {
    val avatarColor = Color(color)
    // Takes the first letter of each space-separated word, uppercased, and keeps at most two. For
    // example, "mary ann lee" becomes "MA". Double spaces produce empty words, which `mapNotNull`
    // drops. An empty or all-space name yields nothing and falls back to "B".
    val initials = name.split(" ").mapNotNull { it.firstOrNull()?.uppercaseChar() }.take(2).joinToString("").ifEmpty { "B" }
    Box(modifier = modifier.size(avatarSize)) {
        // The inner circle carries the clip. The silhouette drawn below, whose body runs from
        // 0.62h to 1.04h, is cut off at the circle's edge instead of spilling out.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(
                    brush = Brush.linearGradient(
                        listOf(
                            avatarColor.copy(alpha = 0.22f),
                            avatarColor.copy(alpha = 0.45f),
                        ),
                    ),
                )
                .border(2.dp, avatarColor.copy(alpha = 0.65f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                val shirtColor = avatarColor.copy(alpha = 0.25f)
                
                // Head and body silhouette
                val radiusX = w * 0.22f
                drawCircle(
                    color = shirtColor,
                    radius = radiusX,
                    center = Offset(w * 0.5f, h * 0.36f)
                )
                // The body starts at x = 0.22w (the same value as the head radius) and is 0.56w
                // wide. It ends at 0.78w, so it is centered horizontally like the head.
                drawRoundRect(
                    color = shirtColor,
                    topLeft = Offset(radiusX, h * 0.62f),
                    size = Size(w * 0.56f, h * 0.42f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.25f, w * 0.25f)
                )
            }
            // The font size is 32% of the avatar size. The default 58dp gives about 18.6sp.
            Text(
                text = initials,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = (avatarSize.value * 0.32f).sp,
                    fontWeight = FontWeight.ExtraBold,
                ),
                color = buddyCharcoal,
            )
        }
        // The badge is 32% of the avatar size but never smaller than 16dp. For example, 58dp gives
        // 18.56dp, while a 40dp avatar would give 12.8dp and is raised to 16dp. The white circle
        // with 1dp padding makes a ring around the check icon.
        if (verified) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size((avatarSize.value * 0.32f).coerceAtLeast(16f).dp)
                    .clip(CircleShape)
                    .background(color = buddySurfaceWhite)
                    .padding(1.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = "Verified Buddy",
                    tint = buddyEmerald,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

@Composable
fun CompanionHeroIllustration(modifier: Modifier = Modifier) {
    // The dark flag is read at composition and picks one of two background gradients. The figures
    // and skyline below use the same colors in both modes.
    val isDark = HeyBuddyThemeController.isDarkActive
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(175.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(
                brush = Brush.verticalGradient(
                    colors = if (isDark) {
                        listOf(Color(0xFF1A202C), Color(0xFF2D2416))
                    } else {
                        listOf(Color(0xFFFFF8E7), Color(0xFFFFE5A3))
                    }
                ),
            ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Two buddies and Now in front of a city skyline
        androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            
            // Background sun
            val sunColor = Color(0xFFFFD166).copy(alpha = 0.45f)
            // The radius is 0.45h and the center is at 0.42h, so the circle rises about 0.03h
            // above the top edge and is cut off by the clip there.
            drawCircle(sunColor, radius = h * 0.45f, center = Offset(w * 0.5f, h * 0.42f))

            // --- Skyline backdrop: (width fraction, height fraction) per building ---
            val shapes = listOf(
                0.12f to 0.45f,
                0.14f to 0.62f,
                0.11f to 0.52f,
                0.15f to 0.68f,
                0.13f to 0.48f,
                0.14f to 0.58f,
                0.12f to 0.42f,
            )
            // Buildings are laid left to right from 0.04w. Each one advances `currentX` by its
            // full width fraction but is drawn at 88% of it, which leaves a gap. The fractions add
            // up to 0.91, so the next slot would start at 0.95w. The last building actually ends
            // near 0.936w.
            var currentX = w * 0.04f
            val archColor = Color(0xFFF4C05A).copy(alpha = 0.45f)
            shapes.forEach { (wFrac, hFrac) ->
                val bW = w * wFrac
                val bH = h * hFrac
                // Each building is anchored to the bottom edge: its top is at h minus its height,
                // so taller fractions rise higher.
                drawRoundRect(
                    archColor,
                    topLeft = Offset(currentX, h - bH),
                    size = Size(bW * 0.88f, bH),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(8f, 8f)
                )
                currentX += bW
            }

            // --- Buddy (Left Side) ---
            // Body
            drawRoundRect(
                color = buddyCharcoal,
                topLeft = Offset(w * 0.18f, h * 0.52f),
                size = Size(w * 0.20f, h * 0.50f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(32f, 32f)
            )
            // Head
            drawCircle(
                color = Color(0xFFF3C6A5),
                radius = h * 0.12f,
                center = Offset(w * 0.28f, h * 0.36f)
            )
            
            // --- Now (Center) ---
            // Body
            drawRoundRect(
                color = buddyAmber,
                topLeft = Offset(w * 0.39f, h * 0.46f),
                size = Size(w * 0.22f, h * 0.56f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(36f, 36f)
            )
            // Head
            drawCircle(
                color = Color(0xFFE8B490),
                radius = h * 0.135f,
                center = Offset(w * 0.50f, h * 0.29f)
            )

            // --- Buddy (Right Side) ---
            // Body
            drawRoundRect(
                color = Color(0xFF334155),
                topLeft = Offset(w * 0.62f, h * 0.52f),
                size = Size(w * 0.20f, h * 0.50f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(32f, 32f)
            )
            // Head
            drawCircle(
                color = Color(0xFFF3C6A5),
                radius = h * 0.12f,
                center = Offset(w * 0.72f, h * 0.36f)
            )
        }
    }
}

/**
 * Maps a service id to its icon by exact, case-sensitive match. Any unknown id, including an empty
 * one, gets the same bag icon as "shopping".
 */
fun serviceIconForId(serviceId: String): ImageVector = when (serviceId) {
    "airport" -> Icons.Filled.FlightTakeoff
    "hospital" -> Icons.Filled.LocalHospital
    "shopping" -> Icons.Filled.ShoppingBag
    "luggage" -> Icons.Filled.Luggage
    "study_work" -> Icons.AutoMirrored.Filled.MenuBook
    "walking" -> Icons.AutoMirrored.Filled.DirectionsWalk
    "listening" -> Icons.Filled.HeadsetMic
    "event" -> Icons.Filled.Celebration
    "railway" -> Icons.Filled.Train
    "errands" -> Icons.Filled.LocalMall
    else -> Icons.Filled.ShoppingBag
}

@Composable
fun ServiceIconBox(serviceId: String, color: Long, modifier: Modifier = Modifier, iconBoxSize: Dp = 54.dp) {
    val tint = Color(color)
    Box(
        modifier = modifier
            .size(iconBoxSize)
            .clip(RoundedCornerShape(16.dp))
            .background(tint.copy(alpha = 0.14f))
            .border(1.dp, tint.copy(alpha = 0.26f), RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The raw service id is used as the accessibility description.
        Icon(
            imageVector = serviceIconForId(serviceId),
            contentDescription = serviceId,
            tint = tint,
            modifier = Modifier.size(iconBoxSize * 0.5f),
        )
    }
}

@Composable
fun StatusPillBadge(status: String, modifier: Modifier = Modifier) {
    // The match ignores case, because the status is uppercased first. Several backend states
    // collapse into one label. For example, "en_route", "arrived" and "confirmed" all show
    // "Confirmed". "paid" and "reviewed" show "Completed", while "COMPLETED" itself shows "Payment
    // Due". Any other value, including empty, shows "Pending".
    val upperStatus = status.uppercase()
    val (bgColor, textColor, label) = when (upperStatus) {
        "CANCELLED", "SOS_HALTED" -> Triple(buddyCrimsonSoft, buddyCrimson, if (upperStatus == "SOS_HALTED") "Safety Halted" else "Cancelled")
        "EN_ROUTE", "ARRIVED", "CONFIRMED" -> Triple(buddyMintSoft, buddyEmerald, "Confirmed")
        "ONGOING" -> Triple(buddyMintSoft, buddyEmerald, "Ongoing")
        "PAID", "REVIEWED" -> Triple(buddyBlueSoft, buddyBlue, "Completed")
        "COMPLETED" -> Triple(buddyCream, buddyAmberDeep, "Payment Due")
        else -> Triple(buddyCream, buddyAmberDeep, "Pending")
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = bgColor,
        border = BorderStroke(1.dp, textColor.copy(alpha = 0.22f)),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
            color = textColor,
        )
    }
}

// Clickable without ripple that shrinks slightly while pressed and plays haptic feedback on click.
fun Modifier.bouncyClickable(
    enabled: Boolean = true,
    hapticType: HapticFeedbackType = HapticFeedbackType.LongPress,
    onClick: () -> Unit
): Modifier = composed {
    // `composed` gives each use of the modifier its own remembered source. The same source is
    // passed to `clickable` below, which is what lets `isPressed` track this element's presses.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val haptic = LocalHapticFeedback.current
    
    // While pressed and enabled, the scale target drops to 0.96, and the spring settles back to 1
    // on release. When disabled, the target stays 1, so there is no shrink.
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.96f else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 400f),
        label = "bouncy_scale"
    )
    
    // The wrapper is rebuilt only when the haptic handle, the feedback type or `onClick` changes.
    // It always plays the haptic before running the caller's action.
    val safeOnClick: () -> Unit = remember(haptic, hapticType, onClick) {
        {
            haptic.performHapticFeedback(hapticType)
            onClick()
        }
    }

    // `indication = null` removes the ripple, so the scale is the only press feedback. Scale is
    // applied before `clickable`; this changes only how the element is drawn, not its layout size.
    this.scale(scale).clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        onClick = safeOnClick
    )
}

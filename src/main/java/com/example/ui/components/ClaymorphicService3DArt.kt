/*
 * Draws a set of small illustrated icons using only Compose Canvas calls, with no image resources.
 * ClaymorphicService3DIcon sizes a square Box and sends a lowercased service id to one of ten
 * private draw3D functions. Each of those functions reads the canvas width and height once and
 * places its shapes at fractions of them, so the picture scales with iconSize. The three other
 * public composables follow the same Box-plus-Canvas pattern but draw their single scene inline.
 * Shapes are painted in call order, so later calls cover earlier ones and the order of the calls
 * sets the layering.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Matches the id without regard to case, so "Railway" and "RAILWAY" both pick the train. Two ids,
 * "study_work" and "elderly_support", share the cane-and-heart drawing. "listening", an empty
 * string and any unknown id all fall to the else branch and get the cup-and-headphones drawing, so
 * every input draws something.
 */
@Composable
fun ClaymorphicService3DIcon(
    serviceId: String,
    modifier: Modifier = Modifier,
    iconSize: Dp = 48.dp
) {
    // The Box applies size(iconSize) after the caller's modifier and centres its child. The Canvas
    // fills that square, so the draw functions see the box size in pixels.
    Box(
        modifier = modifier.size(iconSize),
        contentAlignment = Alignment.Center
    ) {
        // The Canvas block's receiver is its DrawScope, and it is passed to each helper as `this`.
        // The helpers therefore draw into this canvas and read its size through that parameter.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Kotlin's lowercase() does not depend on the locale, so the match works the same
            // whatever the device language is.
            when (serviceId.lowercase()) {
                "hospital" -> draw3DHospital(this)
                "listening" -> draw3DCoffeeCup(this)
                "airport" -> draw3DAirplane(this)
                "walking" -> draw3DSneakers(this)
                "shopping" -> draw3DShoppingBags(this)
                "study_work" -> draw3DElderlyCaneHeart(this)
                "errands" -> draw3DErrandsSatchel(this)
                "event" -> draw3DPartyPopper(this)
                "luggage" -> draw3DLuggage(this)
                "railway" -> draw3DRedTrain(this)
                "elderly_support" -> draw3DElderlyCaneHeart(this)
                else -> draw3DCoffeeCup(this)
            }
        }
    }
}

/**
 * Paints a cup on a saucer in the left half and headphones in the right half, each over a soft
 * shadow oval. On a 100 by 100 pixel canvas the first shadow oval starts at (8, 72) and is 54 by
 * 20.
 */
private fun draw3DCoffeeCup(drawScope: DrawScope) {
    // Width and height are read once. Every coordinate below multiplies one of them, so the
    // drawing rescales when the canvas size changes.
    val w = drawScope.size.width
    val h = drawScope.size.height

    // Shadow
    drawScope.drawOval(
        color = Color(0x225C3A21),
        topLeft = Offset(w * 0.08f, h * 0.72f),
        size = Size(w * 0.54f, h * 0.2f)
    )

    // Saucer
    val saucerBrush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFE2D9D0)))
    // The saucer is an outer rim oval with a smaller oval painted on top. These vertical gradients
    // keep the default start and end, which span the whole canvas height rather than the oval's
    // own bounds, so each oval shows only a band of its gradient.
    drawScope.drawOval(
        brush = saucerBrush,
        topLeft = Offset(w * 0.1f, h * 0.7f),
        size = Size(w * 0.5f, h * 0.16f)
    )
    // The inner oval runs from 0.16w to 0.54w inside the rim's 0.1w to 0.6w. That leaves a rim
    // 0.06w wide on each side.
    drawScope.drawOval(
        brush = Brush.verticalGradient(listOf(Color(0xFFEFE9E2), Color(0xFFD4C7BA))),
        topLeft = Offset(w * 0.16f, h * 0.72f),
        size = Size(w * 0.38f, h * 0.11f)
    )

    // Cup handle
    val cupHandlePath = Path().apply {
        // The handle is an open curve that bulges out to x = 0.03w between y = 0.44h and 0.64h. It
        // is painted before the cup body, so the body covers its inner ends.
        moveTo(w * 0.18f, h * 0.44f)
        cubicTo(w * 0.03f, h * 0.42f, w * 0.03f, h * 0.65f, w * 0.2f, h * 0.64f)
    }
    // A wide stroke and then a narrower one on the same path give the handle a rim. At w = 100 the
    // strokes are 8 px and 4 px, which leaves a 2 px edge on each side.
    drawScope.drawPath(cupHandlePath, Color(0xFFDDD2C6), style = Stroke(width = w * 0.08f, cap = StrokeCap.Round))
    drawScope.drawPath(cupHandlePath, Color(0xFFFFFFFF), style = Stroke(width = w * 0.04f, cap = StrokeCap.Round))

    // Cup Body
    val cupPath = Path().apply {
        // The top edge runs along y = 0.38h. Two cubics then curve down to the base point (0.35w,
        // 0.74h) and back up. The second cubic mirrors the first about x = 0.35w, for example
        // 0.52w maps to 0.18w and 0.44w maps to 0.26w.
        moveTo(w * 0.18f, h * 0.38f)
        lineTo(w * 0.52f, h * 0.38f)
        cubicTo(w * 0.5f, h * 0.68f, w * 0.44f, h * 0.74f, w * 0.35f, h * 0.74f)
        cubicTo(w * 0.26f, h * 0.74f, w * 0.2f, h * 0.68f, w * 0.18f, h * 0.38f)
        close()
    }
    // The horizontal gradient spans the full canvas width by default. The cup only covers 0.18w to
    // 0.52w, so it shows the gradient's first stop rising toward its middle stop.
    drawScope.drawPath(
        path = cupPath,
        brush = Brush.horizontalGradient(
            colors = listOf(Color(0xFFEDE4DB), Color(0xFFFFFFFF), Color(0xFFE4D7CC))
        )
    )

    // Cup Interior/Rim
    drawScope.drawOval(
        brush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFE0D3C5))),
        topLeft = Offset(w * 0.17f, h * 0.32f),
        size = Size(w * 0.36f, h * 0.14f)
    )
    // The coffee oval (0.19w to 0.51w) sits inside the rim oval (0.17w to 0.53w) drawn just before
    // it. Its radial gradient is centred on the oval's middle, (0.35w, 0.39h), with a radius equal
    // to its half-width of 0.16w. The outer colour is therefore reached at the oval's left and
    // right ends.
    drawScope.drawOval(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFF8B4513), Color(0xFF4A250B)),
            center = Offset(w * 0.35f, h * 0.39f),
            radius = w * 0.16f
        ),
        topLeft = Offset(w * 0.19f, h * 0.34f),
        size = Size(w * 0.32f, h * 0.1f)
    )

    // Coffee surface highlight
    drawScope.drawOval(
        color = Color(0xFFFFF8EE),
        topLeft = Offset(w * 0.31f, h * 0.36f),
        size = Size(w * 0.08f, h * 0.04f)
    )

    // Steam
    val steam1 = Path().apply {
        // Each steam wisp is a single open cubic rising from just above the rim. The first swings
        // left and then right, the second right and then left, which gives two S shapes leaning
        // opposite ways.
        moveTo(w * 0.28f, h * 0.29f)
        cubicTo(w * 0.24f, h * 0.21f, w * 0.32f, h * 0.17f, w * 0.28f, h * 0.1f)
    }
    val steam2 = Path().apply {
        moveTo(w * 0.38f, h * 0.27f)
        cubicTo(w * 0.43f, h * 0.19f, w * 0.36f, h * 0.15f, w * 0.41f, h * 0.08f)
    }
    // The steam uses a fixed 2.5 px stroke that does not grow with iconSize, unlike the handle
    // strokes, which are fractions of w.
    drawScope.drawPath(steam1, Color(0x66B45309), style = Stroke(width = 2.5f, cap = StrokeCap.Round))
    drawScope.drawPath(steam2, Color(0x66B45309), style = Stroke(width = 2.5f, cap = StrokeCap.Round))

    // Shadow beneath headphones
    drawScope.drawOval(
        color = Color(0x225C3A21),
        topLeft = Offset(w * 0.52f, h * 0.72f),
        size = Size(w * 0.44f, h * 0.18f)
    )

    // Headphone band
    val headphoneBandPath = Path().apply {
        // The headband is one cubic from (0.58w, 0.52h) to (0.9w, 0.52h), and both control points
        // are raised to 0.22h. At t = 0.5 this puts the top of the arch at 0.295h.
        moveTo(w * 0.58f, h * 0.52f)
        cubicTo(w * 0.58f, h * 0.22f, w * 0.9f, h * 0.22f, w * 0.9f, h * 0.52f)
    }
    // The band is drawn wide with a gradient first. The next call lays a narrower translucent
    // stroke along its centre on the same path.
    drawScope.drawPath(
        path = headphoneBandPath,
        brush = Brush.verticalGradient(listOf(Color(0xFFFDE047), Color(0xFFF59E0B), Color(0xFFD97706))),
        style = Stroke(width = w * 0.085f, cap = StrokeCap.Round)
    )
    drawScope.drawPath(
        path = headphoneBandPath,
        color = Color(0x88FFFFFF),
        style = Stroke(width = w * 0.03f, cap = StrokeCap.Round)
    )

    // Headphone ear cups
    drawScope.drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFFFDE047), Color(0xFFF59E0B), Color(0xFFB45309))),
        topLeft = Offset(w * 0.52f, h * 0.48f),
        size = Size(w * 0.12f, h * 0.26f),
        cornerRadius = CornerRadius(10f, 10f)
    )
    // The dark pad is laid over the inner side of the left ear cup. The cup spans 0.52w to 0.64w
    // and the pad spans 0.6w to 0.65w, so the pad sticks out 0.01w toward the middle.
    drawScope.drawRoundRect(
        color = Color(0xFF1E293B),
        topLeft = Offset(w * 0.6f, h * 0.5f),
        size = Size(w * 0.05f, h * 0.22f),
        cornerRadius = CornerRadius(6f, 6f)
    )
    // The right cup mirrors the left one. The cup spans 0.84w to 0.96w and its pad spans 0.83w to
    // 0.88w, again on the side facing the band's centre.
    drawScope.drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFFFDE047), Color(0xFFF59E0B), Color(0xFFB45309))),
        topLeft = Offset(w * 0.84f, h * 0.48f),
        size = Size(w * 0.12f, h * 0.26f),
        cornerRadius = CornerRadius(10f, 10f)
    )
    // The 10 px and 6 px corner radii are fixed pixels. At smaller icon sizes they therefore round
    // off a larger share of each cup.
    drawScope.drawRoundRect(
        color = Color(0xFF1E293B),
        topLeft = Offset(w * 0.83f, h * 0.5f),
        size = Size(w * 0.05f, h * 0.22f),
        cornerRadius = CornerRadius(6f, 6f)
    )
}

/**
 * Draws two overlapping bags as skewed quadrilaterals with stroked arch handles. The back bag and
 * its handle are painted first, then the front bag with a two-tone handle on top.
 */
private fun draw3DShoppingBags(drawScope: DrawScope) {
    val w = drawScope.size.width
    val h = drawScope.size.height

    // Back bag
    val backBagPath = Path().apply {
        // The corners are visited top-left, top-right, bottom-right, bottom-left. The right edge
        // leans in from 0.54w at the top to 0.48w at the bottom.
        moveTo(w * 0.16f, h * 0.35f)
        lineTo(w * 0.54f, h * 0.32f)
        lineTo(w * 0.48f, h * 0.88f)
        lineTo(w * 0.12f, h * 0.85f)
        close()
    }
    drawScope.drawPath(
        path = backBagPath,
        brush = Brush.verticalGradient(listOf(Color(0xFFF43F5E), Color(0xFFE11D48), Color(0xFF9F1239)))
    )

    // Back handle
    val backHandlePath = Path().apply {
        // Both ends of the back handle touch the back bag's top edge, and its control points rise
        // to 0.15h. Its 3 px stroke is a fixed pixel width.
        moveTo(w * 0.28f, h * 0.34f)
        cubicTo(w * 0.28f, h * 0.15f, w * 0.42f, h * 0.15f, w * 0.42f, h * 0.33f)
    }
    drawScope.drawPath(backHandlePath, Color(0xFFFDE047), style = Stroke(width = 3f, cap = StrokeCap.Round))

    // Front bag
    val frontBagPath = Path().apply {
        // The front bag spans 0.38w to 0.88w and starts at 0.42h. Because it is painted after the
        // back bag, it hides the part of the back bag that lies between its left edge and the back
        // bag's right edge.
        moveTo(w * 0.42f, h * 0.42f)
        lineTo(w * 0.84f, h * 0.44f)
        lineTo(w * 0.88f, h * 0.92f)
        lineTo(w * 0.38f, h * 0.9f)
        close()
    }
    drawScope.drawPath(
        path = frontBagPath,
        brush = Brush.verticalGradient(listOf(Color(0xFFFDE047), Color(0xFFEAB308), Color(0xFFCA8A04)))
    )

    // Front bag details
    drawScope.drawLine(
        color = Color(0x33000000),
        start = Offset(w * 0.5f, h * 0.43f),
        end = Offset(w * 0.48f, h * 0.91f),
        strokeWidth = 2f
    )
    // The front handle's ends sit on the front bag's top edge at 0.43h and 0.44h. Its control
    // points lift the arch to 0.22h.
    val frontHandlePath = Path().apply {
        moveTo(w * 0.56f, h * 0.43f)
        cubicTo(w * 0.56f, h * 0.22f, w * 0.72f, h * 0.22f, w * 0.72f, h * 0.44f)
    }
    // The 3.5 px stroke followed by a 1.5 px stroke on the same path leaves a 1 px border on each
    // side of the handle.
    drawScope.drawPath(frontHandlePath, Color(0xFF0284C7), style = Stroke(width = 3.5f, cap = StrokeCap.Round))
    drawScope.drawPath(frontHandlePath, Color(0xFF38BDF8), style = Stroke(width = 1.5f, cap = StrokeCap.Round))
}

/**
 * Draws an aircraft tilted toward the upper right. The parts are painted in this order: shadow
 * triangle, body, cockpit window, wing, lower piece, tail fin.
 */
private fun draw3DAirplane(drawScope: DrawScope) {
    val w = drawScope.size.width
    val h = drawScope.size.height

    // Shadow
    val shadowPath = Path().apply {
        // The shadow is a low triangle under the plane. It is drawn first, so every later part
        // covers it.
        moveTo(w * 0.2f, h * 0.75f)
        lineTo(w * 0.8f, h * 0.7f)
        lineTo(w * 0.55f, h * 0.88f)
        close()
    }
    drawScope.drawPath(shadowPath, Color(0x180F172A))

    // Aircraft body
    val bodyPath = Path().apply {
        // One cubic runs from the nose to the tail at (0.18w, 0.65h). A short line drops to
        // (0.15w, 0.7h), and a second cubic with different control points returns to the nose. The
        // thin region between the two curves is the body.
        moveTo(w * 0.86f, h * 0.24f) // Nose
        cubicTo(w * 0.75f, h * 0.28f, w * 0.4f, h * 0.5f, w * 0.18f, h * 0.65f)
        lineTo(w * 0.15f, h * 0.7f)
        cubicTo(w * 0.35f, h * 0.6f, w * 0.7f, h * 0.36f, w * 0.86f, h * 0.24f)
        close()
    }
    // The gradient runs from the nose point to the tail point, so the first colour sits at the
    // nose and the last at the tail. Points beyond either end take the nearest end colour.
    drawScope.drawPath(
        bodyPath,
        brush = Brush.linearGradient(
            colors = listOf(Color(0xFFFFFFFF), Color(0xFFE2E8F0), Color(0xFFCBD5E1)),
            start = Offset(w * 0.86f, h * 0.24f),
            end = Offset(w * 0.18f, h * 0.65f)
        )
    )

    // Cockpit window
    val cockpitWindowPath = Path().apply {
        // The window is a small triangle just behind the nose, inside the body outline.
        moveTo(w * 0.78f, h * 0.28f)
        lineTo(w * 0.83f, h * 0.25f)
        lineTo(w * 0.8f, h * 0.31f)
        close()
    }
    drawScope.drawPath(cockpitWindowPath, Color(0xFF0284C7))

    // Side wing
    val sideWingPath = Path().apply {
        // The wing reaches back to (0.24w, 0.22h). Its gradient keeps the default start and end,
        // which run from the canvas's top-left corner to its bottom-right corner rather than
        // across the wing itself.
        moveTo(w * 0.56f, h * 0.4f)
        lineTo(w * 0.24f, h * 0.22f)
        lineTo(w * 0.28f, h * 0.28f)
        lineTo(w * 0.48f, h * 0.46f)
        close()
    }
    drawScope.drawPath(
        sideWingPath,
        brush = Brush.linearGradient(
            colors = listOf(Color(0xFFE2E8F0), Color(0xFF94A3B8))
        )
    )

    // Bottom lower piece
    val lowerBodyPath = Path().apply {
        // This piece hangs from about 0.4h down to 0.78h. It is painted after the body and wing,
        // so it sits over them wherever they overlap.
        moveTo(w * 0.54f, h * 0.44f)
        lineTo(w * 0.5f, h * 0.78f)
        lineTo(w * 0.56f, h * 0.76f)
        lineTo(w * 0.64f, h * 0.4f)
        close()
    }
    drawScope.drawPath(
        lowerBodyPath,
        brush = Brush.linearGradient(
            colors = listOf(Color(0xFFFFFFFF), Color(0xFFCBD5E1))
        )
    )

    // Tail fin
    val rearPath = Path().apply {
        // The tail fin is painted last in a solid colour, so it covers the rear of the body where
        // the two meet.
        moveTo(w * 0.22f, h * 0.62f)
        lineTo(w * 0.12f, h * 0.46f)
        lineTo(w * 0.18f, h * 0.48f)
        lineTo(w * 0.25f, h * 0.65f)
        close()
    }
    drawScope.drawPath(rearPath, Color(0xFF2563EB))
}

/**
 * Draws a train car on two sloping rails. The rails are painted first, then the body, the cabin, a
 * window line, a ringed headlight and three wheels.
 */
private fun draw3DRedTrain(drawScope: DrawScope) {
    val w = drawScope.size.width
    val h = drawScope.size.height

    // Track lines
    drawScope.drawLine(
        color = Color(0xFF94A3B8),
        start = Offset(w * 0.08f, h * 0.85f),
        end = Offset(w * 0.92f, h * 0.7f),
        strokeWidth = 3f
    )
    // The second rail starts 0.06w right and 0.05h below the first. Both rails fall 0.15h from
    // left to right, so they run nearly parallel.
    drawScope.drawLine(
        color = Color(0xFF64748B),
        start = Offset(w * 0.14f, h * 0.9f),
        end = Offset(w * 0.96f, h * 0.75f),
        strokeWidth = 3f
    )

    // Train car body
    val bodyPath = Path().apply {
        // The top edge runs from (0.14w, 0.44h) up to (0.68w, 0.34h). A cubic then rounds the
        // front down to (0.88w, 0.68h), and the bottom edge returns to (0.18w, 0.8h). Both top and
        // bottom rise to the right like the rails.
        moveTo(w * 0.14f, h * 0.44f)
        lineTo(w * 0.68f, h * 0.34f)
        cubicTo(w * 0.86f, h * 0.34f, w * 0.92f, h * 0.5f, w * 0.88f, h * 0.68f)
        lineTo(w * 0.18f, h * 0.8f)
        close()
    }
    drawScope.drawPath(
        bodyPath,
        brush = Brush.verticalGradient(listOf(Color(0xFFEF4444), Color(0xFFDC2626), Color(0xFF991B1B)))
    )

    // Train Cabin
    val cabinPath = Path().apply {
        // The cabin is a dark quadrilateral near the front, painted over the body.
        moveTo(w * 0.68f, h * 0.38f)
        lineTo(w * 0.84f, h * 0.38f)
        lineTo(w * 0.8f, h * 0.52f)
        lineTo(w * 0.66f, h * 0.5f)
        close()
    }
    drawScope.drawPath(cabinPath, Color(0xFF1E293B))

    // Front windows
    drawScope.drawLine(Color(0x66FFFFFF), Offset(w * 0.7f, h * 0.4f), Offset(w * 0.82f, h * 0.4f), 2f)

    // Headlight
    drawScope.drawCircle(Color(0xFFFEF08A), w * 0.05f, Offset(w * 0.84f, h * 0.6f))
    // The smaller circle shares the headlight's centre, which leaves a ring. At w = 100 the outer
    // radius is 5 px and the inner radius is 2.5 px.
    drawScope.drawCircle(Color(0xFFFFFFFF), w * 0.025f, Offset(w * 0.84f, h * 0.6f))

    // Car wheels
    drawScope.drawCircle(Color(0xFF334155), w * 0.06f, Offset(w * 0.3f, h * 0.82f))
    // The wheel centres step 0.22w right and 0.04h up each time. The front rail falls 0.15h over
    // 0.84w, about the same slope, so all three wheels sit between 0.008h and 0.009h below that
    // line.
    drawScope.drawCircle(Color(0xFF334155), w * 0.06f, Offset(w * 0.52f, h * 0.78f))
    drawScope.drawCircle(Color(0xFF334155), w * 0.06f, Offset(w * 0.74f, h * 0.74f))
}

/**
 * Draws a building front from rectangles. The central tower, the two wings and the entrance all
 * end at the same bottom edge, 0.9h. The cross and the windows are placed inside the tower.
 */
private fun draw3DHospital(drawScope: DrawScope) {
    val w = drawScope.size.width
    val h = drawScope.size.height

    // Building Base
    drawScope.drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFE0F2FE))),
        topLeft = Offset(w * 0.28f, h * 0.22f),
        size = Size(w * 0.44f, h * 0.68f),
        cornerRadius = CornerRadius(8f, 8f)
    )

    // Side wings
    drawScope.drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFFE2E8F0), Color(0xFFCBD5E1))),
        topLeft = Offset(w * 0.1f, h * 0.4f),
        size = Size(w * 0.22f, h * 0.5f),
        cornerRadius = CornerRadius(6f, 6f)
    )
    // The wings are painted after the tower and overlap it by 0.04w on each side. The left wing
    // ends at 0.32w while the tower starts at 0.28w, and the right wing starts at 0.68w while the
    // tower ends at 0.72w.
    drawScope.drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFFE2E8F0), Color(0xFFCBD5E1))),
        topLeft = Offset(w * 0.68f, h * 0.4f),
        size = Size(w * 0.22f, h * 0.5f),
        cornerRadius = CornerRadius(6f, 6f)
    )

    // Red medical cross
    val crossW = w * 0.07f * 0.9f
    // Both bar dimensions come from w, so the cross keeps its proportions whatever the height is.
    // At w = 100, crossW is 6.3 px and crossH is 18.2 px.
    val crossH = w * 0.07f * 2.6f
    // The vertical bar is centred on (0.5w, 0.36h) by subtracting half of each dimension. At w = h
    // = 100 its top-left corner is (46.85, 26.9).
    drawScope.drawRoundRect(
        color = Color(0xFFEF4444),
        topLeft = Offset(w * 0.5f - crossW / 2, h * 0.36f - crossH / 2),
        size = Size(crossW, crossH),
        cornerRadius = CornerRadius(3f, 3f)
    )
    // The horizontal bar swaps the two dimensions around the same centre, giving a top-left corner
    // of (40.9, 32.85) at w = h = 100. The overlap of the two bars forms the cross.
    drawScope.drawRoundRect(
        color = Color(0xFFEF4444),
        topLeft = Offset(w * 0.5f - crossH / 2, h * 0.36f - crossW / 2),
        size = Size(crossH, crossW),
        cornerRadius = CornerRadius(3f, 3f)
    )

    // Windows
    val winColor = Color(0xFF38BDF8)
    val winW = w * 0.08f
    val winH = h * 0.06f
    // The left window spans 0.35w to 0.43w and the right one spans 0.57w to 0.65w. Each is
    // therefore 0.07w from the centre line.
    drawScope.drawRect(winColor, Offset(w * 0.35f, h * 0.52f), Size(winW, winH))
    drawScope.drawRect(winColor, Offset(w * 0.57f, h * 0.52f), Size(winW, winH))
    // The second row is 0.12h below the first, which leaves a 0.06h gap. Its bottom at 0.70h stays
    // above the entrance, whose top is at 0.74h.
    drawScope.drawRect(winColor, Offset(w * 0.35f, h * 0.64f), Size(winW, winH))
    drawScope.drawRect(winColor, Offset(w * 0.57f, h * 0.64f), Size(winW, winH))

    // Main entrance
    drawScope.drawRoundRect(
        color = Color(0xFF0284C7),
        topLeft = Offset(w * 0.44f, h * 0.74f),
        size = Size(w * 0.12f, h * 0.16f),
        cornerRadius = CornerRadius(4f, 4f)
    )
}

/**
 * Draws a large case behind a smaller case, with a pull handle on the large one and wheels under
 * both.
 */
private fun draw3DLuggage(drawScope: DrawScope) {
    val w = drawScope.size.width
    val h = drawScope.size.height

    // Main Body
    drawScope.drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFF3B82F6), Color(0xFF1D4ED8), Color(0xFF1E3A8A))),
        topLeft = Offset(w * 0.46f, h * 0.28f),
        size = Size(w * 0.42f, h * 0.6f),
        cornerRadius = CornerRadius(12f, 12f)
    )

    // Handle
    drawScope.drawLine(
        color = Color(0xFF94A3B8),
        start = Offset(w * 0.56f, h * 0.28f),
        end = Offset(w * 0.56f, h * 0.12f),
        strokeWidth = 3f
    )
    // The handle's two upright posts stand at 0.56w and 0.78w. They rise from the large case's top
    // at 0.28h up to 0.12h.
    drawScope.drawLine(
        color = Color(0xFF94A3B8),
        start = Offset(w * 0.78f, h * 0.28f),
        end = Offset(w * 0.78f, h * 0.12f),
        strokeWidth = 3f
    )
    // The grip bar runs from 0.54w to 0.8w, 0.02w past each post. Its round caps add half of its 4
    // px width beyond each end.
    drawScope.drawLine(
        color = Color(0xFF1E293B),
        start = Offset(w * 0.54f, h * 0.12f),
        end = Offset(w * 0.8f, h * 0.12f),
        strokeWidth = 4f,
        cap = StrokeCap.Round
    )

    // Front case
    drawScope.drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFFFDE047), Color(0xFFEAB308), Color(0xFFCA8A04))),
        topLeft = Offset(w * 0.16f, h * 0.44f),
        size = Size(w * 0.38f, h * 0.46f),
        cornerRadius = CornerRadius(10f, 10f)
    )

    // Three ridges at 0.54h, 0.64h and 0.74h cross the front case. Each is inset 0.06w from both
    // sides of the case's 0.16w to 0.54w span.
    drawScope.drawLine(Color(0x33000000), Offset(w * 0.22f, h * 0.54f), Offset(w * 0.48f, h * 0.54f), 2f)
    drawScope.drawLine(Color(0x33000000), Offset(w * 0.22f, h * 0.64f), Offset(w * 0.48f, h * 0.64f), 2f)
    drawScope.drawLine(Color(0x33000000), Offset(w * 0.22f, h * 0.74f), Offset(w * 0.48f, h * 0.74f), 2f)

    // Wheels
    drawScope.drawCircle(Color(0xFF1E293B), w * 0.04f, Offset(w * 0.24f, h * 0.92f))
    // The wheels are painted after both cases, so their tops cover the cases' bottom edges. A
    // radius of 0.04w centred at 0.92h reaches up to 0.88h, above the front case's bottom at 0.9h.
    drawScope.drawCircle(Color(0xFF1E293B), w * 0.04f, Offset(w * 0.46f, h * 0.92f))
    drawScope.drawCircle(Color(0xFF1E293B), w * 0.04f, Offset(w * 0.78f, h * 0.9f))
}

/**
 * Draws a tilted cone with two stripes, two streamers leaving its mouth and four confetti dots.
 */
private fun draw3DPartyPopper(drawScope: DrawScope) {
    val w = drawScope.size.width
    val h = drawScope.size.height

    // Popper cone
    val conePath = Path().apply {
        // The cone's point is at (0.18w, 0.88h), and a straight side runs up to (0.52w, 0.38h). A
        // cubic bulges right to form the mouth and ends at (0.58w, 0.7h). close() then draws the
        // second straight side back to the point.
        moveTo(w * 0.18f, h * 0.88f)
        lineTo(w * 0.52f, h * 0.38f)
        cubicTo(w * 0.62f, h * 0.46f, w * 0.68f, h * 0.54f, w * 0.58f, h * 0.7f)
        close()
    }
    // The gradient's start and end run from the cone's point toward its mouth, so it follows the
    // cone's axis rather than the canvas edges.
    drawScope.drawPath(
        path = conePath,
        brush = Brush.linearGradient(
            colors = listOf(Color(0xFFFDE047), Color(0xFFF59E0B), Color(0xFFD97706)),
            start = Offset(w * 0.18f, h * 0.88f),
            end = Offset(w * 0.6f, h * 0.45f)
        )
    )

    // Cone details
    drawScope.drawLine(Color(0xFFEF4444), Offset(w * 0.32f, h * 0.7f), Offset(w * 0.44f, h * 0.54f), 3f)
    // Both stripes are straight 3 px segments rising toward the upper right across the cone.
    drawScope.drawLine(Color(0xFF3B82F6), Offset(w * 0.4f, h * 0.78f), Offset(w * 0.5f, h * 0.62f), 3f)

    // Popped strands
    val strand1 = Path().apply {
        // The streamers start near the mouth and end near the top-right corner. They are open
        // paths, so they are only stroked, each with round caps.
        moveTo(w * 0.54f, h * 0.36f)
        cubicTo(w * 0.6f, h * 0.24f, w * 0.75f, h * 0.32f, w * 0.82f, h * 0.18f)
    }
    val strand2 = Path().apply {
        moveTo(w * 0.6f, h * 0.44f)
        cubicTo(w * 0.76f, h * 0.4f, w * 0.72f, h * 0.26f, w * 0.9f, h * 0.25f)
    }
    drawScope.drawPath(strand1, Color(0xFF10B981), style = Stroke(width = 3.5f, cap = StrokeCap.Round))
    drawScope.drawPath(strand2, Color(0xFF8B5CF6), style = Stroke(width = 3.5f, cap = StrokeCap.Round))

    // Confetti
    drawScope.drawCircle(Color(0xFFEC4899), w * 0.045f, Offset(w * 0.72f, h * 0.16f))
    // The four dot radii shrink from 0.045w to 0.03w. Every dot centre lies in the upper-right
    // quarter, away from the cone.
    drawScope.drawCircle(Color(0xFFEAB308), w * 0.04f, Offset(w * 0.85f, h * 0.35f))
    drawScope.drawCircle(Color(0xFF06B6D4), w * 0.035f, Offset(w * 0.64f, h * 0.22f))
    drawScope.drawCircle(Color(0xFFF97316), w * 0.03f, Offset(w * 0.88f, h * 0.12f))
}

/**
 * Draws two overlapping shoe outlines, a sole under the second outline and three stripes. Each
 * outline is built the same way: a curved top, a straight run forward, a cubic round the front and
 * a straight line back along the bottom.
 */
private fun draw3DSneakers(drawScope: DrawScope) {
    val w = drawScope.size.width
    val h = drawScope.size.height

    // Shoe upper
    val upperPath = Path().apply {
        // The first outline starts at (0.12w, 0.58h) and curves up and over to (0.52w, 0.46h). It
        // then runs to (0.68w, 0.58h), rounds the front with a cubic and returns along the bottom
        // to (0.16w, 0.72h).
        moveTo(w * 0.12f, h * 0.58f)
        cubicTo(w * 0.18f, h * 0.36f, w * 0.38f, h * 0.34f, w * 0.52f, h * 0.46f)
        lineTo(w * 0.68f, h * 0.58f)
        cubicTo(w * 0.72f, h * 0.65f, w * 0.68f, h * 0.74f, w * 0.58f, h * 0.74f)
        lineTo(w * 0.16f, h * 0.72f)
        close()
    }
    drawScope.drawPath(
        path = upperPath,
        brush = Brush.verticalGradient(listOf(Color(0xFF6366F1), Color(0xFF4338CA)))
    )

    // Tongue and overlay
    val sidePath = Path().apply {
        // This outline repeats the first one shifted about 0.2w right and 0.1h down. For example,
        // (0.52w, 0.46h) becomes (0.72w, 0.56h). Because it is painted second, it covers the first
        // outline where they overlap.
        moveTo(w * 0.32f, h * 0.68f)
        cubicTo(w * 0.38f, h * 0.44f, w * 0.6f, h * 0.42f, w * 0.72f, h * 0.56f)
        lineTo(w * 0.88f, h * 0.66f)
        cubicTo(w * 0.94f, h * 0.74f, w * 0.9f, h * 0.84f, w * 0.78f, h * 0.84f)
        lineTo(w * 0.36f, h * 0.82f)
        close()
    }
    drawScope.drawPath(
        path = sidePath,
        brush = Brush.verticalGradient(listOf(Color(0xFF3B82F6), Color(0xFF1D4ED8), Color(0xFF1E3A8A)))
    )

    // Sole
    val solePath = Path().apply {
        // The sole follows the second outline's bottom edge from (0.34w, 0.82h) to (0.84w, 0.84h).
        // It rounds the front and returns about 0.1h lower, to (0.32w, 0.92h).
        moveTo(w * 0.34f, h * 0.82f)
        lineTo(w * 0.84f, h * 0.84f)
        cubicTo(w * 0.94f, h * 0.85f, w * 0.92f, h * 0.94f, w * 0.78f, h * 0.94f)
        lineTo(w * 0.32f, h * 0.92f)
        close()
    }
    // The sole is filled first and then stroked at 1.5 px on the same path, which gives the filled
    // shape a thin border.
    drawScope.drawPath(solePath, Color(0xFFFFFFFF))
    drawScope.drawPath(solePath, Color(0xFFCBD5E1), style = Stroke(width = 1.5f))

    // Stripes
    drawScope.drawLine(Color(0xFFFFFFFF), Offset(w * 0.52f, h * 0.54f), Offset(w * 0.6f, h * 0.58f), 2.5f)
    // Each stripe is 0.08w long and falls 0.04h. Each one starts 0.04w right of and 0.06h below
    // the previous one. They are drawn last, so they lie on top of both outlines.
    drawScope.drawLine(Color(0xFFFFFFFF), Offset(w * 0.56f, h * 0.6f), Offset(w * 0.64f, h * 0.64f), 2.5f)
    drawScope.drawLine(Color(0xFFFFFFFF), Offset(w * 0.6f, h * 0.66f), Offset(w * 0.68f, h * 0.7f), 2.5f)
}

/**
 * Draws a bag body with a strap arching above it, a flap overlapping its lower left, a solid band
 * across the top of the flap and a round clasp.
 */
private fun draw3DErrandsSatchel(drawScope: DrawScope) {
    val w = drawScope.size.width
    val h = drawScope.size.height

    // Body
    drawScope.drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFFFDE047), Color(0xFFEAB308), Color(0xFFCA8A04))),
        topLeft = Offset(w * 0.35f, h * 0.32f),
        size = Size(w * 0.48f, h * 0.56f),
        cornerRadius = CornerRadius(12f, 12f)
    )

    // Strap
    val strapPath = Path().apply {
        // The strap's ends sit on the body's top edge at 0.32h, at 0.44w and 0.72w. Its control
        // points at 0.12h lift the arch above the bag.
        moveTo(w * 0.44f, h * 0.32f)
        cubicTo(w * 0.44f, h * 0.12f, w * 0.72f, h * 0.12f, w * 0.72f, h * 0.32f)
    }
    drawScope.drawPath(strapPath, Color(0xFFDC2626), style = Stroke(width = 3.5f, cap = StrokeCap.Round))

    // Zippered flap
    drawScope.drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFF0284C7), Color(0xFF0369A1), Color(0xFF075985))),
        topLeft = Offset(w * 0.14f, h * 0.48f),
        size = Size(w * 0.46f, h * 0.42f),
        cornerRadius = CornerRadius(10f, 10f)
    )
    // The flap is drawn twice from the same top-left corner: first the full 0.42h panel with a
    // gradient, then a 0.2h solid band over its top. The band's lower edge lands at 0.68h. The
    // clasp drawn next is centred on that edge at 0.37w, which is the flap's horizontal middle
    // (0.14w + 0.46w / 2).
    drawScope.drawRoundRect(
        color = Color(0xFF0369A1),
        topLeft = Offset(w * 0.14f, h * 0.48f),
        size = Size(w * 0.46f, h * 0.2f),
        cornerRadius = CornerRadius(8f, 8f)
    )

    // Clasp
    drawScope.drawCircle(Color(0xFFFDE047), w * 0.04f, Offset(w * 0.37f, h * 0.68f))
}

/**
 * Draws a cane as an open stroked path next to a heart, which is a closed path made of two
 * mirrored cubics.
 */
private fun draw3DElderlyCaneHeart(drawScope: DrawScope) {
    val w = drawScope.size.width
    val h = drawScope.size.height

    // Cane
    val canePath = Path().apply {
        // The crook is a cubic from (0.28w, 0.38h) to (0.54w, 0.34h), with its top near 0.22h. The
        // shaft then runs down-left to the tip at (0.36w, 0.88h). The path is never closed, so it
        // is only stroked.
        moveTo(w * 0.28f, h * 0.38f)
        cubicTo(w * 0.24f, h * 0.18f, w * 0.48f, h * 0.16f, w * 0.54f, h * 0.34f)
        lineTo(w * 0.36f, h * 0.88f)
    }
    // A 0.10w stroke under a 0.06w stroke on the same path leaves a 0.02w edge on each side. At w
    // = 100 that is 10 px, 6 px and a 2 px border.
    drawScope.drawPath(canePath, Color(0xFF78350F), style = Stroke(width = w * 0.10f, cap = StrokeCap.Round))
    drawScope.drawPath(
        path = canePath,
        brush = Brush.linearGradient(listOf(Color(0xFFD97706), Color(0xFFB45309))),
        style = Stroke(width = w * 0.06f, cap = StrokeCap.Round)
    )
    // This circle is centred on the path's last point, so it caps the end of the shaft.
    drawScope.drawCircle(Color(0xFF1E293B), w * 0.05f, Offset(w * 0.36f, h * 0.88f))

    // Heart
    val cx = w * 0.68f
    val cy = h * 0.68f
    // At w = h = 100, cx and cy are both 68 and this size is 22 px, so every heart offset below is
    // a multiple of 22 px.
    val size = w * 0.22f

    // The path is built here but painted after the glow circle. The glow, with radius 0.9 size
    // (19.8 px in the example) around (cx, cy), therefore sits behind the heart.
    val heartPath = Path().apply {
        // The path starts at the bottom point, cy + 0.55 size, which is 80.1 px in the example.
        moveTo(cx, cy + size * 0.55f)
        // The left lobe's control points sit 0.7 size left of cx. The curve ends at the top notch,
        // cy - 0.3 size, which is 61.4 px in the example.
        cubicTo(cx - size * 0.7f, cy + size * 0.05f, cx - size * 0.7f, cy - size * 0.6f, cx, cy - size * 0.3f)
        // The right lobe negates every x offset of the left lobe and returns to the bottom point,
        // so the heart is symmetric about x = cx.
        cubicTo(cx + size * 0.7f, cy - size * 0.6f, cx + size * 0.7f, cy + size * 0.05f, cx, cy + size * 0.55f)
        close()
    }

    // Underlying glow
    drawScope.drawCircle(
        color = Color(0x33EF4444),
        radius = size * 0.9f,
        center = Offset(cx, cy)
    )

    // Heart body
    drawScope.drawPath(
        path = heartPath,
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFFF87171), Color(0xFFEF4444), Color(0xFFDC2626)),
            center = Offset(cx - size * 0.15f, cy - size * 0.15f),
            radius = size * 0.8f
        )
    )

    // Shine
    drawScope.drawCircle(
        color = Color(0x88FFFFFF),
        radius = size * 0.15f,
        center = Offset(cx - size * 0.25f, cy - size * 0.22f)
    )
}

/**
 * Draws a desk calendar scene in one Canvas with no helper functions. It paints, in order, a halo,
 * a desk shadow and base, the calendar body and header, binder rings, six date squares, accent
 * dashes and a clock. The clock comes last, so it covers the calendar's lower-right corner.
 */
@Composable
fun ClaymorphicDeskCalendar3DArt(
    modifier: Modifier = Modifier,
    iconSize: Dp = 150.dp
) {
    Box(
        modifier = modifier.size(iconSize),
        contentAlignment = Alignment.Center
    ) {
        // Inside the Canvas block the DrawScope is the receiver, so size, drawCircle and the other
        // calls below use it directly.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            // Background Warm sunrise circular halo
            val gradientColors = listOf(
                Color(0xFFFFEEDB),
                Color(0x88FFF4EB),
                Color(0x00FFF4EB)
            )
            // The gradient radius equals the circle radius, 0.48w, so the last colour is reached
            // exactly at the circle's edge.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = gradientColors,
                    center = Offset(w * 0.5f, h * 0.5f),
                    radius = w * 0.48f
                ),
                radius = w * 0.48f,
                center = Offset(w * 0.5f, h * 0.5f)
            )

            // Shadow under desk
            drawOval(
                color = Color(0x1F78350F),
                topLeft = Offset(w * 0.16f, h * 0.78f),
                size = Size(w * 0.68f, h * 0.16f)
            )

            // Desk base
            val deskBase = Path().apply {
                // The base spans 0.35w to 0.65w at the top and 0.24w to 0.76w at the bottom, and
                // it ends at 0.82h. The calendar body covers it everywhere except the 0.02h strip
                // between 0.80h and 0.82h.
                moveTo(w * 0.35f, h * 0.3f)
                lineTo(w * 0.65f, h * 0.3f)
                lineTo(w * 0.76f, h * 0.82f)
                lineTo(w * 0.24f, h * 0.82f)
                close()
            }
            drawPath(deskBase, Color(0xFFE5DDD5))

            // Central clay desk calendar body
            val calPath = Path().apply {
                moveTo(w * 0.26f, h * 0.28f)
                lineTo(w * 0.74f, h * 0.28f)
                lineTo(w * 0.78f, h * 0.80f)
                lineTo(w * 0.22f, h * 0.80f)
                close()
            }
            drawPath(
                path = calPath,
                brush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFFAF7F2), Color(0xFFF1EAE0)))
            )

            // Calendar header ribbon
            val headerBrush = Brush.verticalGradient(listOf(Color(0xFFFF9E00), Color(0xFFFF7A00), Color(0xFFEA580C)))
            // The ribbon spans 0.24w to 0.76w and starts at 0.22h. It is wider than the body's top
            // edge (0.26w to 0.74w at 0.28h), so it overhangs on three sides.
            drawRoundRect(
                brush = headerBrush,
                topLeft = Offset(w * 0.24f, h * 0.22f),
                size = Size(w * 0.52f, h * 0.14f),
                cornerRadius = CornerRadius(14f, 14f)
            )

            // Header highlight line
            drawLine(Color(0x66FFFFFF), Offset(w * 0.28f, h * 0.24f), Offset(w * 0.72f, h * 0.24f), strokeWidth = 3f, cap = StrokeCap.Round)

            // Binder rings (left/right)
            val ringPathLeft = Path().apply {
                // Each ring is an open arch whose ends rest on the body's top edge at 0.28h and
                // whose control points at 0.14h lift it above the ribbon. The right ring repeats
                // the left ring shifted 0.2w to the right.
                moveTo(w * 0.38f, h * 0.28f)
                cubicTo(w * 0.36f, h * 0.14f, w * 0.44f, h * 0.14f, w * 0.42f, h * 0.28f)
            }
            val ringPathRight = Path().apply {
                moveTo(w * 0.58f, h * 0.28f)
                cubicTo(w * 0.56f, h * 0.14f, w * 0.64f, h * 0.14f, w * 0.62f, h * 0.28f)
            }
            // Each ring gets a 0.05w stroke and then a 0.025w stroke on the same path, which gives
            // the two-tone rim.
            drawPath(ringPathLeft, Color(0xFFD97706), style = Stroke(width = w * 0.05f, cap = StrokeCap.Round))
            drawPath(ringPathLeft, Color(0xFFFDE047), style = Stroke(width = w * 0.025f, cap = StrokeCap.Round))
            drawPath(ringPathRight, Color(0xFFD97706), style = Stroke(width = w * 0.05f, cap = StrokeCap.Round))
            drawPath(ringPathRight, Color(0xFFFDE047), style = Stroke(width = w * 0.025f, cap = StrokeCap.Round))

            // Inner clay date squares
            val squareColor = Color(0xFFFFA07A)
            // The squares are 0.105w wide, and the columns at 0.31w, 0.46w and 0.61w repeat every
            // 0.15w. That leaves 0.045w gaps, and the last column ends at 0.715w, inside the body.
            val sqWidth = w * 0.105f
            val sqHeight = h * 0.085f
            val sqRadius = CornerRadius(8f, 8f)

            // Row 1
            drawRoundRect(squareColor, Offset(w * 0.31f, h * 0.42f), Size(sqWidth, sqHeight), sqRadius)
            drawRoundRect(squareColor, Offset(w * 0.46f, h * 0.42f), Size(sqWidth, sqHeight), sqRadius)
            drawRoundRect(squareColor, Offset(w * 0.61f, h * 0.42f), Size(sqWidth, sqHeight), sqRadius)

            // Row 2
            drawRoundRect(squareColor, Offset(w * 0.31f, h * 0.56f), Size(sqWidth, sqHeight), sqRadius)
            // The second row sits 0.14h below the first. With squares 0.085h tall, that leaves
            // 0.055h between the rows.
            drawRoundRect(squareColor, Offset(w * 0.46f, h * 0.56f), Size(sqWidth, sqHeight), sqRadius)
            drawRoundRect(squareColor, Offset(w * 0.61f, h * 0.56f), Size(sqWidth, sqHeight), sqRadius)

            // Accent dashes at the top right
            drawLine(
                color = Color(0xFFFF7A00),
                start = Offset(w * 0.77f, h * 0.18f),
                end = Offset(w * 0.82f, h * 0.12f),
                strokeWidth = w * 0.028f,
                cap = StrokeCap.Round
            )
            // All three dashes lie outside the calendar near its top-right corner. Each is 0.028w
            // thick with round caps.
            drawLine(
                color = Color(0xFFFF7A00),
                start = Offset(w * 0.84f, h * 0.22f),
                end = Offset(w * 0.9f, h * 0.18f),
                strokeWidth = w * 0.028f,
                cap = StrokeCap.Round
            )
            drawLine(
                color = Color(0xFFFF7A00),
                start = Offset(w * 0.85f, h * 0.28f),
                end = Offset(w * 0.92f, h * 0.27f),
                strokeWidth = w * 0.028f,
                cap = StrokeCap.Round
            )

            // Circular alarm clock on desk (right side)
            val clockRad = w * 0.165f
            // At w = h = 100 the clock radius is 16.5 px and its centre is (73, 68), so it covers
            // x 56.5 to 89.5 and y 51.5 to 84.5. That overlaps the right square of the second row
            // (61 to 71.5, 56 to 64.5). The shadow behind the clock is 1.05 times that radius and
            // is shifted by (0.02w, 0.03h).
            val clockCenter = Offset(w * 0.73f, h * 0.68f)

            // Clock pad (shadow)
            drawCircle(Color(0x33000000), clockRad * 1.05f, Offset(clockCenter.x + w * 0.02f, clockCenter.y + h * 0.03f))

            // Clock body clay
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFFFFA500), Color(0xFFFF7A00), Color(0xFFD97706)),
                    center = Offset(clockCenter.x - clockRad * 0.3f, clockCenter.y - clockRad * 0.3f),
                    radius = clockRad
                ),
                radius = clockRad,
                center = clockCenter
            )
            // The face is a concentric circle at 0.72 of the clock radius, which is 11.88 px in
            // the example. That leaves a rim of about 4.6 px.
            drawCircle(
                brush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFFAF5ED), Color(0xFFF3ECE0))),
                radius = clockRad * 0.72f,
                center = clockCenter
            )

            // Clock hands
            drawLine(Color(0xFF9A3412), clockCenter, Offset(clockCenter.x + clockRad * 0.48f, clockCenter.y), strokeWidth = w * 0.032f, cap = StrokeCap.Round)
            // One hand points right with length 0.48 radius and the other points straight up with
            // length 0.52 radius (7.92 and 8.58 px in the example). The small disc drawn last
            // covers the point where they meet.
            drawLine(Color(0xFF9A3412), clockCenter, Offset(clockCenter.x, clockCenter.y - clockRad * 0.52f), strokeWidth = w * 0.032f, cap = StrokeCap.Round)
            drawCircle(Color(0xFFEA580C), w * 0.022f, clockCenter)
        }
    }
}

/**
 * Draws a folded map made of three panels that share edges, with two inset patches, a white outer
 * outline, a pin standing over the middle panel and three accent dashes.
 */
@Composable
fun ClaymorphicFoldedMap3DArt(
    modifier: Modifier = Modifier,
    iconSize: Dp = 96.dp
) {
    Box(
        modifier = modifier.size(iconSize),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            // Base shadow
            drawOval(
                color = Color(0x1F000000),
                topLeft = Offset(w * 0.1f, h * 0.65f),
                size = Size(w * 0.8f, h * 0.28f)
            )

            // Map layer 1 (Bottom/Left Layer)
            val layer1Path = Path().apply {
                // Panel one's right edge, from (0.38w, 0.46h) to (0.42w, 0.82h), is panel three's
                // left edge. Panel three's right edge, from (0.64w, 0.58h) to (0.68w, 0.92h), is
                // panel four's left edge. The panels therefore meet without gaps.
                moveTo(w * 0.12f, h * 0.56f)
                lineTo(w * 0.38f, h * 0.46f)
                lineTo(w * 0.42f, h * 0.82f)
                lineTo(w * 0.16f, h * 0.9f)
                close()
            }
            drawPath(
                path = layer1Path,
                brush = Brush.verticalGradient(listOf(Color(0xFFF0FDF4), Color(0xFFDCFCE7)))
            )

            // Map layer 2 (Middle Layer)
            val layer2Path = Path().apply {
                // This patch lies inside panel one, spanning 0.18w to 0.36w within panel one's
                // 0.12w to 0.42w, and is painted over it.
                moveTo(w * 0.18f, h * 0.58f)
                lineTo(w * 0.34f, h * 0.52f)
                lineTo(w * 0.36f, h * 0.74f)
                lineTo(w * 0.2f, h * 0.78f)
                close()
            }
            drawPath(layer2Path, Color(0xFF86EFAC))

            // Map layer 3 (Top Layer / Folded Up)
            val layer3Path = Path().apply {
                moveTo(w * 0.38f, h * 0.46f)
                lineTo(w * 0.64f, h * 0.58f)
                lineTo(w * 0.68f, h * 0.92f)
                lineTo(w * 0.42f, h * 0.82f)
                close()
            }
            drawPath(
                path = layer3Path,
                brush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFF3ECE0)))
            )

            // Map Layer 4 (Side Panel)
            val layer4Path = Path().apply {
                moveTo(w * 0.64f, h * 0.58f)
                lineTo(w * 0.88f, h * 0.50f)
                lineTo(w * 0.92f, h * 0.82f)
                lineTo(w * 0.68f, h * 0.92f)
                close()
            }
            drawPath(
                path = layer4Path,
                brush = Brush.verticalGradient(listOf(Color(0xFFDCFCE7), Color(0xFFBBF7D0)))
            )

            val layer5Path = Path().apply {
                // Like the earlier patch, this one lies inside panel four (0.64w to 0.92w) and is
                // painted after it.
                moveTo(w * 0.68f, h * 0.62f)
                lineTo(w * 0.84f, h * 0.56f)
                lineTo(w * 0.86f, h * 0.76f)
                lineTo(w * 0.7f, h * 0.82f)
                close()
            }
            drawPath(layer5Path, Color(0xFF4ADE80)) // Green map fields

            // Map wireframe outlines
            val outlinePath = Path().apply {
                // The outline visits only the outer vertices of panels one, three and four, so the
                // shared edges between panels are not stroked. It is painted after the fills, so
                // its 4 px stroke lies over their borders.
                moveTo(w * 0.12f, h * 0.56f)
                lineTo(w * 0.38f, h * 0.46f)
                lineTo(w * 0.64f, h * 0.58f)
                lineTo(w * 0.88f, h * 0.50f)
                lineTo(w * 0.92f, h * 0.82f)
                lineTo(w * 0.68f, h * 0.92f)
                lineTo(w * 0.42f, h * 0.82f)
                lineTo(w * 0.16f, h * 0.9f)
                close()
            }
            drawPath(
                path = outlinePath,
                color = Color(0xFFFFFFFF),
                style = Stroke(width = 4f, cap = StrokeCap.Round)
            )

            // Clay map marker pin
            val pinX = w * 0.54f
            val pinYTip = h * 0.66f
            val pinYBody = h * 0.34f
            // At w = h = 100 the pin tip is at (54, 66), pinYBody is 34 and pinRadius is 18 px.
            // The shadow oval drawn next is 0.24w wide and centred on the tip.
            val pinRadius = w * 0.18f

            // Pin shadow
            drawOval(
                color = Color(0x33000000),
                topLeft = Offset(pinX - w * 0.12f, pinYTip - h * 0.04f),
                size = Size(w * 0.24f, h * 0.08f)
            )

            // The outline starts at the tip and bulges left through a control point 1.15 radii out
            // (x = 33.3 px). It reaches the top centre at pinYBody - 0.9 radius (y = 17.8 px). The
            // second cubic mirrors this on the right and returns to the tip.
            val pinPath = Path().apply {
                moveTo(pinX, pinYTip)
                cubicTo(pinX - pinRadius * 1.15f, pinYBody + pinRadius * 0.75f, pinX - pinRadius, pinYBody - pinRadius * 0.9f, pinX, pinYBody - pinRadius * 0.9f)
                cubicTo(pinX + pinRadius, pinYBody - pinRadius * 0.9f, pinX + pinRadius * 1.15f, pinYBody + pinRadius * 0.75f, pinX, pinYTip)
                close()
            }
            // The gradient centre sits 0.3 radius up and left of (pinX, pinYBody). Its radius of
            // 1.5 radii (27 px in the example) reaches across the whole pin from there.
            drawPath(
                path = pinPath,
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFFFDE047), Color(0xFFFFA500), Color(0xFFFF7A00), Color(0xFFEA580C)),
                    center = Offset(pinX - pinRadius * 0.3f, pinYBody - pinRadius * 0.3f),
                    radius = pinRadius * 1.5f
                )
            )

            // Pin inner circle hole
            drawCircle(
                color = Color(0xFFFFF7ED),
                radius = pinRadius * 0.42f,
                center = Offset(pinX, pinYBody - pinRadius * 0.05f)
            )

            // Map border decor lines
            drawLine(Color(0xFFFF7A00), Offset(w * 0.72f, h * 0.24f), Offset(w * 0.78f, h * 0.18f), strokeWidth = 4f, cap = StrokeCap.Round)
            // These dashes are fixed 4 px strokes with round caps, fanned out near the top-right
            // corner.
            drawLine(Color(0xFFFF7A00), Offset(w * 0.77f, h * 0.3f), Offset(w * 0.84f, h * 0.26f), strokeWidth = 4f, cap = StrokeCap.Round)
            drawLine(Color(0xFFFF7A00), Offset(w * 0.76f, h * 0.36f), Offset(w * 0.83f, h * 0.35f), strokeWidth = 4f, cap = StrokeCap.Round)
        }
    }
}

/**
 * Draws a small calendar tile with three filled dots and a round check badge that overlaps the
 * tile's bottom-right corner.
 */
@Composable
fun ClaymorphicMiniCalendarCheckmark(
    modifier: Modifier = Modifier,
    iconSize: Dp = 38.dp
) {
    Box(
        modifier = modifier.size(iconSize),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The tile spans 0.16w to 0.84w and 0.18h to 0.86h. The header band drawn over it uses
            // the same top-left corner and the same 6 px radius, so its top corners line up with
            // the tile's.
            val w = size.width
            val h = size.height

            // Background
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFF3ECE0))),
                topLeft = Offset(w * 0.16f, h * 0.18f),
                size = Size(w * 0.68f, h * 0.68f),
                cornerRadius = CornerRadius(6f, 6f)
            )

            // Top calendar band
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(Color(0xFFFF9E00), Color(0xFFEA580C))),
                topLeft = Offset(w * 0.16f, h * 0.18f),
                size = Size(w * 0.68f, h * 0.22f),
                cornerRadius = CornerRadius(6f, 6f)
            )

            // Calendar number grid slots filled
            drawCircle(Color(0xFFFFA07A), w * 0.04f, Offset(w * 0.32f, h * 0.52f))
            // The dots sit 0.18w apart across and 0.16h apart down, all using the same radius of
            // 0.04w.
            drawCircle(Color(0xFFFFA07A), w * 0.04f, Offset(w * 0.5f, h * 0.52f))
            drawCircle(Color(0xFFFFA07A), w * 0.04f, Offset(w * 0.32f, h * 0.68f))

            // Checkmark badge at the bottom right
            val cx = w * 0.76f
            val cy = h * 0.76f
            // At w = h = 100 the badge is centred at (76, 76) with radius 20, so it reaches 96 px
            // and covers the tile's corner at (84, 86).
            val cr = w * 0.2f

            drawCircle(
                brush = Brush.radialGradient(listOf(Color(0xFFFF9E00), Color(0xFFEA580C))),
                radius = cr,
                center = Offset(cx, cy)
            )

            // Checkmark strokes
            val checkMark = Path().apply {
                // The check is an open path of two segments. At the example size its points are
                // (66, 76), then (74, 84), then (86, 68), all inside the badge.
                moveTo(cx - cr * 0.5f, cy)
                lineTo(cx - cr * 0.1f, cy + cr * 0.4f)
                lineTo(cx + cr * 0.5f, cy - cr * 0.4f)
            }
            // The round join and round cap on the 0.06w stroke keep the check's corner and both
            // ends rounded.
            drawPath(
                path = checkMark,
                color = Color.White,
                style = Stroke(width = w * 0.06f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
    }
}

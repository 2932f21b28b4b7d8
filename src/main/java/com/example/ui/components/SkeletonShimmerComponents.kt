/*
 * Builds shimmering skeleton placeholders for loading screens. A Modifier extension clips an
 * element to a shape and paints it with a three-stop diagonal gradient that an infinite transition
 * sweeps across it. SkeletonBox and SkeletonCircle size an element and apply that effect. The
 * screen-level skeletons arrange these shimmering boxes, often inside bordered Cards, into Columns
 * and Rows that mirror a screen's layout. Each shimmering element remembers its own transition,
 * and the default colours follow HeyBuddyThemeController.isDarkActive. Each screen skeleton puts a
 * test tag on its root.
 */
package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.buddyBorder
import com.example.ui.theme.buddySurfaceWhite
import com.example.ui.theme.HeyBuddyThemeController

// ── Brush wave engine ─────────────────────────────────────────────────────────

fun Modifier.shimmerWaveEffect(
    shape: Shape = RoundedCornerShape(10.dp),
    baseColor: Color? = null,
    highlightColor: Color? = null,
): Modifier = composed {
    // The dark flag is read inside composed, so the defaults are picked per modified element when
    // it composes. An explicit baseColor or highlightColor overrides only its own default, so one
    // colour can be passed and the other left to the theme.
    val isDark = HeyBuddyThemeController.isDarkActive
    val baseColour       = baseColor       ?: if (isDark) Color(0xFF232834) else Color(0xFFE6E4DD)
    val highlightColour  = highlightColor  ?: if (isDark) Color(0xFF333B4D) else Color(0xFFF7F6F2)

    // composed is needed because rememberInfiniteTransition must run in composition. It gives each
    // element that uses this modifier a separate remembered transition rather than one shared
    // clock.
    val infiniteTransition = rememberInfiniteTransition(label = "heybuddy_skeleton_shimmer")
    // Sweeps from -400 to 1200 in 1150 ms and then jumps back to -400 (Restart).
    // FastOutSlowInEasing makes the band move fastest in mid-sweep and slowly at both ends.
    val translateAnimValue by infiniteTransition.animateFloat(
        initialValue  = -400f,
        targetValue   = 1200f,
        animationSpec = infiniteRepeatable(
            animation  = tween(durationMillis = 1150, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label         = "shimmer_translate"
    )

    // The gradient runs along the diagonal from (v-260, v-260) to (v, v) in pixels, with the
    // highlight at its midpoint. At v = 500 the highlight sits at (370, 370). At v = -400 the
    // whole band lies above and left of the origin, so the element shows only the base colour,
    // which the default clamp tile mode extends beyond both ends. The brush is rebuilt each frame
    // as v changes.
    val shimmerBrush = Brush.linearGradient(
        colors = listOf(baseColour, highlightColour, baseColour),
        start  = Offset(translateAnimValue - 260f, translateAnimValue - 260f),
        end    = Offset(translateAnimValue, translateAnimValue)
    )

    // Clipping comes before the background, so the moving gradient stays inside the shape. Callers
    // pass the same shape as the surrounding Card so the corners line up.
    this
        .clip(shape)
        .background(shimmerBrush)
}

// ── Primitive helpers ─────────────────────────────────────────────────────────

@Composable
fun SkeletonBox(
    modifier: Modifier = Modifier,
    width: Dp? = null,
    height: Dp = 16.dp,
    shape: Shape = RoundedCornerShape(8.dp)
) {
    // A null width means the bar fills the parent's width; otherwise it takes exactly the given
    // width. The height is fixed in both cases.
    val base = if (width != null) modifier.width(width).height(height) else modifier.fillMaxWidth().height(height)
    Box(modifier = base.shimmerWaveEffect(shape = shape))
}

/**
 * size sets width and height to the same value, so CircleShape yields a true circle.
 */
@Composable
fun SkeletonCircle(size: Dp, modifier: Modifier = Modifier) {
    Box(modifier = modifier.size(size).shimmerWaveEffect(shape = CircleShape))
}

// ── 1) Home Dashboard Skeleton ────────────────────────────────────────────────

@Composable
fun HomeDashboardSkeleton(modifier: Modifier = Modifier) {
    // Stacks, 18 dp apart: a bordered hero card 136 dp tall, a 248 dp banner, a header row and a
    // row of service tiles.
    Column(
        modifier = modifier.fillMaxWidth().testTag("home_dashboard_skeleton"),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // Hero card placeholder
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape    = RoundedCornerShape(24.dp),
            colors   = CardDefaults.cardColors(containerColor = buddySurfaceWhite),
            border   = BorderStroke(1.dp, buddyBorder)
        ) {
            // The shimmer uses the same 24 dp shape as the Card, so it fills the card's rounded
            // area inside the card's border.
            Box(modifier = Modifier.fillMaxWidth().height(136.dp).shimmerWaveEffect(RoundedCornerShape(24.dp)))
        }

        // Large banner placeholder
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The banner is clipped to 26 dp once by clip and again inside shimmerWaveEffect with
            // the same shape, so the result matches a single clip.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(248.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .shimmerWaveEffect(shape = RoundedCornerShape(26.dp))
            )
        }

        // Section title placeholders
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // SpaceBetween pushes the two header bars to the left and right edges, whatever the
            // width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                SkeletonBox(width = 140.dp, height = 18.dp, shape = RoundedCornerShape(6.dp))
                SkeletonBox(width = 88.dp, height = 16.dp, shape = RoundedCornerShape(6.dp))
            }

            // Service cards placeholder row
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Three fixed 172 dp tiles with 12 dp gaps need 3×172 + 2×12 = 540 dp of width.
                repeat(3) {
                    SkeletonBox(width = 172.dp, height = 118.dp, shape = RoundedCornerShape(20.dp))
                }
            }
        }
    }
}

// ── 2) Choose Buddy list skeleton ─────────────────────────────────────────────

@Composable
fun ChooseBuddyListSkeleton(count: Int = 4, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().testTag("choose_buddy_skeleton"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // count sets the number of cards. With zero or a negative count, repeat draws nothing and
        // only the tagged empty Column is left.
        repeat(count) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = buddySurfaceWhite),
                border = BorderStroke(1.dp, buddyBorder)
            ) {
                Box(modifier = Modifier.fillMaxWidth().height(122.dp).shimmerWaveEffect(shape = RoundedCornerShape(20.dp)))
            }
        }
    }
}

// ── 3) Select Service symmetrical grids skeleton ──────────────────────────────

@Composable
fun SelectServiceGridSkeleton(count: Int = 2, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().testTag("select_service_skeleton"),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The number of rows is fixed at three, and count sets the tiles per row. Each tile takes
        // weight(1f), so tiles share the row equally after the gaps. With count 2 in a 360 dp row,
        // each tile is (360 − 12) / 2 = 174 dp wide.
        repeat(3) { // 3 symmetrical rows
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                repeat(count) {
                    Card(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = buddySurfaceWhite),
                        border = BorderStroke(1.dp, buddyBorder)
                    ) {
                        Box(modifier = Modifier.fillMaxWidth().height(86.dp).shimmerWaveEffect(shape = RoundedCornerShape(18.dp)))
                    }
                }
            }
        }
    }
}

// ── 4) My Bookings status list card placeholders ──────────────────────────────

@Composable
fun MyBookingsListSkeleton(count: Int = 3, modifier: Modifier = Modifier) {
    // Unlike the other list skeletons, this one adds its own 16 dp side and 12 dp vertical
    // padding, so callers should not pad it again.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).testTag("my_bookings_skeleton"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each repetition draws one 104 dp bordered card. A count of zero or below leaves the
        // padded Column empty.
        repeat(count) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = buddySurfaceWhite),
                border = BorderStroke(1.dp, buddyBorder)
            ) {
                Box(modifier = Modifier.fillMaxWidth().height(104.dp).shimmerWaveEffect(shape = RoundedCornerShape(20.dp)))
            }
        }
    }
}

// ── 5) Location search result rows ────────────────────────────────────────────

@Composable
fun LocationSearchSkeletonRows(count: Int = 5, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().testTag("location_search_skeleton"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each entry is a padded row followed by a divider, so the last row also ends with a
        // divider.
        repeat(count) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon container
                Column(
                    modifier = Modifier.width(46.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Inside the 46 dp column, a 20 dp circle sits over a short 34 dp bar, both
                    // centred horizontally.
                    SkeletonCircle(size = 20.dp)
                    SkeletonBox(width = 34.dp, height = 10.dp, shape = RoundedCornerShape(4.dp))
                }
                Spacer(modifier = Modifier.width(10.dp))
                // Text details
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The fixed parts of the row take 46 + 10 + 12 + 24 = 92 dp, and this weighted
                    // column gets the rest. The second bar has no width, so it stretches across
                    // that remaining space, while the first keeps 165 dp.
                    SkeletonBox(width = 165.dp, height = 15.dp, shape = RoundedCornerShape(5.dp))
                    SkeletonBox(height = 12.dp, shape = RoundedCornerShape(4.dp))
                }
                Spacer(modifier = Modifier.width(12.dp))
                // Chevron placeholder
                SkeletonCircle(size = 24.dp)
            }
            // The divider uses the border colour at half alpha, so it looks lighter than the card
            // borders.
            HorizontalDivider(color = buddyBorder.copy(alpha = 0.5f))
        }
    }
}

// ── 6) Route and fare placeholder bar ─────────────────────────────────────────

@Composable
fun RouteAndFareSkeletonBar(modifier: Modifier = Modifier) {
    // Uses a Surface with a 6 dp shadow rather than a bordered Card. The Surface gets no width of
    // its own, so its width comes from the caller's modifier; otherwise its fillMaxWidth children
    // stretch it to the available width.
    Surface(
        modifier = modifier.testTag("route_fare_skeleton_bar"),
        shape = RoundedCornerShape(18.dp),
        color = buddySurfaceWhite,
        shadowElevation = 6.dp
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Header area
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The title bar and the badge sit at opposite ends of the header row.
                SkeletonBox(width = 175.dp, height = 16.dp, shape = RoundedCornerShape(5.dp))
                // The 12 dp corner radius is half of the 24 dp height, which gives the badge fully
                // rounded pill ends.
                SkeletonBox(width = 68.dp, height = 24.dp, shape = RoundedCornerShape(12.dp))
            }
            // Button placeholder
            SkeletonBox(height = 52.dp, shape = RoundedCornerShape(16.dp))
        }
    }
}

// ── 7) Profile identity and wallet cards ──────────────────────────────────────

@Composable
fun ProfileIdentityAndWalletSkeleton(modifier: Modifier = Modifier) {
    // Two bordered cards, 168 dp and 94 dp tall and 14 dp apart, share the same 20 dp shape for
    // both card and shimmer.
    Column(
        modifier = modifier.fillMaxWidth().testTag("profile_wallet_skeleton"),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Identity card placeholder
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = buddySurfaceWhite),
            border = BorderStroke(1.dp, buddyBorder)
        ) {
            Box(modifier = Modifier.fillMaxWidth().height(168.dp).shimmerWaveEffect(shape = RoundedCornerShape(20.dp)))
        }

        // Wallet card placeholder
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = buddySurfaceWhite),
            border = BorderStroke(1.dp, buddyBorder)
        ) {
            Box(modifier = Modifier.fillMaxWidth().height(94.dp).shimmerWaveEffect(shape = RoundedCornerShape(20.dp)))
        }
    }
}

/*
 * Shows a swipeable pager of hero slides above a row of indicator dots. Each page draws the
 * slide's gradient, title, subtitle and action button, plus a 3D icon chosen from the slide's art
 * kind. The dots read the pager's current page, so they recompose as paging settles. Tapping a dot
 * launches, on a remembered coroutine scope, a small helper that animates the pager to that dot's
 * page.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.buddyAmber
import com.example.ui.theme.buddyBorder
import com.example.ui.theme.buddyDarkInk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
// Animates the hero banner pager to the selected page.
private class HeroCompanionBannerScrollToPage(
    private val pagerState: PagerState,
    private val index: Int
) {
    /**
     * Suspends until the pager's scroll animation to index completes.
     */
    suspend fun invoke(coroutineScope: CoroutineScope) { pagerState.animateScrollToPage(index) }
}

/** Pager of hero slides (gradient, texts, art of the slide's kind) with tap-to-page dots. */
@Composable
fun HeroCompanionBanner(slides: List<HeroSlideData>, onSlideAction: (HeroSlideData) -> Unit, modifier: Modifier = Modifier) {
    // The page count comes from slides.size, so an empty list gives a pager with no pages and a
    // dot row with no dots.
    val pagerState = rememberPagerState { slides.size }
    // This scope is tied to the banner's place in composition, so a running dot-tap animation is
    // cancelled if the banner leaves the screen.
    val scope = rememberCoroutineScope()
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        HorizontalPager(state = pagerState, pageSpacing = 12.dp) { page ->
            val slide = slides[page]
            Row(
                modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(26.dp))
                    .background(Brush.linearGradient(slide.gradient)).padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column whatever width the fixed 96 dp icon leaves in
                // the row.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(slide.title, color = Color.White, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold))
                    Text(slide.subtitle, color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodySmall)
                    // The button passes the whole slide to onSlideAction, not its page index.
                    Button(
                        onClick = { onSlideAction(slide) },
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = buddyDarkInk),
                    ) { Text(slide.buttonText, fontWeight = FontWeight.Bold) }
                }
                // This when is an expression with no else branch, so it must cover every
                // SlideArtType, and a new art kind needs a mapping here before the code compiles.
                val artServiceId = when (slide.artType) {
                    SlideArtType.CAFE -> "listening"
                    SlideArtType.TRANSIT -> "railway"
                    SlideArtType.HOSPITAL -> "hospital"
                    SlideArtType.WALKING -> "walking"
                }
                ClaymorphicService3DIcon(serviceId = artServiceId, iconSize = 96.dp)
            }
        }
        // One dot per slide, 6 dp apart, drawn 8 dp below the pager.
        Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            repeat(slides.size) { i ->
                val current = i == pagerState.currentPage
                // The current page's dot is 10 dp and amber, the others 8 dp in the border colour.
                // Tapping a dot scrolls to index i with animation rather than jumping.
                Box(
                    modifier = Modifier.size(if (current) 10.dp else 8.dp).clip(CircleShape)
                        .background(if (current) buddyAmber else buddyBorder)
                        .clickable { scope.launch { HeroCompanionBannerScrollToPage(pagerState, i).invoke(this) } },
                )
            }
        }
    }
}

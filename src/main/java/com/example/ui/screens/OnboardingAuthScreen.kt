/*
 * Builds two first-run screens, a three-page swipeable walkthrough and a sign-in screen, along
 * with the small chip and canvas drawing helpers they use. The walkthrough keeps its position in
 * one pager state, which also drives the dot indicator and the Next/Get Started button. Both of
 * its exits record that onboarding was seen before calling onFinished. The sign-in screen calls
 * attemptAutoSignIn once when it first appears, then offers a credential button and a guest
 * button. A shared isSigningIn flag disables both buttons while a request runs, and each result
 * callback clears it. Failures put a message in errorMessage, and the next attempt clears it.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import com.example.auth.attemptAutoSignIn
import com.example.auth.onGoogleSignInClicked
import com.example.auth.onGuestExploreClicked
import com.example.ui.components.AppearanceQuickToggleButton
import com.example.ui.components.BuddyBrandLogo
import com.example.ui.components.CompanionHeroIllustration
import com.example.ui.theme.HeyBuddyThemeController
import com.example.ui.theme.buddyAmber
import com.example.ui.theme.buddyAmberDeep
import com.example.ui.theme.buddyBorder
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyCrimson
import com.example.ui.theme.buddyCrimsonSoft
import com.example.ui.theme.buddyDarkInk
import com.example.ui.theme.buddyEmerald
import com.example.ui.theme.buddyMintSoft
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import com.example.ui.theme.buddyWarmIvory
import kotlinx.coroutines.launch

/**
 * Shows three slides in a pager. The top bar offers appearance settings and "Skip all", and the
 * bottom has page dots and a Next button that becomes Get Started on the last page. onFinished
 * runs only through completeWalkthrough, so the onboarding-seen flag is written on every exit the
 * screen offers.
 */
@Composable
fun CustomerWelcomeWalkthroughScreen(onFinished: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The page count of 3 must stay equal to the slides list size, the repeat(3) dot loop and the
    // currentPage == 2 last-page check. Adding a slide means changing all four, or slides[page]
    // and the dots fall out of step.
    val pagerState = rememberPagerState(pageCount = { 3 })
    val haptic = LocalHapticFeedback.current

    // The list is remembered, so it is built once per entry into composition rather than on every
    // recomposition. Each slideIndex equals the slide's position and selects which canvas drawing
    // the card renders.
    val slides = remember {
        listOf(
            CustomerWalkthroughSlide(
                badge = "1 OF 3 · HUMAN COMPANIONSHIP",
                title = "Never Feel Alone or Stuck Outside",
                subtitle = "Find a warm, verified human companion for coffee talks, walks, or real-world help — right near you.",
                accentColor = Color(0xFFF59E0B),
                slideIndex = 0,
            ),
            CustomerWalkthroughSlide(
                badge = "2 OF 3 · VERIFIED TRUST",
                title = "100% Public Places · Verified Buddies · 4-Digit Start OTP",
                subtitle = "Every Buddy is Aadhaar & Police verified. Sessions unlock only with your private 4-digit Start OTP and 1-tap 112 SOS protection.",
                accentColor = Color(0xFF16A34A),
                slideIndex = 1,
            ),
            CustomerWalkthroughSlide(
                badge = "3 OF 3 · INSTANT & FAIR",
                title = "Book in 3 Taps.\nTransparent ₹149/hr.",
                subtitle = "No hidden fees, no long forms. Pick duration, confirm your nearby public spot, and meet in minutes.",
                accentColor = Color(0xFFEA580C),
                slideIndex = 2,
            ),
        )
    }

    // Records the seen flag first and then hands control to the caller. Both Skip all and Get
    // Started route through here, so the two exits behave the same.
    fun completeWalkthrough() {
        CustomerOnboardingPrefs.markOnboardingSeen(context)
        onFinished()
    }

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("customer_welcome_walkthrough_screen"),
        color = buddyWarmIvory,
    ) {
        // The pager below takes weight(1f), so it absorbs all height the top row and bottom
        // controls leave free. This keeps those controls pinned to the top and bottom edges of the
        // safe-drawing area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // widthIn(max = 520.dp) comes before fillMaxWidth, so the row fills narrow screens but
            // stops at 520dp on wide ones. The pager and the bottom column use the same cap and
            // stay aligned with it.
            Row(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only sets a flag on the theme controller. Whatever observes showAppearanceSheet
                // is responsible for presenting the sheet.
                AppearanceQuickToggleButton({
                    HeyBuddyThemeController.showAppearanceSheet = true
                })
                // Gives a light haptic tick, then finishes the walkthrough from any page without
                // visiting the remaining slides.
                TextButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        completeWalkthrough()
                    },
                    modifier = Modifier.testTag("customer_onboarding_skip"),
                ) {
                    Text(
                        "Skip all",
                        color = buddySlate,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }

            // Each page reads its content from slides[page]. A page index of 3 or more would
            // throw, which is why pageCount and the list size must match.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .widthIn(max = 520.dp)
                    .fillMaxWidth(),
            ) { page ->
                val slide = slides[page]
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The card is 220dp high and holds a 180dp canvas, leaving a 20dp margin above
                    // and below the drawing. Its border reuses the slide accent at reduced alpha,
                    // so the frame changes colour page by page.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp),
                        shape = RoundedCornerShape(28.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (HeyBuddyThemeController.isDarkActive) Color(0xFF1A1F2B) else Color(0xFFFFF8EC)
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                        border = BorderStroke(1.5.dp, slide.accentColor.copy(alpha = 0.35f)),
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Inside the canvas, size is in pixels, so the 180dp box is 360 by 360
                            // pixels at density 2. The drawing helpers scale every position from
                            // that size.
                            Canvas(modifier = Modifier.size(180.dp)) {
                                // Index 2, and any other value not matched above, falls through to
                                // the three-tap drawing.
                                when (slide.slideIndex) {
                                    0 -> drawWalkthroughCafeArt()
                                    1 -> drawWalkthroughShieldOtpArt()
                                    else -> drawWalkthroughThreeTapArt()
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(28.dp))

                    // A corner radius of 50 percent turns the short badge surface into a pill.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = slide.accentColor.copy(alpha = 0.14f),
                    ) {
                        Text(
                            text = slide.badge,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                            color = slide.accentColor,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 0.6.sp,
                            ),
                        )
                    }

                    Spacer(Modifier.height(14.dp))

                    Text(
                        text = slide.title,
                        color = buddyCharcoal,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall.copy(
                            fontWeight = FontWeight.ExtraBold,
                            lineHeight = 31.sp,
                        ),
                    )

                    Spacer(Modifier.height(12.dp))

                    Text(
                        text = slide.subtitle,
                        modifier = Modifier.padding(horizontal = 8.dp),
                        color = buddySlate,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 23.sp),
                    )
                }
            }

            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dots track pagerState.currentPage, so they change when the pager settles
                    // on a new page, whether the user swiped or the button scrolled it.
                    repeat(3) { index ->
                        val selected = pagerState.currentPage == index
                        // The selected dot animates to 26dp and the others to 8dp. With 8dp
                        // spacing, the row is 26 + 8 + 8 + 2 × 8 = 58dp wide at rest, and each
                        // change springs from one width to the other.
                        val width by animateDpAsState(
                            targetValue = if (selected) 26.dp else 8.dp,
                            animationSpec = spring(stiffness = 400f),
                            label = "walkthrough_dot",
                        )
                        // clip comes before background, so the colour is painted only inside the
                        // rounded pill shape.
                        Box(
                            modifier = Modifier
                                .height(8.dp)
                                .width(width)
                                .clip(RoundedCornerShape(50))
                                .background(if (selected) buddyAmber else buddyBorder),
                        )
                    }
                }

                Spacer(Modifier.height(22.dp))

                // isLast is evaluated on each recomposition and captured by the onClick lambda
                // below, so a tap acts on the page that was current when the button last composed.
                val isLast = pagerState.currentPage == 2
                // On the last page a tap finishes the walkthrough. On any other page it scrolls
                // forward exactly one page, so it never targets a page beyond index 2. The test
                // tag switches between finish and next so UI tests can tell which action the
                // button performs.
                Button(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        if (isLast) {
                            completeWalkthrough()
                        } else {
                            // animateScrollToPage is a suspending call, so it runs in the screen's
                            // remembered scope, which is cancelled when the screen leaves
                            // composition.
                            scope.launch {
                                pagerState.animateScrollToPage(pagerState.currentPage + 1)
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .testTag(if (isLast) "customer_onboarding_finish" else "customer_onboarding_next"),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = buddyAmber,
                        contentColor = buddyDarkInk,
                    ),
                ) {
                    Text(
                        text = if (isLast) "Get Started" else "Next",
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold),
                    )
                    Spacer(Modifier.width(8.dp))
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }
}

/**
 * Sign-in entry screen. onAuthSuccess is called from the auto sign-in, Google sign-in and guest
 * success paths. The Skip button is shown only when onSkip is supplied.
 */
@Composable
fun OnboardingAuthScreen(
    onAuthSuccess: () -> Unit,
    onSkip: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The CredentialManager is created again only when the context changes. The same instance is
    // shared by the automatic attempt and the button-driven attempt.
    val credentialManager = remember(context) { CredentialManager.create(context) }

    // isSigningIn disables both the credential button and the guest button, and switches the
    // credential button to a spinner. Every callback passed below sets it back to false, so a
    // request that finishes re-enables the buttons.
    var isSigningIn by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Attempt auto sign-in on composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on
        // recomposition. It receives the remembered coroutine scope, which Compose cancels when
        // the screen leaves composition. A failure here changes no state, so no error card appears
        // before the user acts.
        attemptAutoSignIn(
            context = context,
            credentialManager = credentialManager,
            onSuccess = onAuthSuccess,
            onFailure = {
                // Keep silent if auth fails
            },
            coroutineScope = coroutineScope
        )
    }

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("onboarding_auth_screen"),
        color = buddyWarmIvory,
    ) {
        // Because the column scrolls, its content is measured without a height limit. SpaceBetween
        // therefore has no spare height to spread, and the bottom group follows directly after the
        // top one, separated by its 20dp top padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(
                modifier = Modifier.widthIn(max = 520.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // With SpaceBetween and exactly two children, the appearance toggle sits at the
                // right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (onSkip != null) {
                        TextButton(
                            onClick = onSkip,
                        ) {
                            Text(
                                "Skip",
                                color = buddySlate,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    } else {
                        // Stands in for the absent Skip button. Without it the toggle would be the
                        // row's only child, and SpaceBetween would place it at the left.
                        Spacer(Modifier.width(8.dp))
                    }
                    AppearanceQuickToggleButton({
                        HeyBuddyThemeController.showAppearanceSheet = true
                    })
                }

                Spacer(Modifier.height(8.dp))
                BuddyBrandLogo(Modifier, 54.dp, 32)
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "Welcome to HeyBuddy",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall.copy(
                        color = buddyCharcoal,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Safe, verified human companionship at public cafes & local venues.",
                    color = buddySlate,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(20.dp))

                CompanionHeroIllustration()

                Spacer(Modifier.height(18.dp))

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = buddyMintSoft,
                    border = BorderStroke(1.dp, buddyEmerald.copy(alpha = 0.35f)),
                ) {}

                Spacer(Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both chips take weight(1f), so they split the row width equally after the
                    // 10dp gap, whatever their label lengths.
                    CompactTrustChip(
                        icon = Icons.Filled.Handshake,
                        label = "₹149/hr Transparent",
                        modifier = Modifier.weight(1f),
                    )
                    CompactTrustChip(
                        icon = Icons.Filled.VerifiedUser,
                        label = "4-Digit Start OTP",
                        modifier = Modifier.weight(1f),
                    )
                }
                // The card appears only after a failed button attempt and disappears when either
                // button is tapped again, since both clear errorMessage before starting.
                if (errorMessage != null) {
                    Spacer(Modifier.height(14.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = buddyCrimsonSoft),
                    ) {
                        // errorMessage is a delegated property, which Kotlin cannot smart-cast
                        // after the null check above. The elvis fallback satisfies the non-null
                        // text parameter.
                        Text(
                            text = errorMessage ?: "",
                            modifier = Modifier.padding(12.dp),
                            color = buddyCrimson,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // Holds the action buttons and the consent note, capped at the same 520dp width as the
            // content above.
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .padding(top = 20.dp, bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Clears any old error and sets the busy flag before calling
                // onGoogleSignInClicked. A success resets the flag and leaves through
                // onAuthSuccess, and a failure resets it and shows the error card. onNoCredential
                // resets only the flag, so in that case the buttons become usable again with no
                // message shown.
                Button(
                    onClick = {
                        errorMessage = null
                        isSigningIn = true
                        onGoogleSignInClicked(
                            context = context,
                            credentialManager = credentialManager,
                            onSuccess = {
                                isSigningIn = false
                                onAuthSuccess()
                            },
                            onFailure = {
                                isSigningIn = false
                                errorMessage = "Could not sign in with Google. Check connection or continue below."
                            },
                            coroutineScope = coroutineScope,
                            onNoCredential = {
                                isSigningIn = false
                            }
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .testTag("get_started_google_button"),
                    enabled = !isSigningIn,
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = buddyAmber,
                        contentColor = buddyDarkInk,
                    ),
                ) {
                    // The button content swaps between a spinner with progress text and the normal
                    // label. The button is disabled in the busy state, so the spinner version
                    // cannot be tapped.
                    if (isSigningIn) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = buddyDarkInk,
                            strokeWidth = 2.5.dp
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = "Signing you in...",
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        )
                    } else {
                        Text(
                            text = "Continue with Google",
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontWeight = FontWeight.ExtraBold,
                            ),
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))

                // Follows the same busy-flag and error handling as the credential button but calls
                // onGuestExploreClicked, which takes no context or credential manager. Its failure
                // message differs from the credential path's.
                TextButton(
                    onClick = {
                        errorMessage = null
                        isSigningIn = true
                        onGuestExploreClicked(
                            onSuccess = {
                                isSigningIn = false
                                onAuthSuccess()
                            },
                            onFailure = {
                                isSigningIn = false
                                errorMessage = "Could not connect right now. Check internet and try again."
                            },
                            coroutineScope = coroutineScope
                        )
                    },
                    modifier = Modifier.testTag("explore_guest_text_button"),
                    enabled = !isSigningIn,
                ) {
                    Text(
                        text = "Explore App First",
                        color = buddyAmberDeep,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }

                Spacer(Modifier.height(4.dp))
                Text(
                    text = "By continuing you agree to HeyBuddy's Public Safety Guidelines & Privacy Policy.",
                    color = buddySlate,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * A bordered pill holding a small tinted icon and a bold label. The caller's modifier is applied
 * to the outer surface, so weights and sizes set by the caller shape the whole chip. The icon has
 * no content description and the label is the chip's only text.
 */
@Composable
private fun CompactTrustChip(icon: ImageVector, label: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = buddySurfaceWhite,
        border = BorderStroke(1.dp, buddyBorder),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = buddyAmberDeep,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = label,
                color = buddyCharcoal,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}

/**
 * Draws the first slide's art. Positions and sizes are fractions of the canvas width w and height
 * h, so the drawing scales with the canvas. Corner radii and stroke widths are fixed pixel values
 * and do not scale. Shapes are painted in call order, so later ones cover earlier ones.
 */
private fun DrawScope.drawWalkthroughCafeArt() {
    val w = size.width
    val h = size.height
    // The translucent backdrop circle has radius 0.44w and sits at the centre, so it spans 0.06w
    // to 0.94w across.
    drawCircle(color = Color(0x33F59E0B), radius = w * 0.44f, center = Offset(w * 0.5f, h * 0.5f))
    drawCircle(color = Color(0xFFFBBF24), radius = w * 0.13f, center = Offset(w * 0.32f, h * 0.34f))
    // The left figure's body spans 0.18w to 0.46w, centred on 0.32w under the head drawn just
    // above. The right body mirrors it from 0.54w to 0.82w under the head at 0.68w.
    drawRoundRect(
        color = Color(0xFF1E293B),
        topLeft = Offset(w * 0.18f, h * 0.5f),
        size = Size(w * 0.28f, h * 0.34f),
        cornerRadius = CornerRadius(24f, 24f),
    )
    drawCircle(color = Color(0xFFFDBA74), radius = w * 0.13f, center = Offset(w * 0.68f, h * 0.34f))
    drawRoundRect(
        color = Color(0xFFF59E0B),
        topLeft = Offset(w * 0.54f, h * 0.5f),
        size = Size(w * 0.28f, h * 0.34f),
        cornerRadius = CornerRadius(24f, 24f),
    )
    // The white rectangle spans 0.43w to 0.57w, overlapping both bodies by 0.03w. It is drawn
    // after them, so it covers their inner edges.
    drawRoundRect(
        color = Color.White,
        topLeft = Offset(w * 0.43f, h * 0.56f),
        size = Size(w * 0.14f, h * 0.18f),
        cornerRadius = CornerRadius(10f, 10f),
    )
    // startAngle 180 with a 180-degree sweep draws the upper half of a 0.1w oval centred at x
    // 0.5w. The arc runs from y 0.44h up to the oval's midline at 0.49h, just above the white
    // rectangle, whose top is at 0.56h.
    drawArc(
        color = Color(0xFFEA580C),
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(w * 0.45f, h * 0.44f),
        size = Size(w * 0.1f, h * 0.1f),
        style = Stroke(width = 4f, cap = StrokeCap.Round),
    )
}

/**
 * Draws the second slide's art: a shield with a check mark and a row of four small boxes. Like the
 * other helpers, positions scale with the canvas and radii and strokes are in pixels.
 */
private fun DrawScope.drawWalkthroughShieldOtpArt() {
    val w = size.width
    val h = size.height
    // This backdrop is centred slightly higher, at 0.48h, than the other two slides' backdrops at
    // 0.5h.
    drawCircle(color = Color(0x2616A34A), radius = w * 0.44f, center = Offset(w * 0.5f, h * 0.48f))

    // The outline is symmetric about x = 0.5w. Each right-side point at 0.5 + d has a left partner
    // at 0.5 − d, for example 0.8 and 0.2, or 0.76 and 0.24. The two cubic curves meet at the
    // bottom tip at 0.88h, and close() draws the top edge back to the start at 0.14h.
    val shield = Path().apply {
        moveTo(w * 0.5f, h * 0.14f)
        lineTo(w * 0.8f, h * 0.26f)
        lineTo(w * 0.76f, h * 0.56f)
        cubicTo(w * 0.72f, h * 0.74f, w * 0.58f, h * 0.84f, w * 0.5f, h * 0.88f)
        cubicTo(w * 0.42f, h * 0.84f, w * 0.28f, h * 0.74f, w * 0.24f, h * 0.56f)
        lineTo(w * 0.2f, h * 0.26f)
        close()
    }
    // verticalGradient with default bounds spans the whole canvas height, not only the shield. The
    // shield, from 0.14h to 0.88h, therefore shows most but not all of the colour range.
    drawPath(
        path = shield,
        brush = Brush.verticalGradient(
            colors = listOf(Color(0xFF22C55E), Color(0xFF15803D)),
        ),
    )
    // The two strokes share the point at 0.47w, 0.55h, forming a check mark with a short left arm
    // and a longer right arm. Round caps hide the join.
    drawLine(
        color = Color.White,
        start = Offset(w * 0.38f, h * 0.46f),
        end = Offset(w * 0.47f, h * 0.55f),
        strokeWidth = 9f,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = Color.White,
        start = Offset(w * 0.47f, h * 0.55f),
        end = Offset(w * 0.64f, h * 0.37f),
        strokeWidth = 9f,
        cap = StrokeCap.Round,
    )
    // Box i starts at 0.2 + 0.16i of the width, giving left edges of 0.2, 0.36, 0.52 and 0.68.
    // Each box is 0.12w wide, so there are 0.04w gaps and the last box ends at 0.80w. The boxes
    // sit at 0.72h to 0.86h, over the lower shield, because they are drawn after it.
    repeat(4) { i ->
        val left = w * (0.2f + i * 0.16f)
        drawRoundRect(
            color = Color(0xFFFFFBEB),
            topLeft = Offset(left, h * 0.72f),
            size = Size(w * 0.12f, h * 0.14f),
            cornerRadius = CornerRadius(8f, 8f),
        )
    }
}

/**
 * Draws the third slide's art: a dark rounded frame, an inset light panel, and two coloured blocks
 * stacked inside it. Each layer is drawn over the one before.
 */
private fun DrawScope.drawWalkthroughThreeTapArt() {
    val w = size.width
    val h = size.height
    drawCircle(color = Color(0x29EA580C), radius = w * 0.44f, center = Offset(w * 0.5f, h * 0.5f))
    // The frame spans 0.28w to 0.72w and 0.14h to 0.86h.
    drawRoundRect(
        color = Color(0xFF18181B),
        topLeft = Offset(w * 0.28f, h * 0.14f),
        size = Size(w * 0.44f, h * 0.72f),
        cornerRadius = CornerRadius(26f, 26f),
    )
    // The panel is inset 0.04w at the sides and 0.06h at the top and bottom, spanning 0.32w to
    // 0.68w and 0.2h to 0.8h, so a dark border shows around it.
    drawRoundRect(
        color = Color(0xFFFFF7ED),
        topLeft = Offset(w * 0.32f, h * 0.2f),
        size = Size(w * 0.36f, h * 0.6f),
        cornerRadius = CornerRadius(18f, 18f),
    )
    // Both blocks span 0.36w to 0.64w, leaving a 0.04w margin inside the panel. The first block
    // runs from 0.30h to 0.44h and the second from 0.58h to 0.72h, with a gap of 0.14h between
    // them.
    drawRoundRect(
        color = Color(0xFFF59E0B),
        topLeft = Offset(w * 0.36f, h * 0.3f),
        size = Size(w * 0.28f, h * 0.14f),
        cornerRadius = CornerRadius(12f, 12f),
    )
    drawRoundRect(
        color = Color(0xFF16A34A),
        topLeft = Offset(w * 0.36f, h * 0.58f),
        size = Size(w * 0.28f, h * 0.14f),
        cornerRadius = CornerRadius(14f, 14f),
    )
}

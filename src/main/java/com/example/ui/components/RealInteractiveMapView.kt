/*
 * Shows a location map with Compose overlays on top and a dialog that asks the user to turn on
 * location accuracy. When there is a fix, a WebView loads a Leaflet page built by
 * buildLeafletMapHtml. Later changes to the inputs reach that page as evaluated calls to
 * window.updateHeyBuddyMap, and the page reports back through the HeyBuddyMapBridge object: a map
 * move sends the new centre, and a tile load marks the map ready. The current WebView is held in
 * Compose state so the sync effect can reach it, and it is destroyed when it is replaced or when
 * the map leaves composition.
 */
package com.example.ui.components

import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.example.data.model.BuddyProfile
import com.example.location.GeoLatLng
import com.example.location.SpatialCellIndexer
import com.example.ui.theme.HeyBuddyThemeController
import com.example.ui.theme.buddyAmberDeep
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyEmerald
import com.example.ui.theme.buddySurfaceWhite

/**
 * Map screen driven by a GPS fix in lat and lng. The pair (0, 0) means no fix, and then only a
 * shimmer and an acquiring pill are shown. Otherwise a WebView map fills the box. Overlays are
 * drawn above it: a pulse beacon, the address pill with a pin, a telemetry capsule and zoom and
 * recenter buttons. Local state holds the zoom (11–19), the displayed centre, the expanded flag
 * for the telemetry card and the web map's ready flag.
 */
@Composable
fun RealInteractiveMapView(
    lat: Double,
    lng: Double,
    pinAddressText: String,
    isPinned: Boolean = false,
    showAddressPill: Boolean = true,
    showPinPill: Boolean = true,
    showTelemetry: Boolean = true,
    canChangeLocation: Boolean = true,
    routePolyline: List<GeoLatLng> = emptyList(),
    buddyMarker: GeoLatLng? = null,
    dropMarker: GeoLatLng? = null,
    nearbyBuddies: List<BuddyProfile> = emptyList(),
    isLive: Boolean = false,
    pinAccuracyMeters: Float = 4.8f,
    pinDistance: Double = 1.4,
    onMapMoved: (Double, Double) -> Unit = { _, _ -> },
    onAddressClick: () -> Unit = {},
    onRecenterClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Used only to probe whether a WebView can be created.
    val context = LocalContext.current
    // Starts at 16, and the buttons keep it between 11 and 19. It is sent to the page as a float
    // such as 16.0, and it is cut to an Int for the initial HTML and for the telemetry text.
    var zoomLevel by remember { mutableFloatStateOf(16f) }
    
    // Map Center coordinates
    var centerLat by remember(lat) { mutableDoubleStateOf(lat) }
    // Keyed on lng, as centerLat is keyed on lat, so a new fix from the caller resets each
    // coordinate to the input. Between fixes the bridge's onMapMoved and the recenter button
    // overwrite it.
    var centerLng by remember(lng) { mutableDoubleStateOf(lng) }
    
    // Interactivity States
    var isUserDragging by remember { mutableStateOf(false) }
    // Toggled by tapping the telemetry capsule, and decides whether the detail card is shown.
    var telemetryExpanded by remember { mutableStateOf(false) }
    
    // Web Mapping Engine
    var webMapReady by remember { mutableStateOf(false) }
    // The live map WebView, or null before the factory finishes or when no WebView is hosted. The
    // sync effect reads it to push updates, and the dispose handler reads it to destroy the view.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    // Only host the map when a WebView implementation can be loaded
    val webViewAvailable = remember(context) {
        // getDefaultUserAgent needs a loadable WebView provider, so any Throwable from it counts
        // as "no WebView". Because the result is remembered per context, the probe runs once per
        // context.
        try {
            android.webkit.WebSettings.getDefaultUserAgent(context)
            true
        } catch (e: Throwable) {
            false
        }
    }
    
    // GPS Telemetry items
    val geohashCell = remember(centerLat, centerLng) {
        // An 8-character geohash of the displayed centre. It is recomputed only when centerLat or
        // centerLng changes.
        SpatialCellIndexer.encodeGeohash(centerLat, centerLng, 8)
    }
    val h3Cell = remember(centerLat, centerLng) {
        // The H3-style cell for the same centre, recomputed under the same keys as the geohash.
        SpatialCellIndexer.encodeH3StyleCell(centerLat, centerLng)
    }

    // Expanded telemetry card: map centre, its spatial cells, pin accuracy, curb offset and zoom.
    @Composable
    fun telemetryDetailsContent() {
        // Local composable that reads the enclosing state directly, so it recomposes with the
        // centre, the cells, the accuracy and the zoom.
        Surface(shape = RoundedCornerShape(14.dp), color = buddySurfaceWhite.copy(alpha = 0.95f), shadowElevation = 4.dp) {
            Column(modifier = Modifier.padding(10.dp).testTag("map_gps_telemetry_details")) {
                // Builds three lines. For example, a centre of 12.3456789, 77.1234561 prints as
                // "12.34568, 77.12346". An accuracy of 4.8 and a curb distance of 1.4 at zoom 16.0
                // print as "±4.8 m · curb 1.4 m · zoom 16".
                listOf(
                    "%.5f, %.5f".format(centerLat, centerLng),
                    "Geohash $geohashCell · H3 $h3Cell",
                    "±%.1f m · curb %.1f m · zoom %d".format(pinAccuracyMeters, pinDistance, zoomLevel.toInt()),
                ).forEach { Text(it, color = buddyCharcoal, style = MaterialTheme.typography.labelSmall) }
            }
        }
    }
    
    // Outer suspended pin offset
    val pinOffset by animateDpAsState(
        targetValue = if (isUserDragging || isPinned) (-38).dp else (-28).dp,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "pin_lift_offset"
    )
    
    // Sync dynamic bridge
    val onMapMovedState = rememberUpdatedState(onMapMoved)
    
    // One infinite transition drives both looping animations, so they share a single frame clock.
    val infiniteTransition = rememberInfiniteTransition(label = "map_pulse")
    // Runs from 0.4 to 1.25 over 1600 ms and then jumps back to the start with RepeatMode.Restart.
    // The beacon canvas below uses it for both radius and alpha.
    val pulseRadius by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1.25f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "pulse_radius"
    )
    
    // Animated Radar Wave Phase for Companions
    val companionRadarPhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "companion_radar_phase"
    )
    
    // The current theme flag. It picks the box background, is baked into the initial page, and as
    // a key of the sync effect it switches the tile filter live.
    val isDarkActive = HeyBuddyThemeController.isDarkActive
    
    // Only the exact pair (0.0, 0.0) counts as "no fix". For example, lat 0.0 with lng 5.0 still
    // shows the map.
    val hasLocation = lat != 0.0 || lng != 0.0
    
    // Sync dynamic parameters to Web Leaflet Engine
    LaunchedEffect(lat, lng, zoomLevel, routePolyline, buddyMarker, dropMarker, isDarkActive, nearbyBuddies) {
        // Copied into a local value so the null check smart-casts. The state delegate itself
        // cannot be smart-cast.
        val web = webViewRef
        // Updates are skipped until the page has reported ready and while a drag is active. The
        // effect reruns only when one of its keys changes.
        if (web != null && webMapReady && !isUserDragging) {
            try {
                // Builds JavaScript array items. For example, points (1.0, 2.0) and (3.0, 4.0)
                // become "[1.0,2.0],[3.0,4.0]", and the command wraps this text in one more pair
                // of brackets.
                val pathStr = routePolyline.joinToString(",") { "[${it.latitude},${it.longitude}]" }
                // An absent marker is sent as the literal null, and the page then only removes the
                // old marker.
                val buddyMarkerStr = if (buddyMarker != null) "[${buddyMarker.latitude},${buddyMarker.longitude}]" else "null"
                val dropMarkerStr = if (dropMarker != null) "[${dropMarker.latitude},${dropMarker.longitude}]" else "null"
                // Builds a JSON array literal of buddies. In each name, HTML-special characters
                // are escaped first, because the page puts the name into marker HTML. Backslashes
                // are doubled before quotes are escaped, because the reverse order would double
                // the backslash just added. For example, the name Al "Bo" becomes Al \"Bo\". An
                // empty list becomes [] and clears the page's buddy markers.
                val buddiesJsonStr = if (nearbyBuddies.isNotEmpty()) {
                    "[" + nearbyBuddies.joinToString(",") { b ->
                        "{\"name\":\"${b.name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\\", "\\\\").replace("\"", "\\\"")}\",\"latitude\":${b.latitude},\"longitude\":${b.longitude},\"etaMinutes\":${b.etaMinutes}}"
                    } + "]"
                } else "[]"
                
                // The existence check avoids a script error when the page script failed before
                // defining updateHeyBuddyMap. Doubles, Floats and Booleans are interpolated as
                // plain JavaScript number and boolean literals.
                val jsCommand = "if(window.updateHeyBuddyMap){window.updateHeyBuddyMap($lat,$lng,$zoomLevel,[$pathStr],$buddyMarkerStr,$dropMarkerStr,$isDarkActive,$buddiesJsonStr);}"
                // The result callback is null, so the script's return value is ignored. The effect
                // does not wait for the script to run.
                web.evaluateJavascript(jsCommand, null)
            } catch (ignore: Throwable) {}
        }
    }

    // Only the bottom corners are rounded, by 20 dp. The background colour shows through the
    // transparent WebView until tiles appear.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 20.dp, bottomEnd = 20.dp))
            .background(if (isDarkActive) Color(0xFF10131C) else Color(0xFFF1EFE9)),
        contentAlignment = Alignment.TopStart
    ) {
        // Without a fix no WebView is composed. If one existed, leaving this branch disposes its
        // AndroidView, and the next factory destroys the old reference before replacing it.
        if (!hasLocation) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .claymorphicShimmer(),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    shape = RoundedCornerShape(50),
                    color = buddySurfaceWhite.copy(alpha = 0.92f),
                    shadowElevation = 4.dp
                ) {
                    // A centred capsule with an amber dot and the acquiring text.
                    pinDotContent()
                }
            }
        } else {
            // When no WebView provider is available, the area keeps the plain background, and all
            // overlays below still draw.
            if (webViewAvailable) {
                // The factory runs once each time this view enters composition, and there is no
                // update block. Every later change reaches the page only through the
                // LaunchedEffect above.
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            try {
                                // Transparent, so the themed Box background shows until the page
                                // paints.
                                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                                // JavaScript is needed for Leaflet, for the tile fallbacks and for
                                // the bridge callbacks. DOM storage is enabled on the next line as
                                // well.
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                // Lets the https-origin page load subresources over plain http as
                                // well.
                                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                                // A fixed user agent string that is sent with the page, script and
                                // tile requests.
                                settings.userAgentString = "HeyBuddy/1.2.0 (Android; Mobile; com.aistudio.heybuddy.vxqmkr)"
                                // Uses the HTTP cache by the normal header rules, so tiles seen
                                // before may come from cache.
                                settings.cacheMode = WebSettings.LOAD_DEFAULT
                                
                                // Only the methods annotated with @JavascriptInterface are
                                // callable from the page, as window.HeyBuddyMapBridge. The WebView
                                // calls them on its own bridge thread, not on the main thread.
                                addJavascriptInterface(
                                    object {
                                        @JavascriptInterface
                                        fun onMapMoved(newLat: Double, newLng: Double) {
                                            // Fed by the page's moveend handler. This keeps the
                                            // telemetry centre and its geohash and H3 cells
                                            // following the visible map.
                                            centerLat = newLat
                                            centerLng = newLng
                                            // Goes through rememberUpdatedState because this
                                            // object is created once in the factory. A lambda
                                            // captured there directly would stay the caller's
                                            // first onMapMoved.
                                            onMapMovedState.value(newLat, newLng)
                                        }

                                        @JavascriptInterface
                                        fun onTilesLoaded() {
                                            // Sent from the first tile layer's load event, after
                                            // its visible tiles finish loading.
                                            webMapReady = true
                                        }
                                    },
                                    "HeyBuddyMapBridge"
                                )
                                
                                webViewClient = object : WebViewClient() {
                                    // Whichever comes first, page finished or tile load, marks the
                                    // map ready. A second signal only sets the same true value
                                    // again.
                                    override fun onPageFinished(view: WebView?, url: String?) {
                                        super.onPageFinished(view, url)
                                        // After this, the sync effect pushes updates once one of
                                        // its keys changes.
                                        webMapReady = true
                                    }
                                }
                                
                                // The current lat, lng, zoom (cut to an Int), theme and buddies
                                // are baked into the page. Values that change later arrive through
                                // updateHeyBuddyMap.
                                val html = buildLeafletMapHtml(lat, lng, zoomLevel.toInt(), isDarkActive, nearbyBuddies)
                                // The https base URL gives the inline HTML an https origin to load
                                // from. A null history URL leaves no history entry for the data
                                // page.
                                loadDataWithBaseURL(
                                    "https://openstreetmap.org",
                                    html,
                                    "text/html",
                                    "UTF-8",
                                    null
                                )
                                // Set last, so the reference stays null and the sync effect stays
                                // idle if any step above throws. A WebView from before a lost fix
                                // has left the screen, so it is released first.
                                destroyWebView(webViewRef)
                                webViewRef = this
                            } catch (ignore: Throwable) {}
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        
        // Pulse Beacon Layer
        Canvas(
            modifier = Modifier
                .size(90.dp)
                .align(Alignment.Center)
        ) {
            // Radius is in pixels on a 90 dp canvas. Alpha is 0.28 − 0.15·r, clamped to the range
            // 0.06–0.28. At r = 0.4 that gives radius 14.4 px and alpha 0.22. At r = 1.25 it gives
            // 45 px and about 0.09.
            drawCircle(
                color = buddyEmerald.copy(alpha = (0.28f - (pulseRadius * 0.15f)).coerceIn(0.06f, 0.28f)),
                radius = pulseRadius * 36f
            )
        }
        
        // Clean up resources
        DisposableEffect(Unit) {
            // Registered once with the Unit key. The reference is read when disposal happens, so
            // the WebView destroyed is whichever one is current then.
            onDispose {
                destroyWebView(webViewRef)
            }
        }

        // ── Interactive Floating Address Pill ──
        if (showAddressPill && hasLocation) {
            // Centred on the map, then lifted by pinOffset when the pill is shown: −28 dp at rest,
            // −38 dp with a spring while dragging or pinned. Without the pill it is a fixed −18
            // dp, which keeps the pin base near the beacon centre.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 16.dp)
                    .offset(y = if (showPinPill) pinOffset else (-18).dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The pill and its 4 dp gap are left out together, so only the pin head, stem and
                // base remain.
                if (showPinPill) {
                    // Pill of active address
                    Surface(
                        modifier = Modifier
                            .clickable { onAddressClick() }
                            .testTag("map_floating_address_pill"),
                        shape = RoundedCornerShape(50),
                        color = Color(0xFF1F242D),
                        shadowElevation = 8.dp
                    ) {
                        Row(
                            modifier = Modifier
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A static green status dot in front of the address.
                            Box(
                                modifier = Modifier
                                    .size(10.dp)
                                    .clip(CircleShape)
                                    .background(buddyEmerald)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Column(horizontalAlignment = Alignment.Start) {
                                Text(
                                    text = if (isUserDragging || isPinned) {
                                        "Locating nearby public spot..."
                                    } else {
                                        // Cuts the address to 28 characters. For example, a
                                        // 30-character address shows its first 28 characters
                                        // followed by "...". An address of exactly 28 characters
                                        // is shown unchanged, and an empty one shows nothing.
                                        pinAddressText.take(28) + if (pinAddressText.length > 28) "..." else ""
                                    },
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // The subtitle is hidden in the "Locating" state, so the pill
                                // becomes a single line.
                                if (!isUserDragging && !isPinned) {
                                    Text(
                                        text = "100% Public Meeting Spot",
                                        color = Color(0xFF9AC1FF),
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            fontSize = 9.sp,
                                            fontWeight = FontWeight.Medium
                                        ),
                                        maxLines = 1
                                    )
                                }
                            }
                            // The label is only a visual hint. Taps anywhere on the pill go to
                            // onAddressClick.
                            if (canChangeLocation && !isUserDragging) {
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "Change",
                                    color = Color(0xFFFF8A4C),
                                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.ExtraBold)
                                )
                            }
                        }
                    }
                    // The gap between the pill and the pin head.
                    Spacer(modifier = Modifier.height(4.dp))
                }
                // Pin target head
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(buddyEmerald),
                    contentAlignment = Alignment.Center
                ) {
                    // The white centre of the 28 dp green pin head.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                    )
                }
                // The 3 × 14 dp stem that joins the pin head to its base point.
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(14.dp)
                        .background(buddyCharcoal)
                )
                // Small base target point
                Box(
                    modifier = Modifier
                        .size(if (isUserDragging) 12.dp else 8.dp)
                        .clip(CircleShape)
                        .background(buddyCharcoal.copy(alpha = if (isUserDragging) 0.5f else 0.35f))
                )
            }
        }

        // The top-left column holding the status capsule and, when expanded, the detail card below
        // it.
        if (showTelemetry) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Quick live status telemetry capsule
                Surface(
                    modifier = Modifier
                        .clickable { telemetryExpanded = !telemetryExpanded }
                        .testTag("map_gps_telemetry_pill"),
                    shape = RoundedCornerShape(50),
                    color = buddySurfaceWhite.copy(alpha = 0.95f),
                    shadowElevation = 4.dp
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Emerald when the fix is live, deep amber otherwise. The same flag picks
                        // the capsule text.
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(if (isLive) buddyEmerald else buddyAmberDeep)
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // The capsule text, which follows isLive the same way the dot colour does.
                        Text(
                            text = if (isLive) "Live Location" else "Nearby Street",
                            color = buddyCharcoal,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                
                // Expanded Technical Details
                AnimatedVisibility(visible = telemetryExpanded) {
                    // Fades and resizes in and out as telemetryExpanded toggles. The content is
                    // built only while visible.
                    telemetryDetailsContent()
                }
            }
        }

        // ── Zoom, Locate Controls ──
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Zoom Plus Action
            Surface(
                modifier = Modifier
                    .size(44.dp)
                    .clickable {
                        // Capped at 19, the page's tile maxZoom. For example, at 19 a tap leaves
                        // the zoom at 19. A change re-keys the sync effect, which calls setView
                        // with the new zoom.
                        zoomLevel = (zoomLevel + 1f).coerceAtMost(19f)
                    }
                    .testTag("map_zoom_in_button"),
                shape = CircleShape,
                color = buddySurfaceWhite,
                shadowElevation = 4.dp
            ) {
                zoomInContent()
            }
            
            // Zoom Minus Action
            Surface(
                modifier = Modifier
                    .size(44.dp)
                    .clickable {
                        // Floored at 11. For example, at 11.0 a tap keeps 11.0, so the effect does
                        // not rerun.
                        zoomLevel = (zoomLevel - 1f).coerceAtLeast(11f)
                    }
                    .testTag("map_zoom_out_button"),
                shape = CircleShape,
                color = buddySurfaceWhite,
                shadowElevation = 4.dp
            ) {
                zoomOutContent()
            }
            
            // Snap to True GPS coordinate
            Surface(
                modifier = Modifier
                    .size(48.dp)
                    .clickable {
                        // Resets the displayed centre and telemetry to the input fix before
                        // telling the caller. The web map moves only through the sync effect,
                        // which is keyed on the inputs rather than on this centre.
                        centerLat = lat
                        centerLng = lng
                        onRecenterClick()
                    }
                    .testTag("map_recenter_button"),
                shape = CircleShape,
                color = buddySurfaceWhite,
                shadowElevation = 6.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Tinted emerald when the fix is live, charcoal otherwise.
                    Icon(
                        imageVector = Icons.Filled.MyLocation,
                        contentDescription = "My current GPS location",
                        modifier = Modifier.size(22.dp),
                        tint = if (isLive) buddyEmerald else buddyCharcoal
                    )
                }
            }
        }
    }
}

/**
 * A modal dialog. Back, an outside tap and "No thanks" all call onDismiss, and "Turn on" calls
 * onTurnOnClick. The dialog shows for as long as it stays composed, so the caller must stop
 * composing it to close it.
 */
@Composable
fun LocationAccuracyPromptDialog(
    onDismiss: () -> Unit,
    onTurnOnClick: () -> Unit
) {
    // onDismissRequest is only a callback. Closing the dialog depends on the caller dropping it
    // from composition.
    Dialog(onDismissRequest = onDismiss) {
        // A full-width dark card with 28 dp corners, fixed colours that do not follow the app
        // theme, and a test tag.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("location_accuracy_dialog"),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1F2227))
        ) {
            // All children are spaced 16 dp apart: the title, the two setting rows, the footnote
            // and the button row.
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The title, in semibold with a 22 sp line height so that wrapped lines stay even.
                Text(
                    text = "To continue, your device will need to use Location Accuracy",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 22.sp
                    )
                )
                Text(
                    text = "This means you will need to turn on the following settings:",
                    color = Color(0xFFC4C7CE),
                    style = MaterialTheme.typography.bodySmall
                )
                
                // Top alignment keeps the icon level with the first line of text when the label
                // wraps.
                Row(verticalAlignment = Alignment.Top) {
                    Icon(
                        imageVector = Icons.Filled.LocationOn,
                        contentDescription = null,
                        tint = Color(0xFF9AC1FF),
                        modifier = Modifier.size(22.dp)
                    )
                    Spacer(modifier = Modifier.width(14.dp))
                    Text(
                        text = "Device location",
                        color = Color(0xFFE3E5EA),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                
                // The same row layout as the device-location row, with a longer text that wraps
                // under a top-aligned icon.
                Row(verticalAlignment = Alignment.Top) {
                    Icon(
                        imageVector = Icons.Filled.GpsFixed,
                        contentDescription = null,
                        tint = Color(0xFF9AC1FF),
                        modifier = Modifier.size(22.dp)
                    )
                    Spacer(modifier = Modifier.width(14.dp))
                    Text(
                        text = "Location Accuracy, which provides more accurate location for apps and services. To do this, Android processes information about device sensors and wireless signals (such as Wi-Fi, mobile networks, and GPS) to estimate exact street pickup locations.",
                        color = Color(0xFFC4C7CE),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                
                Text(
                    text = "You can change this at any time in location settings.",
                    color = Color(0xFF9AA0A6),
                    style = MaterialTheme.typography.bodySmall
                )
                
                // Both buttons have weight 1f, so they split the width equally, with a 10 dp gap
                // between them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The outlined button calls the same onDismiss as a dismiss request.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .testTag("location_accuracy_no_thanks"),
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color(0xFFA8C7FA)
                        ),
                        border = BorderStroke(1.dp, Color(0xFF444B57))
                    ) {
                        // The label is kept in a separate composable.
                        noThanksLabel()
                    }
                    
                    // A filled button that calls onTurnOnClick. It does not dismiss the dialog
                    // itself.
                    Button(
                        onClick = onTurnOnClick,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .testTag("location_accuracy_turn_on"),
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFA8C7FA),
                            contentColor = Color(0xFF062E6F)
                        )
                    ) {
                        // A bold label, kept in a separate composable.
                        turnOnLabel()
                    }
                }
            }
        }
    }
}

// Shimmer over the whole map area while there is no fix; the map box already clips it.
private fun Modifier.claymorphicShimmer(): Modifier = shimmerWaveEffect(shape = RectangleShape)

/**
 * The body of the capsule shown while there is no fix: an amber dot and a status text.
 */
@Composable
private fun pinDotContent() {
    Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(buddyAmberDeep))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Acquiring GPS lock…", color = buddyCharcoal, style = MaterialTheme.typography.labelMedium)
    }
}

// Destroys the map WebView when the map leaves composition.
private fun destroyWebView(webView: WebView?) {
    // A null reference does nothing because of the safe call. Anything thrown by destroy is
    // swallowed, so cleanup never propagates an error.
    try {
        webView?.destroy()
    } catch (_: Throwable) {
    }
}

/**
 * The plus icon centred in the 44 dp zoom-in surface.
 */
@Composable
private fun zoomInContent() {
    Box(contentAlignment = Alignment.Center) { Icon(Icons.Filled.Add, contentDescription = "Zoom in", tint = buddyCharcoal) }
}

/**
 * The minus icon centred in the 44 dp zoom-out surface.
 */
@Composable
private fun zoomOutContent() {
    Box(contentAlignment = Alignment.Center) { Icon(Icons.Filled.Remove, contentDescription = "Zoom out", tint = buddyCharcoal) }
}

/**
 * The text of the outlined dismiss button.
 */
@Composable
private fun noThanksLabel() {
    Text("No thanks")
}

/**
 * The text of the filled confirm button, in bold.
 */
@Composable
private fun turnOnLabel() {
    Text("Turn on", fontWeight = FontWeight.Bold)
}

/**
 * Builds the self-contained Leaflet page. lat, lng, zoom and isDark are interpolated into the
 * script, and the starting buddies become an inline JSON array. The Leaflet CSS and script load
 * from one CDN, and an onerror handler switches to a second. Three tile URLs are tried in order:
 * the first tileerror moves to the next, and fallbackStage makes each switch happen only once.
 * updateNearbyBuddies redraws the buddy markers. It skips any buddy whose latitude or longitude is
 * 0 or missing, and uses ETA 3 when the ETA is 0 or missing. It draws a dashed line from the
 * nearest buddy, measured by squared degree distance, through a midpoint shifted by +0.0003
 * latitude and −0.0003 longitude. For example, a buddy at (10.000, 20.000) and a pickup at
 * (10.010, 20.010) give the midpoint (10.0053, 20.0047).
 */
private fun buildLeafletMapHtml(lat: Double, lng: Double, zoom: Int, isDark: Boolean = false, buddies: List<BuddyProfile> = emptyList()): String {
    // A Kotlin raw string. Only $name and ${…} are interpolated, so Leaflet's {x}, {y} and {z}
    // tile placeholders pass through unchanged. trimIndent removes the shared leading indentation.
    // The whole script runs in try/catch, so any failure leaves updateHeyBuddyMap undefined, which
    // the Kotlin side checks for. updateHeyBuddyMap toggles the dark filter class on the current
    // tile container, then animates to the new view. It replaces the route, but only when there
    // are at least two points, and replaces the buddy and drop markers. It then refreshes nearby
    // buddies, using the new centre as the pickup point.
    return """
<!DOCTYPE html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
<link rel="stylesheet" href="https://cdnjs.cloudflare.com/ajax/libs/leaflet/1.9.4/leaflet.css" onerror="this.onerror=null;this.href='https://cdn.jsdelivr.net/npm/leaflet@1.9.4/dist/leaflet.css';" />
<style>
  html, body, #map {
    margin: 0;
    padding: 0;
    width: 100%;
    height: 100%;
    background: transparent;
  }
  .leaflet-control-attribution, .leaflet-control-zoom {
    display: none !important;
  }
  .dark-map-tiles {
    filter: invert(100%) hue-rotate(180deg) brightness(85%) contrast(90%);
  }
  @keyframes buddyRadarWave {
    0% { transform: scale(1.0); opacity: 0.75; }
    100% { transform: scale(2.6); opacity: 0.0; }
  }
  .buddy-pulse-ring {
    position: absolute;
    inset: 0;
    border-radius: 50%;
    background: rgba(245, 158, 11, 0.25);
    border: 2px solid rgba(245, 158, 11, 0.85);
    transform-origin: center;
    pointer-events: none;
  }
  .buddy-label-pill {
    background: #1E293B;
    color: #FFFFFF;
    font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif;
    font-size: 10px;
    font-weight: 700;
    padding: 2px 7px;
    border-radius: 12px;
    white-space: nowrap;
    box-shadow: 0 2px 6px rgba(0,0,0,0.40);
    border: 1px solid rgba(255,255,255,0.30);
    display: inline-block;
  }
</style>
</head>
<body>
<div id="map"></div>
<script src="https://cdnjs.cloudflare.com/ajax/libs/leaflet/1.9.4/leaflet.js" onerror="this.onerror=null;var s=document.createElement('script');s.src='https://cdn.jsdelivr.net/npm/leaflet@1.9.4/dist/leaflet.js';document.head.appendChild(s);"></script>
<script>
  try {
    var map = L.map('map', {
      zoomControl: false,
      attributionControl: false
    }).setView([$lat, $lng], $zoom);

    var currentDarkState = $isDark;
    var fallbackStage = 0;

    // Primary street layer: Google Maps street tiles (ZERO API KEY REQUIRED)
    // Fallback 1: Carto Voyager retina tiles (retina tiles with building footprints, alleys & street names)
    // Fallback 2: OpenStreetMap standard tiles
    var primaryTileUrl = 'https://mt1.google.com/vt/lyrs=m&x={x}&y={y}&z={z}';
    var cartoTileUrl = 'https://basemaps.cartocdn.com/rastertiles/voyager/{z}/{x}/{y}@2x.png';
    var osmTileUrl = 'https://tile.openstreetmap.org/{z}/{x}/{y}.png';

    var tileLayer = L.tileLayer(primaryTileUrl, {
      maxZoom: 19,
      className: currentDarkState ? 'dark-map-tiles' : ''
    }).addTo(map);

    tileLayer.on('tileerror', function() {
      if (fallbackStage === 0) {
        fallbackStage = 1;
        map.removeLayer(tileLayer);
        tileLayer = L.tileLayer(cartoTileUrl, {
          maxZoom: 19,
          className: currentDarkState ? 'dark-map-tiles' : ''
        }).addTo(map);
        tileLayer.on('tileerror', function() {
          if (fallbackStage === 1) {
            fallbackStage = 2;
            map.removeLayer(tileLayer);
            tileLayer = L.tileLayer(osmTileUrl, {
              maxZoom: 19,
              className: currentDarkState ? 'dark-map-tiles' : ''
            }).addTo(map);
          }
        });
      }
    });

    tileLayer.on('load', function() {
      if (window.HeyBuddyMapBridge && window.HeyBuddyMapBridge.onTilesLoaded) {
        window.HeyBuddyMapBridge.onTilesLoaded();
      }
    });

    var routePoly = null;
    var buddyMarker = null;
    var dropMarker = null;
    var nearbyBuddyMarkers = [];
    var dispatchRoutePoly = null;

    map.on('moveend', function() {
      var c = map.getCenter();
      if (window.HeyBuddyMapBridge && window.HeyBuddyMapBridge.onMapMoved) {
        window.HeyBuddyMapBridge.onMapMoved(c.lat, c.lng);
      }
    });

    window.updateNearbyBuddies = function(buddies, pickupLat, pickupLng) {
      if (!map) return;
      for (var i = 0; i < nearbyBuddyMarkers.length; i++) {
        map.removeLayer(nearbyBuddyMarkers[i]);
      }
      nearbyBuddyMarkers = [];
      if (dispatchRoutePoly) {
        map.removeLayer(dispatchRoutePoly);
        dispatchRoutePoly = null;
      }
      if (!buddies || buddies.length === 0) return;

      var nearestBuddy = null;
      var minDist = 99999999;

      for (var j = 0; j < buddies.length; j++) {
        var b = buddies[j];
        if (!b.latitude || !b.longitude) continue;

        var firstName = b.name ? b.name.split(' ')[0] : 'Buddy';
        var eta = b.etaMinutes || 3;
        var radarHtml = '<div style="position:relative;width:40px;height:40px;margin-left:-20px;margin-top:-20px;pointer-events:none;display:flex;flex-direction:column;align-items:center;">' +
          '<div class="buddy-pulse-ring" style="animation:buddyRadarWave 2s infinite linear;"></div>' +
          '<div class="buddy-pulse-ring" style="animation:buddyRadarWave 2s infinite linear 0.66s;"></div>' +
          '<div style="position:absolute;top:10px;left:10px;width:20px;height:20px;border-radius:50%;background:#F59E0B;border:3px solid #FFFFFF;box-shadow:0 2px 6px rgba(0,0,0,0.35);display:flex;align-items:center;justify-content:center;">' +
          '<div style="width:7px;height:7px;border-radius:50%;background:#18181B;"></div>' +
          '</div>' +
          '<div style="margin-top:30px;" class="buddy-label-pill">' + firstName + ' • ' + eta + 'm</div>' +
          '</div>';

        var bIcon = L.divIcon({
          className: 'buddy-radar-icon',
          html: radarHtml,
          iconSize: [40, 40],
          iconAnchor: [20, 20]
        });

        var m = L.marker([b.latitude, b.longitude], { icon: bIcon, interactive: false }).addTo(map);
        nearbyBuddyMarkers.push(m);

        if (pickupLat && pickupLng) {
          var dLat = b.latitude - pickupLat;
          var dLng = b.longitude - pickupLng;
          var d = dLat * dLat + dLng * dLng;
          if (d < minDist) {
            minDist = d;
            nearestBuddy = b;
          }
        }
      }

      // Draw dynamic blue road route polyline from the nearest buddy to the customer's pickup point
      if (nearestBuddy && pickupLat && pickupLng) {
        var midLat = (nearestBuddy.latitude + pickupLat) / 2.0 + 0.0003;
        var midLng = (nearestBuddy.longitude + pickupLng) / 2.0 - 0.0003;
        var pts = [
          [nearestBuddy.latitude, nearestBuddy.longitude],
          [midLat, midLng],
          [pickupLat, pickupLng]
        ];
        dispatchRoutePoly = L.polyline(pts, {
          color: '#2563EB',
          weight: 5,
          opacity: 0.90,
          dashArray: '7, 7',
          lineCap: 'round'
        }).addTo(map);
      }
    };

    window.updateHeyBuddyMap = function(newLat, newLng, newZoom, routePts, buddyPt, dropPt, darkFlag, buddiesList) {
      if (typeof darkFlag === 'boolean' && darkFlag !== currentDarkState) {
        currentDarkState = darkFlag;
        var container = tileLayer.getContainer();
        if (container) {
          if (darkFlag) {
            container.classList.add('dark-map-tiles');
          } else {
            container.classList.remove('dark-map-tiles');
          }
        }
      }
      map.setView([newLat, newLng], newZoom, { animate: true });
      if (routePoly) {
        map.removeLayer(routePoly);
        routePoly = null;
      }
      if (routePts && routePts.length >= 2) {
        routePoly = L.polyline(routePts, {
          color: '#2563EB',
          weight: 6,
          opacity: 0.92
        }).addTo(map);
      }
      if (buddyMarker) {
        map.removeLayer(buddyMarker);
        buddyMarker = null;
      }
      if (buddyPt) {
        var radarHtml = '<div style="position:relative;width:40px;height:40px;margin-left:-20px;margin-top:-20px;pointer-events:none;">' +
          '<div class="buddy-pulse-ring" style="animation:buddyRadarWave 2s infinite linear;"></div>' +
          '<div class="buddy-pulse-ring" style="animation:buddyRadarWave 2s infinite linear 0.66s;"></div>' +
          '<div class="buddy-pulse-ring" style="animation:buddyRadarWave 2s infinite linear 1.33s;"></div>' +
          '<div style="position:absolute;top:10px;left:10px;width:20px;height:20px;border-radius:50%;background:#F59E0B;border:3px solid #FFFFFF;box-shadow:0 2px 6px rgba(0,0,0,0.35);display:flex;align-items:center;justify-content:center;">' +
          '<div style="width:7px;height:7px;border-radius:50%;background:#18181B;"></div>' +
          '</div>' +
          '</div>';
        var buddyIcon = L.divIcon({
          className: 'buddy-radar-icon',
          html: radarHtml,
          iconSize: [40, 40],
          iconAnchor: [20, 20]
        });
        buddyMarker = L.marker(buddyPt, { icon: buddyIcon, interactive: false }).addTo(map);
      }
      if (dropMarker) {
        map.removeLayer(dropMarker);
        dropMarker = null;
      }
      if (dropPt) {
        dropMarker = L.circleMarker(dropPt, {
          radius: 8,
          fillColor: '#DC2626',
          color: '#FFFFFF',
          weight: 3,
          fillOpacity: 1.0
        }).addTo(map);
      }
      if (buddiesList) {
        window.updateNearbyBuddies(buddiesList, newLat, newLng);
      }
    };

    var initBuddies = ${if (buddies.isNotEmpty()) {
            "[" + buddies.joinToString(",") { b ->
                "{\"name\":\"${b.name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\\", "\\\\").replace("\"", "\\\"")}\",\"latitude\":${b.latitude},\"longitude\":${b.longitude},\"etaMinutes\":${b.etaMinutes}}"
            } + "]"
        } else "[]"};
    if (initBuddies && initBuddies.length > 0) {
      window.updateNearbyBuddies(initBuddies, $lat, $lng);
    }
  } catch (e) {}
</script>
</body>
</html>
""".trimIndent()
}

package com.example

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.auth.ShadowCredentialManager
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowGeocoder
import standin.StandInServers
import standin.UpdateStandInServer

/**
 * The start command's host (see README): Robolectric stands in for the phone. It starts the stand-ins of
 * stubs/, puts the device at -Dlat/-Dlng on the screen -Dqualifiers picks, with no platform geocoder and
 * with the Google account -Dgoogle.account ("Name <email>", none when not given) behind Credential Manager
 * (ShadowCredentialManager), launches MainActivity and plays -Dsteps, a '|'-separated list of
 * "tap:<text>" (tap the node showing the text, scrolled into view), "desc:<text>" (tap the node with that
 * content description), "type:<text>" (type into the first text field), "field:<label>=<text>" (set the
 * text field with that label to the text), "wait:<seconds>" (that much device and real time passes) and
 * "allow-installs" (the user allows installs of unknown apps in Settings and comes back: the activity pauses
 * and resumes). After each step it prints the activities the app started and the screen's texts and, in
 * Robolectric's NATIVE graphics mode, saves target/screen-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowCredentialManager::class])
class AppHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        System.getProperty("qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        ShadowGeocoder.setIsPresent(false) // place search answers from the stand-ins instead
        ShadowCredentialManager.account = System.getProperty("google.account")?.takeIf { it.isNotBlank() }
        ShadowCredentialManager.authorized = false
        StandInServers.startAll()
        val updates = UpdateStandInServer.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = System.getProperty("lat", "12.9716").toDouble()
            longitude = System.getProperty("lng", "77.6070").toDouble()
            accuracy = 8f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        try {
            show(scenario, 0, "start")
            System.getProperty("steps", "").split('|').filter { it.isNotBlank() }.forEachIndexed { i, step ->
                val (verb, arg) = step.split(':', limit = 2).let { it[0].trim() to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> compose.onAllNodes(hasText(arg), useUnmergedTree = true).onFirst().scrolledTo().performClick()
                    "desc" -> compose.onAllNodes(hasContentDescription(arg), useUnmergedTree = true).onFirst().scrolledTo().performClick()
                    "type" -> compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(arg)
                    "field" -> arg.split('=', limit = 2).let { (label, text) ->
                        compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().scrolledTo().performTextReplacement(text)
                    }
                    "wait" -> repeat((arg.toDouble() * 10).toInt()) {
                        compose.mainClock.advanceTimeBy(100) // the clock of Compose's effects and animations
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                        Thread.sleep(100)
                    }
                    "allow-installs" -> {
                        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                        scenario.moveToState(Lifecycle.State.STARTED)
                        scenario.moveToState(Lifecycle.State.RESUMED)
                    }
                    else -> error("unknown step '$step' (use tap:, desc:, type:, field:<label>=, wait: or allow-installs)")
                }
                show(scenario, i + 1, step)
            }
        } finally {
            scenario.close()
            updates.stop()
            StandInServers.stopAll()
        }
    }

    private fun hasText(text: String) = androidx.compose.ui.test.hasText(text, substring = false)

    /** Scrolls the node into view first when a parent of it scrolls. */
    private fun SemanticsNodeInteraction.scrolledTo() = apply {
        if (generateSequence(fetchSemanticsNode().parent) { it.parent }.any { SemanticsActions.ScrollBy in it.config }) performScrollTo()
    }

    private fun show(scenario: ActivityScenario<MainActivity>, n: Int, step: String) {
        // A second passes on the device between steps (the looper's clock stands still otherwise).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
        println("==== screen $n after '$step' ====")
        val app = ApplicationProvider.getApplicationContext<Application>()
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("  -> started ${it.action} ${it.data ?: ""}") }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root -> printTexts(root) }
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen-$n.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}

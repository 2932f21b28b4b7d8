/*
 * These tests call HeyBuddyRepository the way the view model does and check the results by reading
 * the stored data back through the repository's own observe flows. Before each test, the setup
 * signs in anonymously and builds a new repository on the application context. The book helper
 * creates a booking with fixed values, and booking reads it back from the first emission of the
 * user's bookings. Tests that need isolation or an offline network use a named Firestore instance
 * of their own. A class-level setup points the cloud bridge at a local base URL before any test
 * runs.
 */
package com.example.data

import android.content.Context
import com.example.data.remote.HeyBuddyCloudBridge
import com.example.data.repository.HeyBuddyRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.BackendStandInServer

/** The repository's jobs, each as the view model calls it, on the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
class HeyBuddyRepositoryTest {
    /**
     * A new instance for each test, built in signIn after the anonymous user exists.
     */
    private lateinit var repo: HeyBuddyRepository
    /**
     * The anonymous user's id, which is used to observe that user's own documents.
     */
    private lateinit var uid: String

    @Before
    fun signIn() = runBlocking {
        // Signing in has to finish first, because the repository's writes and the observe calls
        // below all refer to this user.
        uid = FirebaseAuth.getInstance().signInAnonymously().await().user!!.uid
        repo = HeyBuddyRepository(RuntimeEnvironment.getApplication() as Context)
    }

    /**
     * Every argument but hours, rate and the repository is fixed. With the defaults of 2 hours at
     * 149, the tests expect a total of 318. getOrThrow makes a failed create fail the test at
     * once.
     */
    private suspend fun book(hours: Long = 2, rate: Long = 149, repository: HeyBuddyRepository = repo): String =
        repository.createBooking(
            serviceId = "listening", serviceName = "Listening", buddyId = "b1", buddyName = "Asha",
            buddyRating = 4.8, hourlyRate = rate, scheduledDate = "Today", scheduledTime = "Now",
            durationHours = hours, "Cafe Coffee Day", isPublicVenue = true, notes = "", otp = "1234",
            pickupLat = 12.9, pickupLng = 77.6, comfortPreference = "Any"
        ).getOrThrow()

    /**
     * Only the first emission is read. single throws unless exactly one booking has the id.
     */
    private suspend fun booking(id: String) = repo.observeBookings(uid).first().single { it.id == id }

    @Test
    fun ensureProfileCreatesItOnceAndKeepsIt() = runBlocking {
        // The display name is blank, and the test expects the default name "HeyBuddy Member" in
        // its place.
        val created = repo.ensureUserProfile(initialDisplayName = "  ", initialEmail = "a@b.in", initialCity = "Pune").getOrThrow()
        assertEquals("HeyBuddy Member", created.displayName)
        repo.updateProfilePreferences(walletBalance = 300)
        // A second call with different arguments must return the stored profile, with the wallet
        // balance of 300 set in between, and not a new profile.
        assertEquals(300L, repo.ensureUserProfile("Other", "", "Delhi").getOrThrow().walletBalance)
        val stored = repo.observeUserProfile(uid).first()!!
        assertEquals(uid, stored.id)
        // The city and email from the first call are still stored after the second call.
        assertEquals("Pune" to "a@b.in", stored.city to stored.email)
    }

    @Test
    fun updatePreferencesAndWallet() = runBlocking {
        repo.ensureUserProfile("Ravi", "", "Live Location")
        // Each update names only some fields. The check below expects earlier values to survive
        // later partial updates.
        repo.updateProfilePreferences(city = "Mumbai").getOrThrow()
        repo.updateProfilePreferences(emergencyName = "Mom", emergencyPhone = "9876543210").getOrThrow()
        repo.updateProfilePreferences(walletBalance = 500).getOrThrow()
        val p = repo.observeUserProfile(uid).first()!!
        assertEquals(listOf("Mumbai", "Mom", "9876543210"), listOf(p.city, p.emergencyContactName, p.emergencyContactPhone))
        assertEquals(500L, p.walletBalance)
    }

    @Test
    fun createdBookingShowsInBookingsAndDispatchObserver() = runBlocking {
        val id = book()
        val b = booking(id)
        assertEquals(listOf("CONFIRMED", "1234", "Asha"), listOf(b.status, b.verificationOtp, b.displayBuddyName))
        // Worked out as 2 × 149 = 298, plus the fee of 20 that the fare test also shows, giving
        // 318.
        assertEquals(318L, b.totalAmount)
        assertEquals(id, repo.observeDispatchBooking(id).first()?.id)
    }

    @Test
    fun statusChangeReachesTheLiveDispatchObserver() = runBlocking {
        val id = book()
        // first { } skips emissions until the status is ONGOING, so the check holds whether this
        // observer starts before or after the update lands.
        val live = async { repo.observeDispatchBooking(id).first { it?.status == "ONGOING" } }
        repo.updateBookingStatus(id, "ONGOING", 90_000).getOrThrow()
        // The elapsed time asked for is 90,000 s, and the test expects it capped at 86,400 s,
        // which is one day.
        assertEquals(86_400L, withTimeout(5_000) { live.await() }!!.elapsedSeconds)
        repo.updateBookingStatus(id, "CANCELLED").getOrThrow()
        // A later status change that passes no elapsed time keeps the stored 86,400.
        assertEquals(86_400L to "CANCELLED", booking(id).let { it.elapsedSeconds to it.status })
        // Updating an id that does not exist must come back as a failed Result, not throw.
        assertTrue(repo.updateBookingStatus("missing", "PAID").isFailure)
    }

    @Test
    fun payMarksTheBookingPaid() = runBlocking {
        val id = book()
        repo.completePayment(id, "UPI", "pay_hb_1").getOrThrow()
        val b = booking(id)
        // The payment method and the payment id are stored on the booking, the id as
        // paymentIdempotencyKey.
        assertEquals(listOf("PAID", "UPI", "pay_hb_1"), listOf(b.status, b.paymentMethod, b.paymentIdempotencyKey))
        assertEquals("PAID", repo.observeDispatchBooking(id).first()?.status)
    }

    @Test
    fun reviewIsStoredOnTheBooking() = runBlocking {
        val id = book()
        // The inputs are out of range on purpose: 9 stars, 8 tags and a comment with padding.
        repo.submitReview(bookingId = id, buddyId = "b1", stars = 9, tags = List(8) { "t$it" }, comment = " Kind ").getOrThrow()
        val b = booking(id)
        assertEquals(listOf("REVIEWED", "Kind"), listOf(b.status, b.reviewComment))
        assertEquals(5L to 6, b.ratingStars to b.reviewTags.size)
    }

    @Test
    fun chatMessagesOfOneBookingInOrderWithTheirSender() = runBlocking {
        // The first send uses named arguments and the rest pass them in order: booking, sender,
        // isMine, text.
        repo.sendMessage(bookingId = "bk1", senderName = "Me", isMine = true, text = "Hi").getOrThrow()
        repo.sendMessage("bk2", "Me", true, "Other booking").getOrThrow()
        // The 5 ms pause puts the two bk1 messages at different clock times. The expected order is
        // the order they were sent.
        Thread.sleep(5)
        repo.sendMessage("bk1", "Asha", false, "On my way").getOrThrow()
        val msgs = repo.observeMessages(uid, "bk1").first()
        // The bk2 message must not appear in bk1's stream.
        assertEquals(listOf("Hi", "On my way"), msgs.map { it.text })
        // A message sent with isMine true comes back with isFromCustomer true.
        assertEquals(listOf(true, false), msgs.map { it.isFromCustomer })
    }

    @Test
    fun incidentIsReported() = runBlocking {
        // A blank description is accepted.
        repo.reportSafetyIncident("bk1", "Asha", "HARASSMENT", "", severity = "CRITICAL").getOrThrow()
        repo.reportSafetyIncident("bk1", "Asha", "OTHER", "late", severity = "URGENT").getOrThrow()
        val incidents = repo.observeIncidents(uid).first()
        // The test expects CRITICAL to be kept and URGENT to be stored as HIGH.
        assertEquals(setOf("CRITICAL", "HIGH"), incidents.map { it.severity }.toSet())
        assertTrue(incidents.all { it.status == "OPEN" && it.id.isNotBlank() })
    }

    @Test
    fun onlineBuddiesDirectoryListsOnlinePartners() = runBlocking {
        // A database of its own: the app's directory is shared by every test of the process
        val db = FirebaseFirestore.getInstance("directory-test")
        // This collection lives in the private instance, so entries written by other tests cannot
        // change the list asserted below.
        val dir = db.collection("buddy_directory")
        dir.document("p1").set(mapOf("isOnline" to true, "displayName" to "Asha", "hourlyRateInr" to 50, "kycStatus" to "VERIFIED", "latitude" to 12.9)).await()
        dir.document("p2").set(mapOf("isOnline" to false, "name" to "Off")).await()
        // An online entry with the id user_alpha is still expected to be left out, next to the
        // offline p2.
        dir.document("user_alpha").set(mapOf("isOnline" to true)).await()
        val buddies = HeyBuddyRepository(db).observeOnlineBuddiesDirectory().first()
        assertEquals(listOf("p1"), buddies.map { it.id })
        val asha = buddies.single()
        // A stored hourlyRateInr of 50 is expected to come back as a rate of 99. A kycStatus of
        // VERIFIED is expected to read as verified.
        assertEquals(listOf("Asha", 99L, true, 12.9), listOf(asha.name, asha.hourlyRate, asha.verified, asha.latitude))
    }

    @Test
    fun resetWipesTheAccountAndKeepsTheOnboardingFlag() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // One flag to keep and one unrelated key. commit writes them synchronously, so the reset
        // sees both.
        context.getSharedPreferences("heybuddy_customer_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("has_seen_customer_onboarding", true).putString("x", "y").commit()
        repo.ensureUserProfile("Ravi", "", "Pune")
        repo.updateProfilePreferences(walletBalance = 900)
        val id = book()
        repo.sendMessage(id, "Me", true, "Hi")
        // Called after a profile, a wallet balance, a booking and a message exist, so each check
        // below tests one kind of data being wiped.
        repo.resetUserAccountDataToZero(context, resetOnboarding = false).getOrThrow()
        assertTrue(repo.observeBookings(uid).first().isEmpty())
        assertTrue(repo.observeMessages(uid, id).first().isEmpty())
        assertNull(repo.observeDispatchBooking(id).first())
        // The profile remains, with its wallet at zero and its city set to "Live Location".
        assertEquals(0L to "Live Location", repo.observeUserProfile(uid).first()!!.let { it.walletBalance to it.city })
        val prefs = context.getSharedPreferences("heybuddy_customer_prefs", Context.MODE_PRIVATE)
        // resetOnboarding is false, so the onboarding flag survives while every other key in the
        // preferences file is removed.
        assertTrue(prefs.getBoolean("has_seen_customer_onboarding", false))
        assertFalse(prefs.contains("x"))
    }

    // ---- the rules the jobs rest on

    @Test
    fun fareAndPayoutClampTheDurationToOneToTwelveHours() = runBlocking {
        // Asked for 20 h at 200. The expected values fit 12 h × 200 = 2400, a fee of 20 for a
        // total of 2420, and a payout of 1920, which is 80% of the base fare.
        val long = booking(book(hours = 20, rate = 200))
        assertEquals(listOf(12L, 2400L, 20L, 2420L, 1920L),
            listOf(long.durationHours, long.baseFare, long.platformFee, long.totalAmount, long.buddyPayoutAmount))
        val short = booking(book(hours = 0, rate = 149))
        // Asked for 0 h at 149, treated as 1 h: 149 + 20 = 169, and a payout of 119, which is 149
        // × 0.8 = 119.2 rounded down.
        assertEquals(listOf(1L, 169L, 119L), listOf(short.durationHours, short.totalAmount, short.buddyPayoutInr))
    }

    @Test
    fun walletIsClampedToZeroAndOneMillion() = runBlocking {
        repo.ensureUserProfile("Ravi", "", "Pune")
        // The result is not checked. The next line reads the stored value back through the
        // observer.
        repo.updateProfilePreferences(walletBalance = -50)
        assertEquals(0L, repo.observeUserProfile(uid).first()!!.walletBalance)
        repo.updateProfilePreferences(walletBalance = 2_000_000)
        assertEquals(1_000_000L, repo.observeUserProfile(uid).first()!!.walletBalance)
    }

    @Test
    fun permissionDeniedReadsGiveEmptyValuesAndSignedOutDispatchGivesNull() = runBlocking {
        // Reading another user's documents must give null or empty emissions rather than a failing
        // flow.
        val other = "someone-else"
        assertNull(repo.observeUserProfile(other).first())
        assertTrue(repo.observeBookings(other).first().isEmpty())
        assertTrue(repo.observeMessages(other, "bk1").first().isEmpty())
        val id = book()
        // After signing out, the dispatch observer must give null even for a booking that exists.
        FirebaseAuth.getInstance().signOut()
        assertNull(repo.observeDispatchBooking(id).first())
    }

    @Test
    fun offlineWritesStayQueuedAndReportSuccess() = runBlocking {
        // A separate instance, because disabling its network must not affect the other tests.
        val db = FirebaseFirestore.getInstance("offline-test")
        val offline = HeyBuddyRepository(db)
        // The profile is written while still online.
        offline.ensureUserProfile("Ravi", "", "Pune").getOrThrow()
        db.disableNetwork().await()
        // The booking is created after the network goes down. It must still report success and
        // show up in the local cache on the next line.
        val id = book(repository = offline)
        assertEquals("CONFIRMED", offline.observeBookings(uid).first().single { it.id == id }.status)
        // The profile stored before going offline is returned, not a new profile built from the
        // new arguments.
        assertEquals("Pune", offline.ensureUserProfile("Other", "", "Delhi").getOrThrow().city)
    }

    @Test
    fun theBackendRefusingABookingOrAStatusIsAFailure() = runBlocking {
        val backend = BackendStandInServer().start()
        val before = System.getProperty("HEYBUDDY_API_BASE_URL")
        System.setProperty("HEYBUDDY_API_BASE_URL", backend.apiBaseUrl)
        try {
            // The backend answers 422 to a booking or status without its id
            assertTrue(HeyBuddyCloudBridge.syncBookingToCloud("", uid, "Ravi", "Listening", "Cafe", 12.9, 77.6, 318, 2, "1234").isFailure)
            assertTrue(HeyBuddyCloudBridge.syncBookingStatusToCloud("", "PAID").isFailure)
            // The same status call with a non-blank id succeeds, which shows the failures above
            // come from the missing id.
            assertTrue(HeyBuddyCloudBridge.syncBookingStatusToCloud("b1", "PAID").isSuccess)
        } finally {
            backend.stop()
            System.setProperty("HEYBUDDY_API_BASE_URL", before)
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheBackendAtThisMachine() {
            // The cloud bridge is best effort; with no backend listening its calls fail at once.
            if (System.getProperty("HEYBUDDY_API_BASE_URL").isNullOrBlank()) {
                // Used only when no URL was given from outside, such as on the command line.
                System.setProperty("HEYBUDDY_API_BASE_URL", "http://127.0.0.1:9/api/v1")
            }
        }
    }
}

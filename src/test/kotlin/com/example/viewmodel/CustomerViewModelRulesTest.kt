/*
 * Checks the customer view model's buddy rules against two sources set up before each test: a JSON
 * partners list served over HTTP on a free local port, and a buddy directory written to a
 * Firestore database of its own. The customer's GPS fix is placed first, so every distance, ETA
 * and sort below is measured from it, and setup waits until the HTTP list has been merged. The
 * tests then read onlineBuddies, getFilteredBuddies and the booking draft directly, limiting each
 * check to the ids seeded here.
 */
package com.example.viewmodel

import android.os.Looper
import com.example.data.model.HeyBuddyCatalog
import com.example.data.repository.HeyBuddyRepository
import com.example.location.CustomerGpsFix
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the jobs: the online buddies merge, the sort filters and the fare totals. */
@RunWith(RobolectricTestRunner::class)
class CustomerViewModelRulesTest {
    private lateinit var vm: CustomerViewModel
    private lateinit var db: FirebaseFirestore
    // The cloud partners list, served on this machine
    private val partners = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun setUp() {
        // cloud_far lies 0.1° north of the fix; dir_both's cloud entry has coordinates 0, 0 with a
        // 349 rate and 4.9 rating, and seed_partner_a is expected to be dropped.
        val body = """[{"id":"cloud_far","name":"Meera","rating":4.2,"latitude":13.0716,"longitude":77.5946,"completed_trips":40,"hourly_rate":199},
            {"id":"dir_both","name":"Kabir","rating":4.9,"latitude":0,"longitude":0,"hourly_rate":349},
            {"id":"seed_partner_a","name":"Seed","latitude":12.98,"longitude":77.59}]""".toByteArray()
        // Every request to /partners gets the same body; its length is sent up front, so the
        // response goes out with a fixed length.
        partners.createContext("/partners") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
        partners.start()
        // Port 0 at creation let the system choose a free port, read back here to build the URL.
        System.setProperty("HEYBUDDY_ONLINE_PARTNERS_URL", "http://127.0.0.1:${partners.address.port}/partners")
        // The API base points at port 9, where nothing is expected to answer.
        System.setProperty("HEYBUDDY_API_BASE_URL", "http://127.0.0.1:9")
        val user = FirebaseAuth.getInstance().signInAnonymously().result.user!!
        // A database of its own, so these partners do not reach the other tests' directory
        db = FirebaseFirestore.getInstance("viewmodel-rules")
        // Each value list is latitude, longitude, rating and hourly rate, the rate stored as a
        // whole number; dir_near is 0.009° north of the fix, about 1.0 km, and dir_both 0.018°,
        // about 2.0 km.
        listOf("dir_near" to listOf(12.9806, 77.5946, 4.5, 149.0), "dir_both" to listOf(12.9896, 77.5946, 4.0, 299.0)).forEach { (id, v) ->
            db.collection("buddy_directory").document(id)
                .set(mapOf("isOnline" to true, "name" to id, "latitude" to v[0], "longitude" to v[1], "rating" to v[2], "hourlyRate" to v[3].toLong()))
        }
        vm = CustomerViewModel(HeyBuddyRepository(db), user.uid)
        // Set before the wait, so the merged buddies get their distances from 12.9716, 77.5946.
        vm.updateHardwareGpsFix(CustomerGpsFix(12.9716, 77.5946, addressLine = "MG Road", isLiveHardwareFix = true))
        // cloud_far comes only from the HTTP list, so its presence shows that list has been
        // merged.
        waitFor { vm.onlineBuddies.value.any { it.id == "cloud_far" } }
    }

    @After
    fun tearDown() = partners.stop(0)

    /**
     * Up to 400 rounds of 50 ms, about 20 seconds, running main-looper tasks before each check.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not reached")
    }

    @Test
    fun onlineBuddiesMergeCloudAndDirectoryWithDistanceAndEta() {
        // The filter drops only unknown dir_ ids, so seed_partner_a would still show in the keys
        // had it been merged.
        val buddies = vm.onlineBuddies.value.filter { !it.id.startsWith("dir_") || it.id in setOf("dir_near", "dir_both") }
            .associateBy { it.id }
        // Seed partners are dropped; a buddy in both lists keeps its cloud entry with the directory's distance
        assertEquals(setOf("cloud_far", "dir_both", "dir_near"), buddies.keys)
        // dir_both keeps the cloud rate and rating over the directory's 299 and 4.0, but its
        // distance comes from the directory's position, as 0, 0 would put it thousands of km away.
        assertEquals(349L, buddies.getValue("dir_both").hourlyRate)
        assertEquals(2.0, buddies.getValue("dir_both").distanceKm, 0.0)
        assertEquals(4.9, buddies.getValue("dir_both").rating, 0.0)
        // 1.0 km rounds to 4 minutes at 3.8 min/km; 11.1 km to 42; the ETA is clamped to 2..45
        assertEquals(1.0, buddies.getValue("dir_near").distanceKm, 0.0)
        assertEquals(4, buddies.getValue("dir_near").etaMinutes)
        assertEquals(11.1, buddies.getValue("cloud_far").distanceKm, 0.0)
        // 11.1 × 3.8 = 42.18, which rounds to 42 and stays under the 45 cap.
        assertEquals(42, buddies.getValue("cloud_far").etaMinutes)
    }

    @Test
    fun sortFiltersOrderTheBuddiesOfTheService() {
        // An empty query clears any search text, so only the sort decides the order.
        vm.updateSearchQuery("")
        // Only the three seeded ids are compared, so other buddies in the list cannot change the
        // expected order.
        fun ids() = vm.getFilteredBuddies().map { it.id }.filter { it in setOf("cloud_far", "dir_both", "dir_near") }
        vm.setBuddyFilter(BuddySortFilter.NEARBY)
        // Nearest first: 1.0, 2.0 and 11.1 km.
        assertEquals(listOf("dir_near", "dir_both", "cloud_far"), ids())
        vm.setBuddyFilter(BuddySortFilter.RATINGS)
        // Highest rating first: 4.9, 4.5 and 4.2.
        assertEquals(listOf("dir_both", "dir_near", "cloud_far"), ids())
        vm.setBuddyFilter(BuddySortFilter.PRICE)
        // Cheapest first: 149, 199 and 349 per hour.
        assertEquals(listOf("dir_near", "cloud_far", "dir_both"), ids())
        vm.updateSearchQuery("meera")
        // The lowercase query still matches the name Meera, and the sort filter stays applied.
        assertEquals(listOf("cloud_far"), ids())
    }

    @Test
    fun fareTotalsFollowRateAndDuration() {
        // A copy of the catalog's dispatch buddy with a 300 hourly rate, so the fare below has
        // known inputs.
        val buddy = HeyBuddyCatalog.ON_DEMAND_DISPATCH_BUDDY.copy(hourlyRate = 300L)
        vm.updateDraftDuration(12)
        // 12 hours is expected to be cut to the 8-hour maximum.
        assertEquals(8L, vm.bookingDraft.value.durationHours)
        // The instant sheet books one to three hours
        vm.openInstantBooking(preferBuddy = buddy)
        val draft = vm.bookingDraft.value
        assertEquals(3L, draft.durationHours)
        // 300 × 3 h = 900 base; the expected total is 920 and the buddy's expected share 720.
        assertEquals(920L, draft.totalFare)
        assertEquals(720L, draft.buddyNetShare)
        // The booking stored carries the same total the draft showed
        vm.viewModelScope.launch { vm.activeDispatchBooking.collect {} }
        vm.submitInstantBookingSheet()
        // Submitting writes the booking off the main thread, so both the id and the collected
        // dispatch booking must be present before the amount is compared.
        waitFor { vm.activeBookingId.value != null && vm.activeDispatchBooking.value != null }
        assertEquals(920L, vm.activeDispatchBooking.value!!.totalAmount)
    }
}

package com.talvenia.app.data

import backend.Backend
import com.talvenia.app.activity.ActivityRecorder
import com.talvenia.app.liveBackend
import com.talvenia.app.signIn
import com.talvenia.app.ui.map.EMPTY_FC
import com.talvenia.app.ui.map.buildBaseMapStyleJson
import com.talvenia.app.ui.map.buildCrewsGeoJson
import com.talvenia.app.ui.map.buildHexClaimsGeoJson
import com.talvenia.app.ui.map.buildHexOutlineGeoJson
import com.talvenia.app.ui.map.buildMockHexGeoJson
import com.talvenia.app.ui.screens.MapViewModel
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.MemorySessionManager
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.Postgrest
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** JOBS 13 to 18, 20 and 21: the app's repositories as the app joins them, against the stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
class DataJobsTest {

    /**
     * Parses a GeoJSON FeatureCollection string and returns its features array; a missing
     * "features" key throws and fails the test.
     */
    private fun features(geoJson: String) = Json.parseToJsonElement(geoJson).jsonObject["features"]!!.jsonArray

    @Test
    fun crewsLoadSearchJoinAndReachTheMap() = runBlocking {
        // Gabi is signed in so that the join below is made as that user.
        signIn("gabi@hexhold.test")
        val crews = SupabaseRoot.crewRepository
        // With a live root, the shared crew repository is the live one rather than the offline
        // one.
        assertTrue(crews is LiveCrewRepository)
        // "il" appears in both "Hilltop" and "Sailors", so both crews match, in this order.
        assertEquals(listOf("Sibiu Hilltop", "Strand Sailors"), crews.searchCrews("il").map { it.name })
        // The member count is read before joining so that the join can be shown to add exactly one
        // member.
        val before = crews.loadGeoCrews().single { it.id == "crew-sailors" }.memberCount
        assertEquals(CrewRepository.JoinResult.Ok, crews.joinCrew("crew-sailors"))
        assertEquals(before + 1, crews.loadGeoCrews().single { it.id == "crew-sailors" }.memberCount)

        // MapViewModel's coroutines need a Main dispatcher. The unconfined test dispatcher runs
        // them eagerly on this thread, and resetMain in finally keeps it from leaking into other
        // tests.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        try {
            val vm = MapViewModel()
            // first skips any earlier non-Success states and takes the first Success, failing
            // after 10 seconds.
            val state = withTimeout(10_000) { vm.crews.first { it is CrewsUiState.Success } } as CrewsUiState.Success
            assertTrue(state.live)
            assertEquals(4, state.crews.size)
            // Every claim the view model exposes must carry a colour in "#…" form.
            assertTrue(withTimeout(10_000) { vm.claims.first { it.isNotEmpty() } }.all { it.crewColorHex.startsWith("#") })
        } finally {
            Dispatchers.resetMain()
        }
    }

    @Test
    fun hexClaimsBecomeMapGeoJson() = runBlocking {
        // Only the client is set up here, with no session, so the claims and crews below are read
        // without signing in.
        liveBackend()
        val claims = LiveHexClaimsRepository(SupabaseRoot.client!!).load()
        // Each claim must become exactly one feature, and the features come back in claim order,
        // which the zip below relies on.
        assertTrue(claims.size >= 5)
        val fc = features(buildHexClaimsGeoJson(claims))
        assertEquals(claims.size, fc.size)
        val ring = fc[0].jsonObject["geometry"]!!.jsonObject["coordinates"]!!.jsonArray[0].jsonArray
        // A hexagon ring has seven points: six corners plus the first corner repeated at the end
        // to close it, as GeoJSON rings require.
        assertEquals(7, ring.size)
        assertEquals(ring.first(), ring.last())
        // Fresher claims are more opaque: 0.55 with 72 h left, down to 0.18 at expiry.
        val opacity = claims.zip(fc).associate { (c, f) ->
            c.expiresAt to f.jsonObject["properties"]!!.jsonObject["opacity"]!!.jsonPrimitive.double
        }
        // Sorts the opacities by expiry time. Claims that share an expiry string collapse into one
        // map entry, and that entry keeps the last claim's value.
        val byExpiry = opacity.entries.sortedBy { Instant.parse(it.key) }.map { it.value }
        // Sorting leaves the list unchanged only if it is already non-decreasing, so later expiry
        // never gives lower opacity.
        assertEquals(byExpiry.sorted(), byExpiry)
        assertTrue(byExpiry.all { it in 0.18..0.55 })

        // A real H3 index gives a one-feature outline; -1 is not a valid cell and gives the empty
        // collection.
        assertEquals(1, features(buildHexOutlineGeoJson(claims[0].h3IndexDecimal.toLong())).size)
        assertEquals(EMPTY_FC, buildHexOutlineGeoJson(-1))
        val crews = LiveCrewRepository(SupabaseRoot.client!!).loadGeoCrews()
        // Crews without a polygon are skipped, so the feature count equals the number of crews
        // that have one.
        assertEquals(crews.count { it.polygonGeoJson != null }, features(buildCrewsGeoJson(crews)).size)
        assertEquals(MockData.mockHexes.size, features(buildMockHexGeoJson()).size)
        // The base map style carries exactly two layers.
        assertEquals(2, Json.parseToJsonElement(buildBaseMapStyleJson()).jsonObject["layers"]!!.jsonArray.size)
    }

    @Test
    fun conquerAMapHexPreviewThenClaim() = runBlocking {
        // Ana is signed in, and her crew pays for the conquest.
        signIn("ana@hexhold.test")
        val repo = ConquerRepository()
        // The H3 cell index, written as a decimal string.
        val cell = "617536654933491711"
        // On the first preview the cell has never been conquered, so it costs the base 100 XP.
        val first = (repo.previewForCell(cell) as ConquerRepository.PreviewResult.Ready).preview
        assertEquals(100, first.xpCost)
        assertFalse(first.isReconquest)
        assertEquals("crew-hilltop", first.crewId)
        assertEquals("#7DFCA0", first.crewColorHex)
        val ok = repo.conquer(cell) as ConquerRepository.ConquerResult.Ok
        // Ok holds the cost and the crew XP left after paying it: the preview's available XP minus
        // 100.
        assertEquals(ConquerRepository.ConquerResult.Ok(100, first.crewAvailableXp - 100, 1), ok)
        val again = (repo.previewForCell(cell) as ConquerRepository.PreviewResult.Ready).preview
        // After one conquest the same cell costs 100 + 50 = 150, matching hexConquestCost(1).
        assertEquals(150, again.xpCost)
        assertTrue(again.isReconquest)
        // The new preview reads the balance that conquer has just reported.
        assertEquals(ok.newAvailableXp, again.crewAvailableXp)
    }

    @Test
    fun crewChatRecentSendAndLiveInserts() = runBlocking {
        // Bogdan is the reader whose live feed must receive the message.
        signIn("bogdan@hexhold.test")
        val chat = LiveCrewMessagesRepository(SupabaseRoot.client!!)
        val recent = chat.recent("crew-hilltop")
        assertTrue(recent.size >= 2)
        // Recent messages come back oldest first, and each one has its sender's display name
        // filled in.
        assertEquals(recent.sortedBy { Instant.parse(it.createdAt) }, recent)
        assertTrue(recent.all { it.displayName != null })

        // Starts listening for the next insert before anything is sent, and gives up after 15
        // seconds.
        val arrived = async { withTimeout(15_000) { chat.insertedFlow("crew-hilltop").first() } }
        // Gives the subscription time to start, so the insert below is not sent before anyone is
        // listening.
        delay(1_500)
        // A second client with its own in-memory session lets Ana send while SupabaseRoot stays
        // signed in as Bogdan.
        val other = createSupabaseClient(Backend.url.toString(), "stand-in-anon-key") {
            install(Auth) { sessionManager = MemorySessionManager() }
            install(Postgrest)
        }
        AuthRepository(other.auth).run {
            requestOtp("ana@hexhold.test")
            verifyOtp("ana@hexhold.test", Backend.codeFor("ana@hexhold.test")!!)
        }
        // The body is sent with padding; the checks below expect it stored trimmed.
        assertEquals(CrewMessagesRepository.SendResult.Ok, LiveCrewMessagesRepository(other).send("crew-hilltop", "  On my way  "))
        val message = arrived.await()
        assertEquals("On my way", message.body)
        // The live insert arrives with the sender's display name already resolved.
        assertEquals("Ana", message.displayName)
        assertEquals("On my way", chat.recent("crew-hilltop").last().body)
    }

    @Test
    fun stepBoostIsActiveForSixHoursAfterEnoughSteps() = runBlocking {
        // Ana's seeded 4,200 steps today are above the boost threshold.
        signIn("ana@hexhold.test")
        val state = BoostRepository().load() as BoostRepository.State.Active
        assertEquals(4200, state.stepsToday)
        assertTrue(state.expiresAt.isAfter(Instant.now()))
    }

    @Test
    fun stepSleepAndWorkoutSyncsCreditTheCrew() = runBlocking {
        signIn("dana@hexhold.test")
        // A plain lambda cannot call the suspending load, so it opens its own runBlocking.
        val earned = { runBlocking { CrewXpRepository().load()!!.xp!!.earnedXp } }
        val before = earned()
        // The test expects 25 XP for 2,550 steps, 9 for 95 sleep minutes and 15 for 31 workout
        // minutes. The crew's earned XP must then rise by exactly their sum, 49.
        val steps = StepXpRepository().syncSteps(2_550)
        assertEquals(StepXpRepository.SyncResult(true, 2_550, 25, 25, false), steps)
        val sleep = SleepXpRepository().syncSleep(95)
        assertEquals(SleepXpRepository.SyncResult(true, 95, 9, 9, false), sleep)
        val workout = WorkoutXpRepository().syncWorkout(31)
        assertEquals(WorkoutXpRepository.SyncResult(true, 31, 15, 15, false), workout)
        assertEquals(before + 25 + 9 + 15, earned())
        // 2,550 steps are below 3,000, so the boost is off, yet the state still reports the synced
        // total.
        val boost = BoostRepository().load() as BoostRepository.State.Off
        assertEquals(2_550, boost.stepsToday)
    }

    @Test
    fun activitySessionsAreSavedAndReadBack() = runBlocking {
        signIn("bogdan@hexhold.test")
        // A fixed start time, so the stored duration can be checked exactly against the 330
        // seconds added when saving.
        val started = Instant.parse("2026-12-01T10:00:00Z")
        val session = ActivityRecorder.Session(
            ActivityRecorder.Mode.RUN, started,
            listOf(ActivityRecorder.Sample(45.7944, 24.1213), ActivityRecorder.Sample(45.7954, 24.1213), ActivityRecorder.Sample(45.7954, 24.1233)),
        )
        val saved = ActivitySessionRepository().save(session, started.plusSeconds(330)) as ActivitySessionRepository.SaveResult.Ok
        // Reads back the recent sessions and picks out the row that the save returned.
        val row = ActivitySessionRepository().loadRecent().single { it.id == saved.id }
        // The mode enum is stored as a lowercase string.
        assertEquals("run", row.mode)
        assertEquals(330, row.durationS)
        // 0.001° of latitude is about 111 m; 0.002° of longitude at 45.8° is about 155 m.
        assertTrue(row.distanceM in 262..271)
        // The stored polyline keeps all three samples as coordinates.
        assertEquals(3, row.polylineGeojson["coordinates"]!!.jsonArray.size)
    }

    @Test
    fun myHexExpiriesSoonestFirstWithoutExpiredOnes() = runBlocking {
        signIn("ana@hexhold.test")
        val expiries = MyHexExpiriesRepository().load()
        // Ana's hexes come back soonest-expiring first, with her already-expired hex left out.
        assertEquals(listOf(1001, 1000), expiries.map { it.worldHexId })
        assertTrue(expiries.all { Instant.parse(it.expiresAtIso).isAfter(Instant.now()) })
    }
}

/*
 * Runs HealthConnectRepository against the shadowed Health Connect client. Each test grants read
 * permissions, inserts records and checks one read: availability, today's steps, the vitals
 * snapshot, sleep over the last 24 hours, or validated workout minutes. Before each test, the
 * default time zone is moved so that local time is close to noon, which makes today(minutes) for
 * small minutes a time already past. After each test, the zone, the SDK status and every record of
 * the five types are reset, because the shadow's client and status are shared across tests.
 */
package com.talvenia.app.data

import android.app.Application
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.test.core.app.ApplicationProvider
import healthconnect.ShadowHealthConnectClient
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Config

/** JOB 19: HealthConnectRepository's reads, over records put into the Health Connect stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowHealthConnectClient::class])
class HealthConnectRepositoryTest {
    /**
     * Built with the application context and reads through the shadowed client.
     */
    private val repo = HealthConnectRepository(ApplicationProvider.getApplicationContext<Application>())
    private val client = ShadowHealthConnectClient.client
    /**
     * Records carry UTC offsets; "today" in the repository is judged by the default zone set in
     * noonHere.
     */
    private val zone = ZoneOffset.UTC
    /**
     * Captured once when the test is constructed; sleep times and the cleanup cut-off are measured
     * from it.
     */
    private val now = Instant.now()

    /** "Today" is local: the test runs in a zone where it is now about noon, so early times are past. */
    private val defaultZone = TimeZone.getDefault()

    @Before
    fun noonHere() {
        // The offset makes local time about 12:00: at 03:00 UTC it is +09:00, and at 20:00 UTC it
        // is -08:00.
        val hours = (12 - ZonedDateTime.now(ZoneOffset.UTC).hour).let { if (it < -12) it + 24 else it }
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hours)))
    }

    /** A moment today: local midnight plus [minutes]. */
    private fun today(minutes: Long): Instant =
        ZonedDateTime.now(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().plusSeconds(minutes * 60)

    /**
     * Turns each record type into its read permission and hands that set to the shadow.
     */
    private fun grant(vararg types: KClass<out Record>) =
        ShadowHealthConnectClient.permissions.replaceGrantedPermissions(types.map { HealthPermission.getReadPermission(it) }.toSet())

    private fun put(vararg records: Record) = runBlocking { client.insertRecords(records.toList()) }

    /**
     * Each steps record covers the minute that ends at the given time.
     */
    private fun steps(count: Long, at: Instant) = StepsRecord(at.minusSeconds(60), zone, at, zone, count = count, metadata = Metadata.manualEntry())
    private fun workout(start: Instant, minutes: Long) =
        ExerciseSessionRecord(start, zone, start.plusSeconds(minutes * 60), zone, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, null, null, emptyList(), emptyList(), androidx.health.connect.client.records.ExerciseRouteResult.NoData(), null)
    /**
     * The record spans from its earliest to its latest sample plus one second, so a record with
     * one sample still ends after it starts.
     */
    private fun heart(vararg samples: Pair<Instant, Int>) = HeartRateRecord(
        samples.minOf { it.first }, zone, samples.maxOf { it.first }.plusSeconds(1), zone,
        samples = samples.map { HeartRateRecord.Sample(it.first, it.second.toLong()) }, metadata = Metadata.manualEntry(),
    )
    private fun sleep(start: Instant, seconds: Long) = SleepSessionRecord(start, zone, start.plusSeconds(seconds), zone, metadata = Metadata.manualEntry())

    @After
    fun clear() = runBlocking {
        TimeZone.setDefault(defaultZone)
        ShadowHealthConnectClient.sdkStatus = HealthConnectClient.SDK_AVAILABLE
        // Deletes every record of each type before an hour past now, which covers everything the
        // tests insert.
        listOf(StepsRecord::class, DistanceRecord::class, ExerciseSessionRecord::class, HeartRateRecord::class, SleepSessionRecord::class)
            .forEach { client.deleteRecords(it, androidx.health.connect.client.time.TimeRangeFilter.before(now.plusSeconds(3600))) }
    }

    @Test
    fun availabilityFollowsTheSdkStatus() {
        // The shadow's default status maps to INSTALLED; clear() restores it after each test.
        assertEquals(HealthConnectRepository.Availability.INSTALLED, repo.availability())
        ShadowHealthConnectClient.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
        assertEquals(HealthConnectRepository.Availability.PROVIDER_UPDATE_REQUIRED, repo.availability())
        ShadowHealthConnectClient.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        assertEquals(HealthConnectRepository.Availability.NOT_INSTALLED, repo.availability())
        // With the SDK unavailable there is no client, and reads return null instead of failing.
        assertNull(repo.client())
        assertNull(runBlocking { repo.stepsToday() })
    }

    @Test
    fun stepsTodayAddsTodaysRecords() = runBlocking {
        grant(StepsRecord::class)
        // 1,200 + 800 fall today. The 5,000 steps end three hours before local midnight, so they
        // belong to yesterday and are left out.
        put(steps(1_200, today(30)), steps(800, today(60)), steps(5_000, today(0).minusSeconds(3 * 3600)))
        assertEquals(2_000, repo.stepsToday())
    }

    @Test
    fun vitalsSnapshotReadsEachField() = runBlocking {
        grant(DistanceRecord::class, ExerciseSessionRecord::class, HeartRateRecord::class, SleepSessionRecord::class)
        put(
            DistanceRecord(today(1), zone, today(20), zone, distance = Length.meters(1_500.0), metadata = Metadata.manualEntry()),
            DistanceRecord(today(21), zone, today(30), zone, distance = Length.meters(500.0), metadata = Metadata.manualEntry()),
            workout(today(2), 10), workout(today(15), 5),
            heart(today(3) to 120, today(9) to 95), heart(today(5) to 140),
            sleep(now.minus(Duration.ofHours(10)), 7 * 3600),
        )
        val vitals = repo.vitalsSnapshot()
        // Distances add up: 1,500 m + 500 m = 2,000 m.
        assertEquals(2_000.0, vitals.distanceMeters!!, 0.001)
        assertEquals(2, vitals.exerciseSessions)
        // The latest sample by time wins, whatever record holds it.
        assertEquals(95, vitals.lastHeartRateBpm)
        // The 7-hour session that began 10 hours ago counts as last night's sleep.
        assertEquals(Duration.ofHours(7), vitals.sleepLastNight)
    }

    @Test
    fun aMissingPermissionNullsOnlyItsOwnRead() = runBlocking {
        grant(ExerciseSessionRecord::class)
        put(workout(today(2), 10), steps(100, today(5)))
        val vitals = repo.vitalsSnapshot()
        // Only the exercise read is permitted, so distance, heart rate and sleep come back null
        // while the session count is 1.
        assertEquals(HealthConnectRepository.VitalsSnapshot(null, 1, null, null), vitals)
        // Steps were inserted but not granted, so the read returns null rather than 0.
        assertNull(repo.stepsToday())
        assertNull(repo.sleepMinutesLast24h())
        // Workouts need the heart-rate permission too.
        assertNull(repo.validatedWorkoutMinutesToday())
    }

    @Test
    fun sleepIsARolling24HoursOfWholeMinutesPerSession() = runBlocking {
        grant(SleepSessionRecord::class)
        // The two 90-second sessions fall within 24 hours; the 30-hour-old one does not.
        put(sleep(now.minus(Duration.ofHours(20)), 90), sleep(now.minus(Duration.ofHours(5)), 90), sleep(now.minus(Duration.ofHours(30)), 3600))
        // Whole minutes are taken per session: 90 s gives 1 minute each, so the total is 2.
        // Summing the 180 seconds first would give 3.
        assertEquals(2, repo.sleepMinutesLast24h())
    }

    @Test
    fun aWorkoutCountsWholeOnlyWithAHeartRateInZone() = runBlocking {
        grant(ExerciseSessionRecord::class, HeartRateRecord::class)
        // With both permissions granted and no records, the result is 0, not null.
        assertEquals(0, repo.validatedWorkoutMinutesToday())
        val start = today(2)
        put(
            workout(start, 30), // a sample at 110 bpm on its first instant: counts whole
            workout(today(40), 20), // only 109 bpm inside: does not count
            workout(today(70), 15), // 150 bpm one second after its end: does not count
            heart(start to 110, today(50) to 109, today(85).plusSeconds(1) to 150),
        )
        // Only the first workout has an in-zone sample inside its span, so only its 30 minutes
        // count.
        assertEquals(30, repo.validatedWorkoutMinutesToday())
    }
}

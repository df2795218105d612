/*
 * Reads step, distance, exercise, heart-rate and sleep data from Health Connect and reduces each
 * to a single number or duration. Every query first calls client(), which yields a client only
 * when the SDK status is available. It then checks the granted read permissions and builds its
 * time window from the current local time. A missing client or permission produces null (or an
 * all-null snapshot) instead of a query. Nothing is cached between calls, so each call recomputes
 * "now" and asks for the granted permissions again.
 */
package com.talvenia.app.data

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime

class HealthConnectRepository(private val appContext: Context) {

	/**
	 * Collapses Health Connect's SDK status codes into three cases that callers can branch on.
	 */
	enum class Availability {
		INSTALLED,
		PROVIDER_UPDATE_REQUIRED,
		NOT_INSTALLED,
	}

	/**
	 * Read permissions for the five record types this class queries; each query method checks only
	 * the subset it needs.
	 */
	val readPermissions: Set<String> = setOf(
		HealthPermission.getReadPermission(StepsRecord::class),
		HealthPermission.getReadPermission(DistanceRecord::class),
		HealthPermission.getReadPermission(ExerciseSessionRecord::class),
		HealthPermission.getReadPermission(HeartRateRecord::class),
		HealthPermission.getReadPermission(SleepSessionRecord::class),
	)

	/**
	 * Any status other than the two matched codes, such as plain unavailability, is reported as
	 * NOT_INSTALLED.
	 */
	fun availability(): Availability =
		when (HealthConnectClient.getSdkStatus(appContext)) {
			HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> Availability.PROVIDER_UPDATE_REQUIRED
			HealthConnectClient.SDK_AVAILABLE -> Availability.INSTALLED
			else -> Availability.NOT_INSTALLED
		}

	/**
	 * Null here is the single signal every query method uses to give up early.
	 */
	fun client(): HealthConnectClient? {
		return when (availability()) {
			Availability.INSTALLED -> HealthConnectClient.getOrCreate(appContext)
			else -> null
		}
	}

	suspend fun stepsToday(): Int? {
		val healthConnectClient = client() ?: return null

		val permission = HealthPermission.getReadPermission(StepsRecord::class)
		val granted = healthConnectClient.permissionController.getGrantedPermissions()
		if (!granted.contains(permission)) return null

		// The window runs from local midnight to now, so at 14:30 it covers 14.5 hours of the
		// current calendar day.
		val zone = ZoneId.systemDefault()
		val start = ZonedDateTime.now(zone)
			.toLocalDate()
			.atStartOfDay(zone)
		val end = ZonedDateTime.now(zone)

		val response = healthConnectClient.aggregate(
			AggregateRequest(
				metrics = setOf(StepsRecord.COUNT_TOTAL),
				timeRangeFilter = TimeRangeFilter.between(start.toInstant(), end.toInstant()),
			)
		)
		// An aggregate with no step data yields 0 rather than null; null from this method means
		// only no client or no permission.
		val total = response[StepsRecord.COUNT_TOTAL] ?: 0L
		// The Long total is narrowed to Int, and any negative result is clamped to 0.
		return total.toInt().coerceAtLeast(0)
	}

	/**
	 * Each field is null independently, either when its permission is missing or when its read
	 * threw.
	 */
	data class VitalsSnapshot(
		val distanceMeters: Double?,
		val exerciseSessions: Int?,
		val lastHeartRateBpm: Int?,
		val sleepLastNight: Duration?,
	)

	suspend fun vitalsSnapshot(): VitalsSnapshot {
		val connectedClient = client() ?: return VitalsSnapshot(
			distanceMeters = null,
			exerciseSessions = null,
			lastHeartRateBpm = null,
			sleepLastNight = null,
		)
		/**
		 * The granted set is fetched once and reused for all four permission checks below.
		 */
		val granted = connectedClient.permissionController.getGrantedPermissions()
		val zone = ZoneId.systemDefault()
		val start = ZonedDateTime.now(zone).toLocalDate().atStartOfDay(zone)
		val end = ZonedDateTime.now(zone)
		val todayRange = TimeRangeFilter.between(start.toInstant(), end.toInstant())
		val distance = if (!granted.contains(HealthPermission.getReadPermission(DistanceRecord::class))) {
			null
		} else {
			// Wrapping each metric separately means one failing read nulls only that field, not
			// the whole snapshot.
			runCatching {
				val response = connectedClient.aggregate(
					AggregateRequest(
						metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
						timeRangeFilter = todayRange,
					)
				)
				// Null when no distance was recorded in the window.
				response[DistanceRecord.DISTANCE_TOTAL]?.inMeters
			}.getOrNull()
		}

		val exerciseSessions = if (!granted.contains(HealthPermission.getReadPermission(ExerciseSessionRecord::class))) {
			null
		} else {
			runCatching {
				// The field holds the number of session records the read returns for today, not
				// their total duration.
				connectedClient.readRecords(
					ReadRecordsRequest(
						ExerciseSessionRecord::class,
						timeRangeFilter = todayRange,
					)
				).records.size
			}.getOrNull()
		}

		val lastHeartRate = if (!granted.contains(HealthPermission.getReadPermission(HeartRateRecord::class))) {
			null
		} else {
			runCatching {
				val records = connectedClient.readRecords(
					ReadRecordsRequest(
						HeartRateRecord::class,
						timeRangeFilter = todayRange,
					)
				).records
				// Samples from all records are merged, and the one with the latest timestamp wins;
				// with no samples the result is null.
				records
					.flatMap { it.samples }
					.maxByOrNull { it.time }
					?.beatsPerMinute
					?.toInt()
			}.getOrNull()
		}

		val sleep = if (!granted.contains(HealthPermission.getReadPermission(SleepSessionRecord::class))) {
			null
		} else {
			runCatching {
				// Sleep uses a rolling 24-hour window ending now, so a session that started before
				// midnight is still included.
				val last24 = TimeRangeFilter.between(end.minusHours(24).toInstant(), end.toInstant())
				val sessions = connectedClient.readRecords(
					ReadRecordsRequest(
						SleepSessionRecord::class,
						timeRangeFilter = last24,
					)
				).records
				// Session lengths are added exactly, so 6h and 1h30m give 7h30m; no sessions gives
				// null rather than zero.
				sessions
					.map { Duration.between(it.startTime, it.endTime) }
					.reduceOrNull { acc, d -> acc.plus(d) }
			}.getOrNull()
		}

		return VitalsSnapshot(
			distanceMeters = distance,
			exerciseSessions = exerciseSessions,
			lastHeartRateBpm = lastHeartRate,
			sleepLastNight = sleep,
		)
	}

	/**
	 * Uses the same rolling 24-hour window as the snapshot's sleep field, but returns 0 when there
	 * are no sessions.
	 */
	suspend fun sleepMinutesLast24h(): Int? {
		val healthConnectClient = client() ?: return null

		val permission = HealthPermission.getReadPermission(SleepSessionRecord::class)
		val granted = healthConnectClient.permissionController.getGrantedPermissions()
		if (!granted.contains(permission)) return null

		val end = ZonedDateTime.now(ZoneId.systemDefault())
		val start = end.minusHours(24)
		val timeRange = TimeRangeFilter.between(start.toInstant(), end.toInstant())

		return runCatching {
			val sessions = healthConnectClient.readRecords(
				ReadRecordsRequest(
					recordType = SleepSessionRecord::class,
					timeRangeFilter = timeRange,
				)
			).records

			// Each session is truncated to whole minutes before summing, so two sessions of 90.5
			// minutes each total 180, not 181.
			val totalMinutes = sessions.sumOf { session ->
				Duration.between(session.startTime, session.endTime).toMinutes().toInt()
			}
			totalMinutes.coerceAtLeast(0)
		}.getOrNull()
	}

	companion object {
		/**
		 * Default heart-rate threshold for validatedWorkoutMinutesToday.
		 */
		const val HR_ZONE_MIN_BPM = 110
	}

	/**
	 * Sums the durations of today's exercise sessions that contain at least one heart-rate sample at or above [minBpm].
	 */
	suspend fun validatedWorkoutMinutesToday(minBpm: Int = HR_ZONE_MIN_BPM): Int? {
		val healthConnectClient = client() ?: return null

		val granted = healthConnectClient.permissionController.getGrantedPermissions()
		val exercisePermission = HealthPermission.getReadPermission(ExerciseSessionRecord::class)
		val hrPermission = HealthPermission.getReadPermission(HeartRateRecord::class)
		// Both permissions are required, because a session counts only when heart-rate data
		// confirms it.
		if (!granted.contains(exercisePermission) || !granted.contains(hrPermission)) return null

		val zone = ZoneId.systemDefault()
		val start = ZonedDateTime.now(zone).toLocalDate().atStartOfDay(zone)
		val end = ZonedDateTime.now(zone)
		val range = TimeRangeFilter.between(start.toInstant(), end.toInstant())

		return runCatching {
			val sessions = healthConnectClient.readRecords(
				ReadRecordsRequest(
					recordType = ExerciseSessionRecord::class,
					timeRangeFilter = range,
				)
			).records
			// With no sessions the answer is 0, and the heart-rate read is skipped.
			if (sessions.isEmpty()) return@runCatching 0

			// Only samples at or above minBpm are kept; with the default of 110, a 109 bpm sample
			// is dropped.
			val samples = healthConnectClient.readRecords(
				ReadRecordsRequest(
					recordType = HeartRateRecord::class,
					timeRangeFilter = range,
				)
			).records.flatMap { it.samples }.filter { it.beatsPerMinute >= minBpm }

			var minutes = 0
			sessions.forEach { session ->
				val hasMatchingHeartRate = samples.any { sample ->
					!sample.time.isBefore(session.startTime) && !sample.time.isAfter(session.endTime)
				}
				if (hasMatchingHeartRate) {
					// A validated 30m45s session adds 30; each session is truncated to whole
					// minutes separately.
					minutes += Duration.between(session.startTime, session.endTime).toMinutes().toInt()
				}
			}
			minutes.coerceAtLeast(0)
		}.getOrNull()
	}
}

/*
 * Health Connect stand-in: Health Connect is a service of the device, which this machine lacks.
 * This Robolectric shadow answers on HealthConnectClient's companion for the run: getSdkStatus
 * gives [sdkStatus], and getOrCreate gives [client], connect-testing's FakeHealthConnectClient,
 * which holds the records and granted permissions put into it. The fake answers readRecords and
 * getGrantedPermissions itself; aggregate, which it leaves to its caller, is summed here from its
 * records, for the two totals the app asks for.
 */
package healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.Stub
import androidx.health.connect.client.units.Length
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {

    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = sdkStatus

    @Implementation
    fun getSdkStatus(context: Context): Int = sdkStatus

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client

    @Implementation
    fun getOrCreate(context: Context): HealthConnectClient = client

    companion object {
        var sdkStatus: Int = HealthConnectClient.SDK_AVAILABLE
        val permissions = FakePermissionController(grantAll = false)
        val client = FakeHealthConnectClient(permissionController = permissions).apply {
            overrides.aggregate = Stub<AggregateRequest, AggregationResult> { request -> sum(this, request) }
        }

        private fun sum(client: FakeHealthConnectClient, request: AggregateRequest): AggregationResult = runBlocking {
            val totals = buildMap<androidx.health.connect.client.aggregate.AggregateMetric<Any>, Any> {
                if (StepsRecord.COUNT_TOTAL in request.metrics) {
                    val steps = client.readRecords(ReadRecordsRequest(StepsRecord::class, request.timeRangeFilter)).records
                    if (steps.isNotEmpty()) put(metric(StepsRecord.COUNT_TOTAL), steps.sumOf { it.count })
                }
                if (DistanceRecord.DISTANCE_TOTAL in request.metrics) {
                    val legs = client.readRecords(ReadRecordsRequest(DistanceRecord::class, request.timeRangeFilter)).records
                    if (legs.isNotEmpty()) put(metric(DistanceRecord.DISTANCE_TOTAL), Length.meters(legs.sumOf { it.distance.inMeters }))
                }
            }
            AggregationResult(metrics = totals)
        }

        @Suppress("UNCHECKED_CAST")
        private fun metric(m: androidx.health.connect.client.aggregate.AggregateMetric<*>) =
            m as androidx.health.connect.client.aggregate.AggregateMetric<Any>
    }
}

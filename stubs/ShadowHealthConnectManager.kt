// Stand-in for the device's Health Connect service, which is not here: a Robolectric shadow of
// the platform HealthConnectManager that keeps the step records a run inserts and answers
// readRecords from them by the request's time range (start time inclusive, end exclusive), a
// page at a time.
// install() makes the connect-client find a manager; Robolectric does not reset custom shadows,
// so install() also empties the store, and each test calls it first.
package stubs

import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.os.OutcomeReceiver
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@Implements(HealthConnectManager::class)
class ShadowHealthConnectManager {
  companion object {
    private val steps = mutableListOf<StepsRecord>()

    @JvmStatic
    fun install() {
      synchronized(steps) { steps.clear() }
      ShadowServiceManager.addBinderService(
        "healthconnect",
        IHealthConnectService::class.java,
        ReflectionHelpers.createNullProxy(IHealthConnectService::class.java)
      )
    }
  }

  /** Stores step records as the service does: with a new id and the app as their data origin. */
  @Implementation
  fun insertRecords(
    records: List<Record>,
    executor: Executor,
    callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>
  ) {
    val origin = DataOrigin.Builder().setPackageName(RuntimeEnvironment.getApplication().packageName).build()
    val stored = records.map {
      // Only StepsRecord is accepted here, and any other record type throws ClassCastException,
      // whereas the real service stores every record type.
      val record = it as StepsRecord
      StepsRecord.Builder(
        Metadata.Builder().setId(UUID.randomUUID().toString()).setDataOrigin(origin).build(),
        record.startTime,
        record.endTime,
        record.count
      ).setStartZoneOffset(record.startZoneOffset).setEndZoneOffset(record.endZoneOffset).build()
    }
    synchronized(steps) { steps.addAll(stored) }
    executor.execute { callback.onResult(InsertRecordsResponse(stored)) }
  }

  @Implementation
  fun <T : Record> readRecords(
    request: ReadRecordsRequest<T>,
    executor: Executor,
    callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>
  ) {
    // Requests by id and local-time range filters fail this cast, while the real manager serves
    // both.
    val range = (request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter as TimeInstantRangeFilter
    val found = synchronized(steps) {
      // The request's data-origin filter is ignored, and no permission is checked.
      steps.filter {
        request.recordType.isInstance(it) &&
          (range.startTime == null || it.startTime >= range.startTime) &&
          (range.endTime == null || it.startTime < range.endTime)
      }
    }
    // A page holds pageSize records by start time; its token is the offset of the next page.
    val from = maxOf(request.pageToken, 0L).toInt()
    // Results are always ascending by start time, whatever the request's ascending flag says.
    val page = found.sortedBy { it.startTime }.drop(from).take(request.pageSize)
    val next = if (from + page.size < found.size) (from + page.size).toLong() else -1L
    @Suppress("UNCHECKED_CAST")
    executor.execute { callback.onResult(ReadRecordsResponse(page as List<T>, next)) }
  }
}

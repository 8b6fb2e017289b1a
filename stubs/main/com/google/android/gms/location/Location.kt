// Stand-in for the location settings API that Start.checkAndEnableGPS calls. The real client asks
// the phone's Google Play services program, which is absent under Robolectric; this one asks the
// phone's LocationManager directly and answers with a real Task.
package com.google.android.gms.location

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(ms: Long): Builder {
            minUpdateIntervalMillis = ms
            return this
        }

        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest): Builder {
            requests.add(request)
            return this
        }

        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class LocationSettingsResponse

class SettingsClient internal constructor(private val activity: Activity) {
    /** Succeeds when the GPS or the network provider is on; else fails with a resolution that opens the location settings. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val source = TaskCompletionSource<LocationSettingsResponse>()
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            source.setResult(LocationSettingsResponse())
        } else {
            val settings = PendingIntent.getActivity(
                activity, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE
            )
            val status = Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings)
            source.setException(ResolvableApiException(status))
        }
        return source.task
    }
}

object LocationServices {
    fun getSettingsClient(activity: Activity) = SettingsClient(activity)
}

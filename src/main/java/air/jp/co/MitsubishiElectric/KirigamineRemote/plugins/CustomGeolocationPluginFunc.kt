/*
 * Gives the device position as JSON through callbacks. getCurrentPosition checks the location
 * permissions without prompting, then takes the cached last fix. If none is cached, it asks for
 * high-accuracy updates, uses the first one and stops. A Handler timeout ends the request after
 * LOCATION_TIMEOUT_MILLIS. Results go to onResult, formatted by returnLocationJSON, and failures
 * go to onError with one of the companion codes. isLocationServiceEnable separately reports
 * whether location is switched on.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.util.Date

import org.json.JSONException
import org.json.JSONObject

class CustomGeolocationPluginFunc(val activity: Activity) {
    /**
     * The same client serves the last-location query and the update request, and it also removes
     * the updates.
     */
    var fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)

    companion object {
        // Codes passed to onError.
        const val LOCATION_PERMISSION_DENIED = 1;
        const val LOCATION_UNAVAILABLE = 2
        const val LOCATION_TIMEOUT = 3
        /** How long a request for a new fix waits before it gives up. */
        const val LOCATION_TIMEOUT_MILLIS = 60 * 1000L
    }

    /**
     * The lint warning is suppressed because permission is checked at runtime.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentPosition(onResult: (JSONObject) -> Unit, onError: (Int) -> Unit) {
        val locationPermission: ArrayList<String> = arrayListOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // The user is not prompted here. Without permission the caller gets
        // LOCATION_PERMISSION_DENIED and must ask for it.
        if (!CustomOSSettingPluginFunc.checkPermissionWithoutRequestPermission(activity, locationPermission)){
            onError(LOCATION_PERMISSION_DENIED)
            return
        }

        Log.d("LOCATION", "Start get location")
        var startTime = Date();
        // lastLocation returns a cached fix without waiting. It yields null when no fix is cached,
        // and that case starts a fresh request.
        fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    if (location == null) {
                        // Get once more if location is null
                        val locationRequest = LocationRequest()
                        // Interval between updates
                        // Update once 6s by default
                        val updateTimeInMillis: Long = 6 * 1000
                        // Only the first result is used, because the callback removes the updates
                        // after it. The intervals therefore mainly bound how soon that first fix
                        // arrives.
                        locationRequest.interval = updateTimeInMillis

                        // Fast interval between updates
                        // Must smaller than interval
                        // Update once 1s by default
                        val updateTimeFastInMillis: Long = 1 * 1000
                        locationRequest.fastestInterval = updateTimeFastInMillis

                        // Use GPS if available
                        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                        var updateStartTime = Date()
                        // Task listeners run on the main thread by default, so myLooper is
                        // non-null here. A Handler created only for this request lets
                        // removeCallbacksAndMessages(null) clear just this timeout.
                        val timeout = Handler(Looper.myLooper()!!)
                        // The callback and the timeout cancel each other. A result removes the
                        // pending timeout, and the timeout removes the updates before reporting
                        // LOCATION_TIMEOUT. Both run on this looper, one at a time.
                        fusedLocationClient.requestLocationUpdates(locationRequest,
                            object : LocationCallback() {
                                override fun onLocationResult(locationResult: LocationResult) {
                                    super.onLocationResult(locationResult)
                                    val endTime = Date()
                                    // Elapsed seconds. An update arriving 2500 ms after the
                                    // request logs 2.5.
                                    var timePassed = (endTime.time - updateStartTime.time).toDouble() / 1000
                                    var newLocation = locationResult.lastLocation
                                    Log.d("LOCATION", "Get location time: $timePassed")
                                    Log.d("LOCATION", "Location: $newLocation")
                                    onResult(returnLocationJSON(newLocation))
                                    fusedLocationClient.removeLocationUpdates(this)
                                    timeout.removeCallbacksAndMessages(null)
                                }
                            }.also { callback ->
                                // 時間内に位置が取れなければ更新を止めてエラーを返す
                                timeout.postDelayed({
                                    fusedLocationClient.removeLocationUpdates(callback)
                                    onError(LOCATION_TIMEOUT)
                                }, LOCATION_TIMEOUT_MILLIS)
                            }, Looper.myLooper())
                    }
                    else {
                        // Use last location
                        val endTime = Date()
                        var timePassed = (endTime.time - startTime.time).toDouble() / 1000
                        Log.d("LOCATION", "Using last location time: $timePassed")
                        Log.d("LOCATION", "Last location: $location")
                        // The cached fix can be old. Its age shows in the "timestamp" field.
                        onResult(returnLocationJSON(location))
                    }
                }
                .addOnFailureListener { onError(LOCATION_UNAVAILABLE) }
    }

    fun isLocationServiceEnable():Boolean{
        // The safe cast gives null instead of throwing, and null is treated as disabled.
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager != null) {
            // isLocationEnabled exists from API 28. Before that, location counts as on when either
            // the network or the GPS provider is enabled.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }
        }
        else{
            return false
        }
    }

    fun returnLocationJSON(loc:Location):JSONObject {
        val data = JSONObject()
        try {
            data.put("latitude",loc.latitude)
            data.put("longitude",loc.longitude)
            // JSONObject.put with a null value removes the key. Missing altitude or heading
            // therefore leaves the field out rather than writing JSON null.
            data.put("altitude",if(loc.hasAltitude()){loc.altitude}else{null})
            data.put("accuracy", loc.accuracy)
            // Heading is reported only when both bearing and speed are present.
            data.put("heading", if(loc.hasBearing()&&loc.hasSpeed()){loc.bearing}else {null})
            data.put("velocity", loc.speed)
            data.put("timestamp", loc.time)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return data
    }
}

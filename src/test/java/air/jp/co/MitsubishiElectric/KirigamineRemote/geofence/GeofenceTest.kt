/*
 * Drives the geofence flow end to end for one device. The page starts and stops monitoring through
 * CustomGeofencePlugin, and host.moveTo feeds locations. Each test checks the stored
 * GeofenceStatus, the alarms scheduled in AlarmManager, the notifications posted and the power of
 * the device in CloudStub. The stored home point, as thePagesStorageActions reads it back, is
 * 35.681382, 139.766084, with a 200 m area; home() goes inside it and away() outside. waitForFlow
 * widens the quiet window so that one settle covers the whole flow.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.geofence

import air.jp.co.MitsubishiElectric.KirigamineRemote.ActivityStateReceiver
import air.jp.co.MitsubishiElectric.KirigamineRemote.MainActivity
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.AirConditionerManager
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.GeofenceStatus
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import apphost.AdapterStub
import apphost.AppHost
import apphost.CloudStub
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.RecordingWebView::class])
class GeofenceTest {
    private val serial = "ABCDEF012345"
    private val settings = AppHost.SETTINGS
    private lateinit var cloud: CloudStub
    private lateinit var host: AppHost
    private lateinit var context: Context

    @Before
    fun signedInWithOneDevice() {
        cloud = CloudStub.start()
        cloud.add(serial, "リビング")
        host = AppHost.launchSignedIn(cloud)
        context = host.activity.applicationContext
    }

    @After
    fun stop() {
        host.close()
        cloud.stop()
    }

    /**
     * Sends one controlGeofence call whose argument is a JSON string inside a JSON array, naming
     * the single serial.
     */
    private fun geofence(control: String) =
        host.call("CustomGeofencePlugin", "controlGeofence", """["{\"control\":\"$control\",\"serialNo\":[\"$serial\"]}"]""")

    /** Moves the device and waits until the app's flow is done (its in-home check waits 2 s for an adapter). */
    private fun moveTo(latitude: Double, longitude: Double, accuracy: Float = 15f): List<String> {
        host.moveTo(latitude, longitude, accuracy)
        return waitForFlow()
    }

    private fun waitForFlow(): List<String> {
        // 4000 ms is twice the 2 s in-home check; the window goes back to 100 ms once the settle
        // returns.
        host.quietMillis = 4000
        return host.settle(null).also { host.quietMillis = 100 }
    }

    /** 150 m from the home point, inside the 200 m area. */
    private fun home(accuracy: Float = 15f): List<String> {
        moveTo(35.682732, 139.766084, accuracy)
        // After arriving, 61 s pass inside the area before a second wait; the coming-home test
        // expects DWELL after this stay.
        host.passTime(61)
        return waitForFlow()
    }

    /**
     * Same latitude as the home point but 0.004° further east, which is about 360 m at this
     * latitude and outside the 200 m area.
     */
    private fun away() = moveTo(35.681382, 139.770084)

    /**
     * Leaves out notifications containing エアコン遠隔操作, so only the flow's per-event messages are
     * compared.
     */
    private fun notifications(messages: List<String>) = messages.filter { it.startsWith("notification: ") && !it.contains("エアコン遠隔操作") }

    /**
     * Counts alarms scheduled in the shadow AlarmManager; leaving home arms one and coming back
     * cancels it.
     */
    private fun alarms() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.size

    @Test
    fun thePagesStorageActions() {
        assertTrue(host.save("CustomGeofencePlugin", "saveGPSDataToLocalStorage", "GPSData", settings).single().endsWith("sNO_ERROR"))
        val stored = context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).getString("GPSData", "")!!
        // The stored GPSData string holds no serial, yet the manager answers 200 m for this
        // serial.
        assertFalse(stored.contains(serial))
        assertEquals(200, AirConditionerManager.instance.getAreaRadius(serial))

        val read = host.call("CustomGeofencePlugin", "getGPSDataFromLocalStorage", """["{\"key\":\"GPSData\"}"]""")
        assertTrue(read.single().contains("\"areaRadius\":200"))
        // An unknown key answers with an empty string payload, just the s type prefix.
        assertTrue(host.call("CustomGeofencePlugin", "getGPSDataFromLocalStorage", """["{\"key\":\"none\"}"]""").single().endsWith(" s"))
        assertTrue(host.call("CustomGeofencePlugin", "getHomeCoordinateFromLocalStorage", "[]").single()
            .endsWith("""s{"homeLatitude":"35.681382","homeLongitude":"139.766084"}"""))

        host.save("CustomLocalStoragePlugin", "saveStringToLocalStorage", GeofenceService.getKey(), "BOOT")
        // With the plain word BOOT stored under GeofenceService's state key, the monitoring query
        // fails with F09, Cordova's error status.
        assertTrue(host.call("CustomGeofencePlugin", "getGeofencesMonitoring", "[]").single().contains(" F09 CustomGeofencePlugin"))
    }

    @Test
    fun startRestartAndStop() {
        assertTrue(geofence("start").single().endsWith("sNO_ERROR"))
        assertEquals(GeofenceStatus.BOOT, GeofenceService.getGeofenceState(serial, context))
        // Starting records BOOT as the first state and turns the location-updates flag on.
        assertTrue(Utils.requestingLocationUpdates(context))
        assertTrue(host.call("CustomGeofencePlugin", "getGeofencesMonitoring", "[]").single()
            .endsWith("""[{"identifier":"$serial","status":"BOOT"}]"""))

        assertTrue(geofence("restart").single().endsWith("sNO_ERROR"))
        // A restart, and a second start while already monitoring, both succeed.
        assertTrue(geofence("start").single().endsWith("sNO_ERROR"))

        assertTrue(geofence("stop").single().endsWith("sNO_ERROR"))
        assertEquals(GeofenceStatus.SUSPEND, GeofenceService.getGeofenceState(serial, context))
        // Stopping suspends the device and turns the flag off.
        assertFalse(Utils.requestingLocationUpdates(context))
    }

    @Test
    fun startIsRefusedWithoutPermissionOrLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        host.userAllows = false
        // With the permission denied and refused again at the prompt, start gives
        // PERMISSION_DENIED. With the permission granted but location services off, it gives
        // RESULT_ERROR.
        assertTrue(geofence("start").single().endsWith("sPERMISSION_DENIED"))

        host.userAllows = true
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertTrue(geofence("start").single().endsWith("sRESULT_ERROR"))
    }

    @Test
    fun theFirstEventAfterTheStartOnlySavesTheState() {
        geofence("start")
        // Moves happen with the app in the background, which also frees UDP_PORT for the
        // AdapterStub bound in the poor-accuracy test.
        host.background()
        assertTrue(notifications(away()).isEmpty())
        assertEquals(GeofenceStatus.OUT, GeofenceService.getGeofenceState(serial, context))
        assertEquals(0, alarms())
        // The first location after start only records OUT: there is no notification, no alarm and
        // no power change.
        assertFalse(cloud.devices[serial]!!.power)
    }

    @Test
    fun comingHomePowersOnAndNotifies() {
        geofence("start")
        host.background()
        away()
        val messages = home()
        assertTrue(cloud.devices[serial]!!.power)
        assertEquals(listOf("notification: お帰り運転：リビング / 室温が30.0℃と高いため、冷房 28.0℃で運転を開始しました。"), notifications(messages))
        // Coming home from OUT switches the device on, posts the cooling notification and moves
        // the state to DWELL.
        assertEquals(GeofenceStatus.DWELL, GeofenceService.getGeofenceState(serial, context))
    }

    @Test
    fun leavingArmsTheAlarmThatPowersOffUnlessTheDeviceComesBack() {
        // The device starts powered on, so leaving has something to switch off.
        cloud.devices[serial]!!.power = true
        geofence("start")
        host.background()
        home()
        away()
        assertEquals(1, alarms())

        assertTrue(notifications(home()).isEmpty())
        assertEquals(0, alarms())
        // Returning before the alarm fires cancels it without a notification, and the device stays
        // on.
        assertTrue(cloud.devices[serial]!!.power)

        away()
        // 1801 s is one second past half an hour, enough for the armed alarm to fire and switch
        // the device off.
        host.passTime(1801)
        assertEquals(listOf("notification: お出かけ停止：リビング / エアコンを停止しました。"), notifications(waitForFlow()))
        assertFalse(cloud.devices[serial]!!.power)
    }

    @Test
    fun theFlowStopsAtHomeOnPoorAccuracyCloudErrorsAndUnknownDevices() {
        geofence("start")
        host.background()
        away()
        // An adapter answering at home stops the flow without a notification, and the state stays
        // OUT.
        AdapterStub(serial, "127.0.0.2", MainActivity.UDP_PORT).use { assertTrue(notifications(home()).isEmpty()) }
        assertEquals(GeofenceStatus.OUT, GeofenceService.getGeofenceState(serial, context))
        away()
        // A 500 m accuracy, wider than the 200 m area, is not acted on.
        assertTrue(notifications(home(accuracy = 500f)).isEmpty())
        assertFalse(cloud.devices[serial]!!.power)

        away()
        cloud.failing = true
        // A failing server still yields a notification, with no device name, and the state stays
        // OUT.
        assertEquals(listOf("notification: お帰り運転： / 通信に失敗しました。"), notifications(home()))
        assertEquals(GeofenceStatus.OUT, GeofenceService.getGeofenceState(serial, context))
        cloud.failing = false

        away()
        host.save("CustomGeofencePlugin", "saveGPSDataToLocalStorage", "GPSData", "{}")
        assertEquals(1, notifications(home()).size)
        // With the GPS settings emptied the serial is unknown: the app posts one notification and
        // the state becomes SUSPEND.
        assertEquals(GeofenceStatus.SUSPEND, GeofenceService.getGeofenceState(serial, context))
        cloud.requests.clear()
        assertTrue(notifications(away() + home()).isEmpty())
        // A suspended device is left out of the flow, with no notifications and no requests to the
        // server.
        assertTrue(cloud.requests.isEmpty())
    }

    @Test
    fun anActivityTransitionIsStored() {
        val event = ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0L)
        val intent = Intent(context, ActivityStateReceiver::class.java)
            .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT", ActivityTransitionResult(listOf(event)))
        context.sendBroadcast(intent)
        host.idle()
        assertEquals("WALKING", Utils.getActivityState(context))
    }
}

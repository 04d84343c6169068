/*
 * Calls MainActivity's Cordova plugins the way the page would, through AppHost.call. It checks
 * their answers and what they change in Robolectric's shadows: permissions, wake locks, started
 * activities, network binding, storage, log files and UDP traffic. launch remembers the host so
 * @After can close it. result() cuts each answer down to its status and payload. The status is S
 * or F for success or failure, then a keepCallback digit, then a two-digit code: 01 OK, 07 invalid
 * action, 08 JSON error, 09 error. The payload's first letter gives its type: s for a string, n
 * for a number, t for true.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins

import air.jp.co.MitsubishiElectric.KirigamineRemote.MainActivity
import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import apphost.AdapterStub
import apphost.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.RecordingWebView::class])
class PluginsTest {
    /**
     * A getter, so the application is looked up on each use rather than once when the class is
     * built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Null until launch, so close does nothing for a test that failed before launching.
     */
    private var host: AppHost? = null

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): AppHost =
        AppHost.launch(intent).also { it.quietMillis = 300; host = it }

    @After
    fun close() {
        host?.close()
    }

    /** The payload of the one plugin result among the messages, e.g. "S01 X1 strue" gives "S01 strue". */
    private fun AppHost.result(service: String, action: String, args: String = "[]"): String =
        call(service, action, args).filter { it.matches(Regex("\\d+ [SF]\\d\\d .*")) }.joinToString("|") {
            // For "31 F09 CustomGeolocationPlugin2 n3" the four parts are length, status, callback
            // id and payload, and parts 1 and 3 give "F09 n3"; the limit of 4 keeps spaces inside
            // the payload.
            it.split(" ", limit = 4).let { p -> p[1] + " " + p[3] }
        }

    /**
     * Wraps text as a one-element JSON array holding it as a string. arg("LOCATION") gives
     * ["LOCATION"], and the quotes of a JSON object passed in are escaped.
     */
    private fun arg(json: String) = "[\"" + json.replace("\"", "\\\"") + "\"]"

    @Test
    fun osSettings() {
        val host = launch()
        for (name in listOf("SSID", "LOCATION", "BACKGROUND_LOCATION", "POST_NOTIFICATIONS", "LOCAL_NETWORK")) {
            // With the default grants each of these names reads true.
            assertEquals(name, "S01 strue", host.result("CustomOSSettingPlugin", "checkPermission", arg(name)))
        }
        assertEquals("S01 sfalse", host.result("CustomOSSettingPlugin", "checkPermission", arg("CAMERA")))
        // Without a request LOCAL_NETWORK reads false, even though checkPermission reported true
        // for it.
        assertEquals("S01 sfalse", host.result("CustomOSSettingPlugin", "checkPermissionWithoutRequestPermission", arg("LOCAL_NETWORK")))

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("S01 sfalse", host.result("CustomOSSettingPlugin", "checkPermissionWithoutRequestPermission", arg("LOCATION")))
        host.userAllows = false
        // With the permission denied, checkPermission follows the answer AppHost gives at the
        // prompt; once allowed, the non-requesting check also reads true.
        assertEquals("S01 sfalse", host.result("CustomOSSettingPlugin", "checkPermission", arg("LOCATION")))
        host.userAllows = true
        assertEquals("S01 strue", host.result("CustomOSSettingPlugin", "checkPermission", arg("LOCATION")))
        assertEquals("S01 strue", host.result("CustomOSSettingPlugin", "checkPermissionWithoutRequestPermission", arg("LOCATION")))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        // The rationale answer is a boolean payload, t, not the string true.
        assertEquals("S01 t", host.result("CustomOSSettingPlugin", "shouldShowRequestPermissionRationale", arg("LOCATION")))

        host.call("CustomOSSettingPlugin", "startKeepScreen", "[]")
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        host.call("CustomOSSettingPlugin", "endKeepScreen", "[]")
        // endKeepScreen releases the wake lock that startKeepScreen took.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

        host.call("CustomOSSettingPlugin", "openSettings", "[]")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)
        host.call("CustomOSSettingPlugin", "openAppDetailsSettings", "[]")
        assertEquals("package:" + app.packageName, shadowOf(host.activity).nextStartedActivity.dataString)
        host.call("CustomOSSettingPlugin", "moveToBackground", "[]")
        // moveToBackground starts an intent in the HOME category.
        assertTrue(shadowOf(host.activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))

        val token = host.result("CustomOSSettingPlugin", "getDeviceToken")
        // The token is 22 word characters, a colon and 128 word or dash characters, and a second
        // call returns the same one.
        assertTrue(token.matches(Regex("S01 s\\w{22}:[\\w-]{128}")))
        assertEquals(token, host.result("CustomOSSettingPlugin", "getDeviceToken"))
    }

    @Test
    fun networkCheck() {
        val host = launch()
        assertEquals("S01 strue", host.result("CustomNetworkCheckPlugin", "netWorkCheck"))
        assertEquals("S01 strue", host.result("CustomNetworkCheckPlugin", "isConnectedWifi"))
        // getSSID answers an object in which isConnectedWifi is the string true, not a boolean.
        assertEquals("S01 s{\"isConnectedWifi\":\"true\",\"ssid\":\"HomeNetwork\"}", host.result("CustomNetworkCheckPlugin", "getSSID"))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Callbacks are counted before forcing, so the check after cancelling shows that two
        // forces and one cancel leave none behind.
        val callbacks = shadowOf(cm).networkCallbacks.size
        assertEquals("S01 sOK", host.result("CustomNetworkCheckPlugin", "forceUseWifiNetworkOnly"))
        assertEquals("S01 sOK", host.result("CustomNetworkCheckPlugin", "forceUseWifiNetworkOnly"))
        // While forced, the whole process is bound to the active network; cancelling unbinds it.
        assertEquals(cm.activeNetwork, cm.boundNetworkForProcess)
        assertEquals("S01 sOK", host.result("CustomNetworkCheckPlugin", "cancelUseWifiNetworkOnly"))
        assertEquals(null, cm.boundNetworkForProcess)
        assertEquals(callbacks, shadowOf(cm).networkCallbacks.size)

        host.setWifiConnected(false)
        // Both checks follow the Wi-Fi state at the time of the call.
        assertEquals("S01 sfalse", host.result("CustomNetworkCheckPlugin", "netWorkCheck"))
        assertEquals("S01 sfalse", host.result("CustomNetworkCheckPlugin", "isConnectedWifi"))
    }

    @Test
    fun geolocation() {
        val host = launch()
        assertEquals("S01 t", host.result("CustomGeolocationPlugin", "isLocationServiceEnable"))
        // No fix arrives: the page is answered with code 3 (timeout) after a minute.
        assertEquals("", host.result("CustomGeolocationPlugin", "getCurrentPosition"))
        host.passTime(60)
        assertEquals(listOf("31 F09 CustomGeolocationPlugin2 n3"), host.settle(null).filter { it.contains("CustomGeolocationPlugin") })
        assertEquals("", host.result("CustomGeolocationPlugin", "getCurrentPosition"))
        host.moveTo(35.0, 139.0, 12f)
        // A request still waiting is answered by the next fix, and whole coordinates are written
        // as JSON integers.
        val next = host.settle(null).filter { it.contains("CustomGeolocationPlugin") }.single()
        assertTrue(next, next.contains("S01 CustomGeolocationPlugin3 {\"latitude\":35,\"longitude\":139,\"accuracy\":12,"))
        host.moveTo(35.5, 139.5, 12f)
        // Once a fix is known, the next request is answered at once with the newest one.
        assertTrue(host.result("CustomGeolocationPlugin", "getCurrentPosition").startsWith("S01 {\"latitude\":35.5,\"longitude\":139.5,"))

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without the permission the request fails at once with code 1 instead of waiting for a
        // fix.
        assertEquals("F09 n1", host.result("CustomGeolocationPlugin", "getCurrentPosition"))
    }

    @Test
    fun localStorage() {
        val host = launch()
        assertEquals("S01 sOK", host.result("CustomLocalStoragePlugin", "saveStringToLocalStorage", arg("{\"key\":\"k\",\"data\":\"v\"}")))
        // Reading several keys gives one object, with an empty string for a key never saved.
        assertEquals("S01 s{\"k\":\"v\",\"none\":\"\"}", host.result("CustomLocalStoragePlugin", "getStringFromLocalStorage", arg("[\"k\",\"none\"]")))
        // Saving without data is a JSON error, F08.
        assertEquals("F08 sJSON error", host.result("CustomLocalStoragePlugin", "saveStringToLocalStorage", arg("{\"key\":\"k\"}")))
        // An action the plugin doesn't know fails with F07, invalid action.
        assertEquals("F07 sInvalid action", host.result("CustomLocalStoragePlugin", "remove"))
    }

    @Test
    fun logger() {
        val host = launch()
        host.call("CustomLoggerPlugin", "writeLog", "[\"first\"]")
        host.call("CustomLoggerPlugin", "writeLog", "[\"second\"]")
        // readLog answers one result per logged line with keepCallback set, S11, which result()
        // joins with |.
        assertEquals("S11 sfirst|S11 ssecond", host.result("CustomLoggerPlugin", "readLog"))
        host.call("CustomLoggerPlugin", "copyToOutsideMemory", "[]")
        val copies = host.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.listFiles()!!
        // The copy in the external Documents folder holds each line followed by a newline.
        assertEquals("first\nsecond\n", copies.single { it.name.startsWith("log_") }.readText())
        host.call("CustomLoggerPlugin", "deleteLog", "[]")
        // After deleteLog, readLog sends no result at all.
        assertEquals("", host.result("CustomLoggerPlugin", "readLog"))
    }

    @Test
    fun accelerometerVersionAndHttp() {
        val host = launch()
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        // The auto-rotate setting comes back as the number 1.
        assertEquals("S01 n1", host.result("CustomAccelerometerPlugin", "getSettingsDisplayAutoRotateScreen"))
        assertEquals("S01 s{\"appVersion\":\"5.3.1\",\"osVersion\":\"15\"}", host.result("CustomGetVersionPlugin", "getVersionApp"))
        // getVersion is not an action of this plugin and fails with F07.
        assertEquals("F07 sInvalid action", host.result("CustomGetVersionPlugin", "getVersion"))
        // CustomHttpPlugin posts no result for an arbitrary action, so the joined result is empty.
        assertEquals("", host.result("CustomHttpPlugin", "anyAction"))
    }

    @Test
    fun pushInfoFromTheLaunchingIntent() {
        val host = launch(Intent(app, MainActivity::class.java)
            .putExtra("isStartFromPush", true).putExtra("serial", "ABCDEF012345").putExtra("MsgID", "M-1"))
        assertEquals("S01 sABCDEF012345", host.result("CustomGetPushInfoPlugin", "getPushNotificationDeviceSerialNo"))
        assertEquals("S01 sM-1", host.result("CustomGetPushInfoPlugin", "getPushNotificationMessageId"))
        assertEquals("S01 t", host.result("CustomGetPushInfoPlugin", "isStartFromNotification"))
    }

    @Test
    fun browser() {
        val host = launch()
        host.call("CustomBrowserPlugin", "openUrl", "[\"https://example.com/help\"]")
        assertEquals("https://example.com/help", shadowOf(host.activity).nextStartedActivity.dataString)
        host.call("CustomBrowserPlugin", "openInAppUrl", "[\"https://example.com/login\"]")
        val tab = shadowOf(host.activity).nextStartedActivity
        // The in-app variant pins its view intent to one browser package.
        assertEquals("com.android.chrome", tab.getPackage())
        assertEquals("https://example.com/login", tab.dataString)
        assertEquals("S01 strue", host.result("CustomBrowserPlugin", "openApp", "[\"otherapp://open\"]"))
        assertEquals("otherapp://open", shadowOf(host.activity).nextStartedActivity.dataString)

        // A new intent with the app's callback scheme reaches the page as IN_APP_BROWSER_RETURN.
        // The code and state query parameters are split out of the URL, and activityEvent is set
        // to webCallback.
        host.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("aircon://callback?code=abc&state=x")))
        assertEquals(listOf("fireNativeEvent('IN_APP_BROWSER_RETURN', {\"startUpInfo\":{\"url\":\"aircon:\\/\\/callback?code=abc&state=x\"," +
            "\"code\":\"abc\",\"state\":\"x\"},\"activityEvent\":\"webCallback\"})"), host.settle(null).filter { it.startsWith("fire") })
    }

    @Test
    fun udp() {
        val host = launch()
        AdapterStub("ABCDEF012345", "127.0.0.2", 50123).use {
            val args = arg("{\"addressArray\":[\"127.0.0.2\"],\"serialArray\":[\"ABCDEF0123\"],\"port\":50123}")
            assertEquals("S11 strue", host.result("CustomUdpPlugin", "detectOutsideOperation", args))
        }
        val gone = arg("{\"addressArray\":[\"127.0.0.2\"],\"serialArray\":[\"ABCDEF0123\"],\"port\":50123}")
        // With no adapter the false answer only comes after a wait, so the quiet window is widened
        // to 4 s for this call.
        host.quietMillis = 4000
        assertEquals("S11 sfalse", host.result("CustomUdpPlugin", "detectOutsideOperation", gone))
        host.quietMillis = 300
        // Arguments without addressArray and serialArray are a JSON error.
        assertEquals("F08 sJSON error", host.result("CustomUdpPlugin", "detectOutsideOperation", arg("{\"port\":1}")))

        val sent = host.call("CustomUdpPlugin", "startDiscoverNetworkByUDP", arg("{\"msg\":\"WHO\"}"))
        assertEquals(listOf("fireNativeEvent('DISCOVER_NETWORK', {\"ipAddr\":\"\\/127.0.0.1\",\"serialNo\":\"WHO\"})"), sent.filter { it.startsWith("fire") })

        // Wi-Fi not connected, so no interface holds its address; in the background nothing is sent.
        host.background()
        shadowOf(app.getSystemService(WifiManager::class.java)).setDhcpInfo(DhcpInfo())
        // Nothing is sent and no result comes back, so the joined result is empty.
        assertEquals("", host.result("CustomUdpPlugin", "startDiscoverNetworkByUDP", arg("{\"msg\":\"WHO\"}")))
    }
}

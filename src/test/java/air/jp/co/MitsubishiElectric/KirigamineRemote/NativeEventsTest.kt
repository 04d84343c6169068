/*
 * Checks the events the native side pushes into the page as fireNativeEvent calls. These are
 * NETWORK_UPDATE when connectivity changes and DISCOVER_NETWORK when an adapter answers on
 * MainActivity.UDP_PORT; a third test checks that the activity's dozeSetFlag follows device idle
 * mode. Each test gets a fresh launch. events() settles the host and keeps only fireNativeEvent
 * lines. A call whose result is unused moves past events the test doesn't check, so the next
 * assertion sees only newer ones.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote

import android.content.Intent
import android.net.ConnectivityManager
import android.os.PowerManager
import apphost.AdapterStub
import apphost.AppHost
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
class NativeEventsTest {
    private lateinit var host: AppHost

    @Before
    fun launch() {
        host = AppHost.launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        host.quietMillis = 300
    }

    @After
    fun close() = host.close()

    private fun events() = host.settle(null).filter { it.startsWith("fireNativeEvent") }

    @Test
    fun networkEventsReachThePage() {
        // Launching with Wi-Fi connected reports Connected once.
        assertEquals(listOf("fireNativeEvent('NETWORK_UPDATE', 'Connected')"), events())
        host.setWifiConnected(false)
        assertEquals(listOf("fireNativeEvent('NETWORK_UPDATE', 'Disconnected')"), events())

        // A receiver built by hand reports the current state on its first broadcast, even though
        // the page has already heard Disconnected.
        val receiver = NetworkStatusReceiver(host.activity)
        receiver.onReceive(host.activity, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertEquals(listOf("fireNativeEvent('NETWORK_UPDATE', 'Disconnected')"), events())
        host.setWifiConnected(true)
        events()
        receiver.onReceive(host.activity, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        receiver.onReceive(host.activity, Intent("android.net.wifi.STATE_CHANGE"))
        // Of the two broadcasts sent after reconnecting, only one Connected event results.
        assertEquals(listOf("fireNativeEvent('NETWORK_UPDATE', 'Connected')"), events())
    }

    @Test
    fun anAdaptersReplyIsDiscovered() {
        events()
        AdapterStub("ABCDEF012345", "127.0.0.2", 50124).use { it.announce("127.0.0.1", MainActivity.UDP_PORT) }
        // The 12-character serial arrives cut to its first 10 characters. The address is
        // InetAddress text with its leading slash, which the JSON escapes as \/.
        assertEquals(listOf("fireNativeEvent('DISCOVER_NETWORK', {\"ipAddr\":\"\\/127.0.0.2\",\"serialNo\":\"ABCDEF0123\"})"), events())

        // A quick pause and resume: the app listens again.
        host.controller.pause().resume()
        events()
        AdapterStub("ABCDEF012345", "127.0.0.2", 50124).use { it.announce("127.0.0.1", MainActivity.UDP_PORT) }
        assertEquals(listOf("fireNativeEvent('DISCOVER_NETWORK', {\"ipAddr\":\"\\/127.0.0.2\",\"serialNo\":\"ABCDEF0123\"})"), events())
    }

    @Test
    fun dozeModeIsFollowed() {
        val powerManager = host.activity.getSystemService(PowerManager::class.java)
        shadowOf(powerManager).setIsDeviceIdleMode(true)
        host.activity.sendBroadcast(Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
        // A change only counts after the broadcast is sent and the main looper idles, which lets
        // the registered receiver run; the flag then follows isDeviceIdleMode.
        host.idle()
        assertTrue(host.activity.dozeSetFlag)
        shadowOf(powerManager).setIsDeviceIdleMode(false)
        host.activity.sendBroadcast(Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
        host.idle()
        assertFalse(host.activity.dozeSetFlag)
    }
}

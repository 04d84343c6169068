/*
 * Runs AirConditionerManager's update, control and in-home calls against CloudStub, a local server
 * holding one device named リビング, with the app launched already signed in. @Before clears the
 * requests recorded during launch, so each test sees only its own. @After turns local mode off
 * again, since Config.useLocalMode is a global setting, and then closes the host and the server.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

import air.jp.co.MitsubishiElectric.KirigamineRemote.Config
import air.jp.co.MitsubishiElectric.KirigamineRemote.MainActivity
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils
import android.content.Context
import android.content.Intent
import apphost.AdapterStub
import apphost.AppHost
import apphost.CloudStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config as RobolectricConfig

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(shadows = [AppHost.RecordingWebView::class])
class AirConditionerManagerTest {
    private val serial = "ABCDEF012345"
    private val manager = AirConditionerManager.instance
    private lateinit var cloud: CloudStub
    private lateinit var host: AppHost
    private lateinit var context: Context

    @Before
    fun signedInWithOneDevice() {
        cloud = CloudStub.start()
        cloud.add(serial, "リビング")
        host = AppHost.launchSignedIn(cloud)
        context = host.activity.applicationContext
        cloud.requests.clear()
    }

    @After
    fun stop() {
        Config.useLocalMode = false
        host.close()
        cloud.stop()
    }

    @Test
    fun updateReportsListedUnlistedAndUnknownDevices() = runBlocking {
        // update answers with a pair: an InfoResponse for the whole call and one ConfirmationParam
        // per serial asked about, here with the address and name the server reports.
        val (result, params) = manager.update(listOf(serial), context)
        assertEquals(InfoResponse.OK, result)
        assertEquals(ConfirmationParam(serial, "127.0.0.2", "リビング", false, true, false, false), params.single())
        // The single request carries the stored sign-in credentials in USER_ID and PASSWORD
        // elements.
        assertTrue(cloud.requests.single().contains("<USER_ID>user@example.com</USER_ID><PASSWORD>password</PASSWORD>"))

        cloud.devices.remove(serial)
        // A serial the server no longer lists comes back marked isDelete.
        assertTrue(manager.update(listOf(serial), context).second.single().isDelete)

        val (unknown, unknownParams) = manager.update(listOf("UNKNOWN00000"), context)
        // A serial the server never knew turns the whole result into STORAGE_DELETE, and its param
        // still echoes the serial.
        assertEquals(InfoResponse.STORAGE_DELETE, unknown)
        assertEquals("UNKNOWN00000", unknownParams.single().serialNo)
    }

    @Test
    fun updateNoticesAMovedHomeAndTurnsTheDeviceSettingsOff() = runBlocking {
        // A latitude from the server that differs from the stored home makes update flag
        // changeHome. It also switches return-home off, both in the manager and in the stored GPS
        // settings.
        cloud.latitude = "35.0"
        val param = manager.update(listOf(serial), context).second.single()
        assertTrue(param.changeHome)
        assertFalse(manager.getReturnHomeSet(serial))
        assertTrue(Utils.getGpsSettingInfo(context).toString().contains("\"returnHomeSet\":false"))
    }

    @Test
    fun controlRequestsSwitchTheCloudsDevice() = runBlocking {
        assertEquals(ControlResponse.OK, manager.gpsControlRequest(serial, OnOffStatus.ON, context))
        val device = cloud.devices[serial]!!
        assertTrue(device.power)
        // Switching on selects cooling at 280, a set temperature in tenths of a degree;
        // GeofenceTest's coming-home notification shows it as 28.0℃.
        assertEquals(ModeType.COOL.mode, device.mode)
        assertEquals(280, device.setTemperature)

        assertEquals(ControlResponse.OK, manager.gpsControlRequest(serial, OnOffStatus.OFF, context))
        assertFalse(device.power)
        // A second OFF on a device already off answers UNNECESSARY instead of OK.
        assertEquals(ControlResponse.UNNECESSARY, manager.gpsControlRequest(serial, OnOffStatus.OFF, context))
    }

    @Test
    fun aRightHeldByAnotherOperatorRejectsTheControl() = runBlocking {
        cloud.devices[serial]!!.apply { rightKey = "other"; rightOperator = "タブレット" }
        // The control is refused, the device stays off, and getErrMsg gives the name of the
        // operator holding the right.
        assertEquals(ControlResponse.OPERATOR_REJECT, manager.gpsControlRequest(serial, OnOffStatus.ON, context))
        assertFalse(cloud.devices[serial]!!.power)
        assertEquals("タブレット", manager.getErrMsg(serial))
    }

    @Test
    fun anExpiredIdTokenIsRefreshedAndTheRequestRetried() = runBlocking {
        cloud.expireIdTokens()
        val before = Utils.getIdToken(context)
        assertEquals(ControlResponse.OK, manager.gpsControlRequest(serial, OnOffStatus.ON, context))
        assertTrue(cloud.devices[serial]!!.power)
        // The refresh leaves a new id token stored, and the retried request still switches the
        // device on.
        assertTrue(Utils.getIdToken(context) != before)
    }

    @Test
    fun aTokenThatCantBeRefreshedSignsTheAppOut() = runBlocking {
        cloud.expireIdTokens()
        cloud.revokeRefreshTokens()
        assertEquals(ControlResponse.AUTHENTICATION_401, manager.gpsControlRequest(serial, OnOffStatus.ON, context))
        // When refreshing fails, both stored tokens are cleared to empty, and a later update also
        // answers AUTHENTICATION_401.
        assertEquals("", Utils.getIdToken(context))
        assertEquals("", Utils.getRefreshToken(context))
        assertEquals(InfoResponse.AUTHENTICATION_401, manager.update(listOf(serial), context).first)
    }

    @Test
    fun localModeAnswersWithoutARequest() = runBlocking {
        Config.useLocalMode = true
        assertEquals(InfoResponse.OK, manager.update(listOf(serial), context).first)
        assertEquals(ControlResponse.OK, manager.gpsControlRequest(serial, OnOffStatus.ON, context))
        assertFalse(Utils.isInside(listOf(ConfirmationParam(serial, "127.0.0.2")), context))
        // With local mode on, update and control answer OK and isInside answers false, and no
        // request reaches the server.
        assertTrue(cloud.requests.isEmpty())
    }

    @Test
    fun isInsideWhenTheHomeAdapterAnswers() = runBlocking {
        // The app holds UDP_PORT on every address while it is resumed; at home it is in the background.
        host.background()
        val home = listOf(ConfirmationParam(serial, "127.0.0.2"))
        AdapterStub(serial, "127.0.0.2", MainActivity.UDP_PORT).use {
            assertTrue(Utils.isInside(home, context))
        }
        // Once the adapter has closed, the same check answers false.
        assertFalse(Utils.isInside(home, context))
    }
}

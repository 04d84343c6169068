/*
 * Reads gpsInfo.returnHomeCoolTemperature under the device read lock, defaulting to 0.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

import kotlin.concurrent.read

fun getReturnHomeCoolTemperature(device: AirConditionerDevice?): Int {
    return device?.lock?.read { device.deviceInfo.gpsInfo.returnHomeCoolTemperature } ?: 0
}

/*
 * Reads gpsInfo.returnHomeWarmTemperature under the device read lock, defaulting to 0.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

import kotlin.concurrent.read

fun getReturnHomeWarmTemperature(device: AirConditionerDevice?): Int {
    return device?.lock?.read {
        device.deviceInfo.gpsInfo.returnHomeWarmTemperature
    } ?: 0
}

/*
 * Reads roomTemperature under the device read lock, defaulting to 240.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

import kotlin.concurrent.read

fun getRoomTemperature(device: AirConditionerDevice?): Int {
    return device?.lock?.read { device.deviceInfo.roomTemperature } ?: 240
}

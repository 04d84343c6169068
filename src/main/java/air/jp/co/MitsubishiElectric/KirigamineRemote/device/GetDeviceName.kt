/*
 * Reads deviceName under the device read lock; null device gives empty.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

import kotlin.concurrent.read

fun getDeviceName(device: AirConditionerDevice?): String {
    return device?.lock?.read {
        device.deviceInfo.deviceName
    } ?: ""
}

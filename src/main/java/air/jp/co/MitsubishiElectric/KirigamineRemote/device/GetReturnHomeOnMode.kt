/*
 * Reads gpsInfo.returnHomeOnMode under the device read lock, defaulting to ModeType.COOL.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

import kotlin.concurrent.read

fun getReturnHomeOnMode(device: AirConditionerDevice?): ModeType {
    return device?.lock?.read { device.deviceInfo.gpsInfo.returnHomeOnMode } ?: ModeType.COOL
}

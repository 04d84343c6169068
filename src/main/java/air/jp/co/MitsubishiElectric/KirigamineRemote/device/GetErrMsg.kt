/*
 * Reads errMsg under the device read lock, else empty string.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

import kotlin.concurrent.read

fun getErrMsg(device: AirConditionerDevice?): String {
    return device?.lock?.read { device.errMsg } ?: ""
}

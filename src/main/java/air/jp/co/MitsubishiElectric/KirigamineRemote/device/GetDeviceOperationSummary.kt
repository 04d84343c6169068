/*
 * Builds the operation summary under the device's read lock; a null device yields three empty
 * strings instead.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

import android.content.Context

import kotlin.concurrent.read

fun getDeviceOperationSummary(
    device: AirConditionerDevice?,
    context: Context,
): AirconOperationSummary {
    return device?.lock?.read { device.getOperationSummary(context) }
        ?: AirconOperationSummary(mode = "", value = "", unit = "")
}

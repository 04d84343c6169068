/*
 * Holds an operation summary as three strings: mode, value, unit.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

data class AirconOperationSummary(
    val mode: String,
    val value: String,
    val unit: String,
)

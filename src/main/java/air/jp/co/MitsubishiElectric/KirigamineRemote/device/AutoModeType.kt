/*
 * Three automatic-mode values, NONE, COOL and WARM, carrying no data.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

enum class AutoModeType {
    NONE,
    COOL,
    WARM
}

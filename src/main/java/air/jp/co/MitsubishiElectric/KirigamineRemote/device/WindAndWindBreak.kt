/*
 * Each wind guard option maps to the byte decode08Value sends as df7.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

enum class WindAndWindBreak(
    var mode: Int
){
    OFF(0x00),
    WIND_BREAK(0x01),
    WIND(0x02),
    NO_UNEVENNESS(0x03);
}

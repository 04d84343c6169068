/*
 * Mutable holder for a serial number, IP address, device name and four flags, defaulting to empty
 * or false.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

data class ConfirmationParam(
    var serialNo: String = "",
    var ipAddress: String = "",
    var deviceName: String = "",
    var isDelete: Boolean = false,
    var outsideOperation: Boolean = false,
    var firmwareUpdate: Boolean = false,
    var changeHome: Boolean = false
)

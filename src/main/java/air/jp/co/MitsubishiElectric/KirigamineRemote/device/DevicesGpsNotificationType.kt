package air.jp.co.MitsubishiElectric.KirigamineRemote.device

/**Any GPS Notification Status情報の種別 */
enum class DevicesGpsNotificationType {
    AnyDeviceOnlyReturnHomeSet,

    AnyDeviceOnlyGoOutSet,

    /**
     * Both being set is its own constant, not a combination of the two above.
     */
    AnyDeviceBothReturnAndGoOutSet,

    /**なし */
    None
}

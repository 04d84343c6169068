/*
 * Holds the mutable state of one device and adds a strict ON/OFF string parser. DeviceParam
 * gathers identity, power and mode, temperatures and feature flags. Every property has a default,
 * so an instance can be built empty and filled field by field.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

/**
 * Maps exactly "ON" to true and "OFF" to false. Matching is case-sensitive, so "on" or any other
 * text throws IllegalStateException.
 */
fun String.OnOfftoBoolean(): Boolean {
    return when (this) {
        "ON" -> true
        "OFF" -> false
        else -> {
            throw IllegalStateException("ON,OFF以外の値：${this}")
        }
    }
}

/**
 * As a data class, its equals, hashCode and copy cover every constructor property,
 * touchFlowTrigger included. roomTemperatureA and outsideTemperature are nullable but start with
 * numbers, while requiredAirConditioningTime starts as null.
 */
data class DeviceParam(
    var serialNo : String = "",
    var ipAddress : String = "",
    var macAddress : String = "",
    var outsideOperation : Boolean = false,
    var firmwareUpdate : Boolean = false,

    //変更項目(初期含)
    var onOffStatus : OnOffStatus = OnOffStatus.OFF,
    var ctrlOnOffStatus : OnOffStatus = OnOffStatus.OFF,
    var modeType : ModeType = ModeType.COOL,
    var autoModeType : AutoModeType = AutoModeType.NONE,
    var deviceName : String = "リビング",
    var deviceType : String = "エアコン",
    var roomTemperature: Int = 240,
    var isAbnormalState: Boolean = false,
    var requiredAirConditioningTime: Int? = null,
    var updateTime: Int = 0,
    var getResult: GetResult = GetResult.NG,
    var gpsInfo: GPSParam = GPSParam(),
    //内部負荷考慮温度
    var roomTemperatureA: Int? = 240,
    //外気温度
    var outsideTemperature: Int? = 280,
    //冷房設定温度
    var settingTemperatureCool: Int = 270,
    //除湿設定湿度
    var settingDehum: Int = 60,
    var isDehumDispPercent: Boolean = false,  // false:おすすめ true:%
    //暖房設定温度
    var settingTemperatureWarm: Int = 230,
    //自動冷房設定温度
    var settingTemperatureAutoCool: Int = 270,
    //自動暖房設定温度
    var settingTemperatureAutoWarm: Int = 230,
    //自動設定温度
    var settingTemperatureAuto: Int = 230,

    var adapterStatus: String = "",

    //風向風速対応機種
    var isSupportWindDirectionSpeed: Boolean = false,

    //機器対応確認
    var isThermalImageSupport: Boolean = false,

    //風向風速用タッチ用引数
    var windAndWindBreakDirect:WindAndWindBreak = WindAndWindBreak.OFF,

    //強弱設定
    var isPowerSaving: Boolean = false,
    var isPowerSavingSupport: Boolean = false,

    //風向風速用タッチでイベント
    // が走った事を伝達するためのTrigger
    var touchFlowTrigger: Boolean = false

) {

}

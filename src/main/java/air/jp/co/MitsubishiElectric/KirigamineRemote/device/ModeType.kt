package air.jp.co.MitsubishiElectric.KirigamineRemote.device

/**
 * モードの種別
 */
enum class ModeType (var mode:String){
    /**
     * mode holds the lowercase hex digits matched exactly against df4 in getDriveMode, so case
     * matters.
     */
    LAUNDRY("00"),                     // 0:洗濯物乾燥
    WARM("01"),                        // 1:暖房
    DEHUMIDIFICATION("02"),            // 2:除湿
    COOL("03"),                        // 3:冷房
    BLAST("07"),                       // 7:送風
    AUTO("08"),                        // 8:自動
    AUTO_WARM("09"),                   // 9:自動暖房
    MANUAL_DEHUMIDIFICATION("0a"),     // 10:手動除湿
    AUTO_COOL("0b"),                   // 11:自動冷房
    PREVENTION_CONDENSATION("0c"),     // 12:結露防止
    AI_MODE("18")                      // 24:AI自動
}

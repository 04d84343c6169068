package air.jp.co.MitsubishiElectric.KirigamineRemote.device

/**
 * 機器情報取得の状態
 */
enum class GetResult {
    /**
     * NG covers a failed request, a serial mismatch and a parse exception.
     */
    OK,    // 正常
    NG     // 異常
}

package air.jp.co.MitsubishiElectric.KirigamineRemote.device

/**
 * アダプター情報の種別
 */
enum class InfoResponse {
    OK,    // 正常
    NG,     // 異常
    /**
     * Named for HTTP status 401, Unauthorized.
     */
    AUTHENTICATION_401,  //　401
    STORAGE_DELETE  // DB登録削除
}

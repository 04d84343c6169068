package air.jp.co.MitsubishiElectric.KirigamineRemote.device

/**
 * Constants compare by identity, and a when over this enum is exhaustive only if it covers every
 * constant.
 */
enum class ControlResponse {
    /** 制御成功  */
    OK,
    /** 制御失敗  */
    NG,
    VIRTUALLY_OK,
    /** 設定可能値外  */
    WITHIN_RANGE,
    /** 可能値以外のため設定しない  */
    WITHIN_RANGE_CANCEL,
    /** このAPは設定不要  */
    UNNECESSARY,
    /**後の操作に連動  */
    OPERATOR_OK,
    /**後の操作で情報取得NG  */
    OPERATOR_GET_NG,
    /**後の操作で制御NG  */
    OPERATOR_REJECT,
    /** 内部状態対応  */
    CONDITION_OK,
    /** 内部状態対応 **/
    CONDITION_NG,
    /** 内部状態対応 **/
    CONDITION_ABNORMAL,
    /** サービス処置中のエラー  */
    CONDITION_IT_STATUS,
    /**通信認証エラー */
    AUTHENTICATION_401,
    /**不明なレスポンス  */
    UNKNOWN;
}

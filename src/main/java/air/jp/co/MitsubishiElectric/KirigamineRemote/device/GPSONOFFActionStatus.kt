/*
 * Two GPS setting values with string codes and reverse lookup.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.device

/** GPS設定ON_OFF情報 */
enum class GPSONOFFActionStatus(var status: String) {
    /** 通知のみ  */
    NotifyOnly("0"),
    /**アクション */
    Action("1");

    companion object {
        private val map = values().associateBy { it.status }
        /**
         * Returns null for codes other than "0" and "1".
         */
        fun findByValue(status: String) = map[status]
    }
}

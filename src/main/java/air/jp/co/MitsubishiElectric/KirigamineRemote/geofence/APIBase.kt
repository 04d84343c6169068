package air.jp.co.MitsubishiElectric.KirigamineRemote.geofence

import android.content.Context
import android.content.Intent

/**
 * Implementations supply the permissions to request and the Intent whose broadcast receives
 * geofence transitions.
 */
interface APIBase {
    /**
     * 権限取得が必要なアクセス権限を返す
     * @return 権限リスト
     */
    fun hasPermission(): ArrayList<String>

    /**
     * ジオフェンス検知した位置情報をBroadcastreceiverで受け取る
     * @param context 呼び出し元のContext
     * @return Intent
     */
    fun getIntent(context: Context): Intent
}

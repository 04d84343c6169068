/*
 * Registers and removes circular geofences through the Play services geofencing client and mirrors
 * the registered IDs in a JSON list of GeofenceInfo. That list is kept in local storage under a
 * key ending in requestCode. A subclass builds Geofence objects with builder, wraps them with
 * getGeofencingRequest and passes them to startGeofence, which sends transitions as broadcasts to
 * GeofenceReceiver. The stored list changes only in the success listeners of startGeofence and
 * stopGeofence. exist checks requested IDs against that list.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.geofence

import air.jp.co.MitsubishiElectric.KirigamineRemote.Const
import air.jp.co.MitsubishiElectric.KirigamineRemote.plugins.CustomGeofencePluginFunc
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * ジオフェンス抽象クラス
 * @property requestCode 末尾に付与する数値
 */
abstract class GeofenceAPI(private val requestCode: Int) : APIBase {
    /**
     * 位置情報の有効期限
     */
    private val mExpirationDuration: Long = -1L

    /**
     * ジオフェンス検知した位置情報の保存IDを設定 (final：変更不可能)
     */
    protected val mKey: String = "${Const.GEOFENCE_STATE_KEY}_$requestCode"

    /**
     * GSONオブジェクト
     */
    private val mGson = Gson()

    /**
     * 指定IDのジオフェンス（位置）が存在しているかチェック
     * @param identifier 位置ID
     * @param context 呼び出し元のContext
     * @return 位置情報を保持しているか
     */
    fun exist(identifier: Array<String>, context: Context): Boolean {
        // 保存しているものを取得
        val info = getAll(context)
        // ジオフェンスが存在しているか
        val found = identifier.mapNotNull { geoId -> info.find { data -> data.identifier == geoId } }
        // Each requested ID that has a stored match adds one entry to found, so the result is true
        // only when every ID matched. An empty array returns true.
        return found.size == identifier.size
    }

    /**
     * 実際にジオフェンスを登録する
     * @param request ジオフェンス情報
     * @param context 呼び出し元のContext
     * @return タスク
     */
    protected fun startGeofence(request: GeofencingRequest, context: Context): Task<Void> {
        // クライアントオブジェクトを生成
        val client = LocationServices.getGeofencingClient(context)
        // アラートをIntentで発行する
        val intent = getIntent(context)
        intent.action = GeofenceReceiver.ACTION_GEOFENCE_TRANSITION

        // requestCode is the PendingIntent request code, so instances with different codes get
        // separate PendingIntents. With FLAG_UPDATE_CURRENT, an existing matching one has its
        // extras replaced.
        val setRequest = client.addGeofences(request, PendingIntent.getBroadcast(context, requestCode, intent, Utils.addPendingIntentFlagImmutable(PendingIntent.FLAG_UPDATE_CURRENT)))
        // apply returns the same task to the caller with both listeners attached.
        return setRequest.apply {
            addOnSuccessListener {
                val before = getAll(context)
                val regList = request.geofences.map { data -> data.requestId }
                val after = regList.map { data -> GeofenceInfo(data, "BOOT") } //  登録ジオフェンスのステータスを起動時に変更
                // リクエストで登録されていない項目は残す
                val result = before.filter { bf -> !regList.contains(bf.identifier) }
                this@GeofenceAPI.saveAll(result.plus(after), context) // 結果を保存
            }
            // On failure the stored list stays as it was.
            addOnFailureListener {
                // 失敗処理
            }
        }
    }

    /**
     * 位置情報の削除機能
     * @param identifier 位置ID
     * @param context 呼び出し元のContext
     * @return タスク
     */
    protected fun stopGeofence(identifier: Array<String>, context: Context): Task<Void> {
        return LocationServices.getGeofencingClient(context).run {
            val resultTask = removeGeofences(identifier.toList())
            resultTask.apply {
                // Only a successful removal drops the IDs from the stored list, and IDs that were
                // never stored are ignored.
                addOnSuccessListener {
                    // 保存しているものを取得
                    val info = this@GeofenceAPI.getAll(context)
                    // 指定IDのジオフェンスが存在する場合は削除する
                    val result = info.filter { data -> !identifier.contains(data.identifier) }
                    this@GeofenceAPI.saveAll(result, context) // 結果を保存
                }
                addOnFailureListener {
                    // 失敗処理
                }
            }
            resultTask
        }
    }

    /**
     * Builderオブジェクトの生成
     * @param identifier 位置ID
     * @param homeLat 緯度
     * @param homeLong 経度
     * @param areaRadius 半径
     * @return Builderインスタンス
     */
    protected fun builder(identifier: String, homeLat: Double, homeLong: Double, areaRadius: Float): Geofence {
        // An expiration of -1 equals Geofence.NEVER_EXPIRE, so the fence stays until removed.
        // DWELL fires after 60,000 ms inside, and ENTER, EXIT and DWELL are all reported.
        return Geofence.Builder().run {
            // ID
            setRequestId(identifier)
            // 通知先となる現在地を設定
            setCircularRegion(homeLat, homeLong, areaRadius)
            // 本地点情報の有効期限
            setExpirationDuration(mExpirationDuration)
            // 滞在と判定するまでの時間
            setLoiteringDelay(60 * 1000) // 60 * 1000 = 1分
            // アラートを検知するイベント: GEOFENCE_TRANSITION_ENTER(進入) | GEOFENCE_TRANSITION_EXIT(脱出)| GEOFENCE_TRANSITION_DWELL(滞在する)
            setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL)
        }.build()
    }

    /**
     * リクエストオブジェクト生成
     * @param geofenceList Builder参照用リスト
     * @return リクエストオブジェクト
     */
    protected fun getGeofencingRequest(geofenceList: List<Geofence>): GeofencingRequest {
        // EXIT or DWELL fires right after registration if the device is already outside or staying
        // inside. ENTER is not an initial trigger, so being inside when the fence is added does
        // not report an entry.
        return GeofencingRequest.Builder().run {
            // アプリが新しい位置登録をしたときに、ただちに地点情報発行チェックの実行
            setInitialTrigger(
                GeofencingRequest.INITIAL_TRIGGER_EXIT or GeofencingRequest.INITIAL_TRIGGER_DWELL
            )
            geofenceList.forEach { geofenceInfo ->
                addGeofence(geofenceInfo)
            }
            build()
        }
    }

    /**
     * 保存機能
     * @param context 呼び出し元のContext
     */
    protected fun saveAll(identifier: List<GeofenceInfo>, context: Context): Boolean {
        // The whole list is written as one JSON string, replacing the previous value under mKey,
        // and the storage call's result is returned.
        return CustomGeofencePluginFunc.saveStringToLocalStorage(mKey, mGson.toJson(identifier.toList()), context)
    }

    /**
     * 取得機能
     * @param context 呼び出し元のContext
     * @return 位置情報(位置情報ID, 位置情報ステータス)のリスト
     */
    protected fun getAll(context: Context): List<GeofenceInfo> {
        // デシリアライズ
        val type = object : TypeToken<List<GeofenceInfo>>() {}.type
        // The elvis operator turns a null from Gson, as for empty input, into an empty list, so
        // callers never get null.
        return mGson.fromJson<List<GeofenceInfo>>(
            CustomGeofencePluginFunc.getGPSDataFromLocalStorage(mKey, context), type,
        ) ?: emptyList()
    }

    /**
     * 権限取得が必要なアクセス権限を返す
     * @return 権限リスト
     */
    final override fun hasPermission(): ArrayList<String> {
        // A new list is built on each call, so callers may change it.
        return arrayListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.INTERNET
        )
    }

    /**
     * ジオフェンス検知した位置情報をBroadcastreceiverで受け取る
     * @param context 呼び出し元のContext
     * @return Intent
     */
    final override fun getIntent(context: Context): Intent {
        return Intent(context, GeofenceReceiver::class.java)
    }

    /**
     * 状態を保持しておくデータクラス
     * @property identifier 位置ID
     * @property status 位置ステータス
     */
    data class GeofenceInfo(var identifier: String = "", var status: String = "")
}

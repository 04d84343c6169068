/*
 * Turns a Play services geofencing event into air-conditioner power requests, treating each
 * geofence request ID as a device serial number. checkPowerOnOff drops devices whose saved state
 * is SUSPEND and then branches on the transition: ENTER only logs, DWELL and every other
 * transition start coroutines on Dispatchers.Default. Both coroutine paths call priorConfirm to
 * refresh device info, then absorption to drop everything when at home or when location accuracy
 * is poor. Dwell then filters by pending out alarm, state change and the return-home setting
 * before calling powerRequest. Out only arms an alarm per device, and outTimerDone later repeats
 * the refresh before sending the request. Saved geofence state in GeofenceService and the
 * FTLogCreate fields are shared by all steps, so fields set early are written whenever
 * setGeofenceLog is called later.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.geofence

import air.jp.co.MitsubishiElectric.KirigamineRemote.AlarmManagerGps
import air.jp.co.MitsubishiElectric.KirigamineRemote.Config
import air.jp.co.MitsubishiElectric.KirigamineRemote.Const
import air.jp.co.MitsubishiElectric.KirigamineRemote.FTLog.FTLogCreate
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.AirConditionerManager
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.ConfirmationParam
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.GeofenceStatus
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.InfoResponse
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.ModeType
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.OnOffStatus
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils

import android.content.Context
import android.util.Log

import com.eclipsesource.json.JsonObject
import com.eclipsesource.json.JsonValue
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GeofenceDeviceController(context: Context) {

    /** コンテキストの保持 */
    private val mContext = context

    /** 通知関連 */
    private val geofenceNotification: GeofenceNotification

    /** 初期化ブロック */
    init {
        // The notification helper is built once per controller and serves error, advance-notice
        // and result notifications.
        geofenceNotification = GeofenceNotification(mContext)
    }

    /**
     * ジオフェンス種別を判定しイベント通知する.
     * @param geofenceEvent : ジオフェンスイベント
     */
    fun checkPowerOnOff(geofenceEvent: GeofencingEvent) {
        // The list may hold null entries, which are removed by filterNotNull before the request
        // IDs are read.
        val triggeringGeofences = geofenceEvent.triggeringGeofences
        val triggeringLocation = geofenceEvent.triggeringLocation
        // This accuracy is in meters and is later compared with Const.ACCURACY in absorption.
        val triggeredAccuracy = triggeringLocation.accuracy

        //ログ出力
        outputLog(geofenceEvent)

        //シリアル番号リスト取得
        val serialNumberList = triggeringGeofences.filterNotNull().map { it.requestId }


        //今動かす空調機リストを抽出
        val processTargetList = serialNumberList.filter {
            // SUSPEND is written by priorConfirm on storage-delete or 401 responses and for
            // rejected advance notices, so those devices are ignored until their state is changed
            // elsewhere.
            val geofenceState = GeofenceService.getGeofenceState(it, mContext)
            geofenceState != GeofenceStatus.SUSPEND
        }

        //空の場合は中断
        if (processTargetList.isEmpty()) {
            Log.v(Const.GEOFENCE_LOG, "処理中断")
            // On this early return only the location fields from outputLog have been set, and no
            // FT log is written.
            return
        }

        //ジオフェンスイベント種別はENTER,EXIT,DWELLの3種のみ
        when (geofenceEvent.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                // ENTER ignores the target list, so no device is controlled on entry.
                enterEvent()
            }
            // Any transition other than ENTER and DWELL falls to the else branch and is handled as
            // OUT.
            Geofence.GEOFENCE_TRANSITION_DWELL -> dwellEvent(processTargetList, triggeredAccuracy, GeofenceStatus.DWELL)
            else -> outEvent(processTargetList, triggeredAccuracy, GeofenceStatus.OUT)
        }
    }

    /** ジオフェンス進入時はFTログだけ作成する. */
    private fun enterEvent() {
        Log.v(Const.GEOFENCE_LOG, "入ったよ--")
        FTLogCreate.setGeoEvent("ENTER")
        FTLogCreate.setGeofenceRun("NotRun:GetEnterEvent")

        //ログにENTER出力
        FTLogCreate.setGeofenceLog(mContext)
    }

    /**
     * カバーエリア滞留時の挙動.
     * @param eventSerialList : 対象シリアルリスト
     * @param accuracy : 緯度経度の誤差(m)
     * @param trigger : イベント種別
     */
    private fun dwellEvent(eventSerialList: List<String>, accuracy: Float, trigger: GeofenceStatus) = CoroutineScope(Dispatchers.Default).launch {
        // launch returns a Job that checkPowerOnOff does not wait for, so the filtering and
        // requests finish after it returns.
        Log.v(Const.GEOFENCE_LOG, "滞留してるよ--")

        //情報更新からの絞り込み
        val updatedInfo = priorConfirm(eventSerialList, trigger)

        //在宅もしくは位置精度が悪い場合は処理を吸収
        val updatedSerialList = absorption(updatedInfo, accuracy)

        //タイマーが動いてる場合は除外する。
        val notTimerSerialList = updatedSerialList.filter {
            // timerCancel both tests and cancels the pending out alarm, so a device that left and
            // came back before the alarm fired loses that alarm and gets no DWELL request on this
            // event.
            !timerCancel(it, trigger)
        }

        //ジオフェンス状態が変化していない空調機は除外
        val isRunTargetList = notTimerSerialList.filter {
            // Outside the BOOT case stateCheck stores nothing, so it must run before lastConfirm
            // overwrites the saved state with DWELL.
            stateCheck(it, trigger)
        }

        //お出迎え・お出かけ設定の確認
        val lastRunTargetList = isRunTargetList.filter {
            // lastConfirm saves DWELL before reading the setting, so even a device with the
            // return-home setting off records DWELL, and the next DWELL is then skipped as
            // unchanged.
            lastConfirm(it, trigger)
        }

        //残ったリスト分リクエスト
        Log.v(Const.GEOFENCE_LOG, "生き残ったリスト：$lastRunTargetList")
        lastRunTargetList.forEach {
            // Requests are sent one device at a time inside this coroutine.
            powerRequest(it, trigger)
        }

        // The filters above may already have written FT logs for devices they dropped; this writes
        // the final one for the run.
        FTLogCreate.setGeofenceLog(mContext)
    }

    /**
     * 立ち去り時.
     * @param eventSerialList : 対象シリアルリスト
     * @param accuracy : 緯度経度の誤差(m)
     * @param trigger : イベント種別
     */
    private fun outEvent(eventSerialList: List<String>, accuracy: Float, trigger: GeofenceStatus) = CoroutineScope(Dispatchers.Default).launch {
        Log.v(Const.GEOFENCE_LOG, "出たよ--")

        //情報更新からの絞り込み
        val updatedInfo = priorConfirm(eventSerialList, trigger)

        //在宅もしくは位置精度が悪い場合は処理を吸収
        val updatedSerialList = absorption(updatedInfo, accuracy)

        //ジオフェンス状態が変化していない空調機は除外
        val lastRunTargetList = updatedSerialList.filter {
            // Only the BOOT case saves state here; OUT is stored later by lastConfirm in
            // outTimerDone, so repeated exits before the alarm fires pass this check again and
            // re-arm the alarm.
            stateCheck(it, trigger)
        }

        //残ったIDに対してアラームを起動
        Log.v(Const.GEOFENCE_LOG, "生き残ったリスト：$lastRunTargetList")
        lastRunTargetList.forEach {
            // The power request is deferred: outTimerDone sends it when this alarm, set with
            // Config.alarmInterval, fires.
            AlarmManagerGps.setAlarmManager(mContext, Config.alarmInterval, it)

            //FTログ作成
            FTLogCreate.setGeofenceRun("NotRun:GetOutEvent")
            FTLogCreate.setGeofenceLog(mContext)

        }

    }

    /**
     * リクエスト前に情報を更新し、どのデバイスを動かすか事前選定する.
     * @param eventSerialList : 対象シリアルリスト
     * @param trigger : イベント種別
     * @return INFOレスポンス付随の空調機パラメータリスト（制御対象リスト）
     */
    private suspend fun priorConfirm(eventSerialList: List<String>, trigger: GeofenceStatus): List<ConfirmationParam> {

        //FTLog用のイベント種別設定
        FTLogCreate.setGeoEvent(trigger.toString())

        // The shared manager instance supplies device info and settings for every step.
        val manager = AirConditionerManager.instance

        //インフォリクエスト&各種パラメータ取得
        val (infoRet, params) = manager.update(eventSerialList, mContext)

        //INFOレスポンスごとの処理
        return when (infoRet) {

            // For OFF-type triggers only devices whose go-out setting is on get notified; for
            // other triggers every device does. Example: two devices, an OFF trigger, one with
            // go-out on, gives one notification. All devices are then set to SUSPEND.
            InfoResponse.STORAGE_DELETE, InfoResponse.AUTHENTICATION_401 -> {

                params.forEach {
                    if (trigger.req == OnOffStatus.OFF) {
                        if (getDeviceGoOutSet(it.serialNo)) {
                            geofenceNotification.errorRareCaseNotice("", trigger)
                        }
                    } else {
                        geofenceNotification.errorRareCaseNotice("", trigger)
                    }
                }

                //止めておくのでSUSPENDにする。
                GeofenceService.saveGeofenceState(
                        params.map {
                            it.serialNo
                        },
                        GeofenceStatus.SUSPEND,
                        mContext
                )

                // The empty list stops dwellEvent and outEvent, and makes outTimerDone return
                // after cancelling its alarm.
                listOf()

            }

            // NG notifies by the same rule but does not suspend, so a later event tries these
            // devices again.
            InfoResponse.NG -> {

                params.forEach {
                    if (trigger.req == OnOffStatus.OFF) {
                        if (getDeviceGoOutSet(it.serialNo)) {
                            geofenceNotification.errorNotification("", trigger)
                        }
                    } else {
                        geofenceNotification.errorNotification("", trigger)
                    }
                }
                listOf()
            }

            // advanceNotice returning true removes the device from this run, and only removed
            // devices are checked for suspension.
            InfoResponse.OK -> {

                //事前通知の対象は除外
                val executeList = params.filter { param ->
                    !geofenceNotification.advanceNotice(param, trigger)
                }

                //除外した空調機のうち、削除済み・外出時操作不可・ホーム変更ありのものはSUSPENDにする
                val deviceList = params - executeList
                // Example: with A, B and C, if B and C are removed and only B is deleted, B
                // becomes SUSPEND while C is just skipped this time.
                val rejectedDeviceIds = deviceList.filter { row ->
                    row.isDelete || !row.outsideOperation || row.changeHome
                }.map { row -> row.serialNo }

                if (rejectedDeviceIds.isNotEmpty()) {
                    GeofenceService.saveGeofenceState(rejectedDeviceIds, GeofenceStatus.SUSPEND, mContext)

                }

                executeList

            }

        }


    }

    /**
     * 外出時設定を取得する.
     * @param serialNo : シリアル番号
     * @return 外出時設定
     */
    private fun getDeviceGoOutSet(serialNo: String): Boolean {
        // Looks up the stored GPS settings JSON by serial and reads the go-out flag. It returns
        // false when the settings, the device entry or its GPS_INFO object is missing, and
        // getBoolean also defaults to false.
        val gpsSettingInfo: JsonObject? = Utils.getGpsSettingInfo(mContext)
        if (gpsSettingInfo != null) {
            val deviceInfo: JsonValue? = gpsSettingInfo[serialNo]
            if (deviceInfo != null && deviceInfo.isObject) {
                if (deviceInfo.asObject()[Const.GPS_INFO]?.isObject == true) {
                    return deviceInfo.asObject()[Const.GPS_INFO].asObject().getBoolean(Const.GPS_GO_OUT_SET, false)
                }
            }
            return false
        }
        return false
    }

    /**
     * ホーム時、主要条件を確認し該当IDに対して処理を吸収する.
     * @param confirmData : ConfirmationParamリスト
     * @param accuracy : 緯度経度誤差(m)
     * @return 残ったシリアル番号リスト
     */
    private suspend fun absorption(confirmData: List<ConfirmationParam>, accuracy: Float): List<String> {

        //自宅もしくは在宅の場合は吸収
        val isInside = Utils.isInside(confirmData, mContext)
        // The in-home result is logged even when Config.IgnoreHomeResult makes it have no effect.
        FTLogCreate.setIsInside(isInside)

        //在宅結果を無視する設定でなければ吸収
        if (!Config.IgnoreHomeResult) {
            // With Config.IgnoreHomeResult set, the in-home result never stops processing.
            if (isInside) {
                //FTログ作成
                FTLogCreate.setGeofenceLog(mContext)

                // The in-home test covers the whole list at once, so one true result drops every
                // device in this event.
                return listOf()
            }
        }


        //位置精度が悪い場合は吸収
        if (accuracy >= Const.ACCURACY) {
            // An accuracy equal to Const.ACCURACY also counts as poor, because the test is >=.
            FTLogCreate.setGeofenceRun("NotRun:OverAccuracy")
            FTLogCreate.setGeofenceLog(mContext)
            return listOf()
        }

        // Only the serial numbers go on; the remaining parameters are read again from the manager
        // later.
        return confirmData.map { param ->
            param.serialNo
        }

    }

    /**
     * ジオフェンス状態を確認し、ジオフェンス種別が変化したときにtrue.
     * @param serial : シリアル番号
     * @param trigger : イベント種別
     * @return true : ジオフェンス稼働
     */
    private fun stateCheck(serial: String, trigger: GeofenceStatus): Boolean {

        //エリア半径を予め取得
        FTLogCreate.setAreaRadius(AirConditionerManager.instance.getAreaRadius(serial))

        //初回起動時は状態を保存するだけにする。
        val geofenceState = GeofenceService.getGeofenceState(serial, mContext)
        // In the BOOT state the first DWELL or OUT only records the trigger, so that first event
        // never sends a request.
        if (geofenceState == GeofenceStatus.BOOT) {
            FTLogCreate.setGeoEvent("$trigger:FirstBoot")
            GeofenceService.saveGeofenceState(listOf(serial), trigger, mContext)
            return false
        }

        //ジオフェンスイベントの状態と前回リクエストされたギオフェンスイベントの状態が異なる場合のみ実行する。（チャタリング対策）
        //geofencestateがGeoEventと同じか
        if (geofenceState == trigger) {
            // Chattering guard. Example: saved DWELL plus a DWELL event is skipped; saved OUT plus
            // a DWELL event goes on.
            FTLogCreate.setGeofenceRun("NotRun:GeoStateIs$trigger")

            return false
        }

        return true
    }

    /**
     * ジオフェンス状態を保存し、アプリ内の復帰先設定を参照する.
     * @param serial: シリアル番号
     * @param trigger : イベント種別
     * @return true:ジオフェンス稼働
     */
    private fun lastConfirm(serial: String, trigger: GeofenceStatus): Boolean {

        //ジオフェンス状態の保存
        GeofenceService.saveGeofenceState(listOf(serial), trigger, mContext)

        val manager = AirConditionerManager.instance
        // Pairs the relevant setting with its FT log reason; SUSPEND and any other status give
        // false, the latter with an empty reason.
        val (toggle, str) = when (trigger) {
            GeofenceStatus.SUSPEND -> false to "NotRun:SUSPEND"
            GeofenceStatus.DWELL -> manager.getReturnHomeSet(serial) to "NotRun:WelcomeHomeOnIsOff"
            GeofenceStatus.OUT -> manager.getGoOutSet(serial) to "NotRun:GoOutOffIsOff"
            else -> false to ""
        }

        //お出迎え設定確認
        if (!toggle) {
            //FTログ作成
            FTLogCreate.setGeofenceRun(str)
            FTLogCreate.setGeofenceLog(mContext)
            // The state saved above stays in place even though nothing runs.
            return false
        } else {
            Log.v(Const.GEOFENCE_LOG, "toggle:$toggle")
            // toggle is always true at this point.
            return toggle
        }

    }

    /**
     * outタイマー満了時の処理.
     * @param serial : シリアル番号
     * @param trigger : イベント種別
     */
    fun outTimerDone(serial: String, trigger: GeofenceStatus) = CoroutineScope(Dispatchers.Default).launch {
        // It returns the launched Job without waiting for it; the alarm and FT log event time are
        // handled per serial.
        Log.v(Const.GEOFENCE_LOG, "outタイマーが満了")

        //FTログのイベント時刻設定
        FTLogCreate.setEventTime()

        /// 空調機ごとに情報を更新し生存状態を確認
        val params = priorConfirm(listOf(serial), trigger)
        // priorConfirm sets the trigger as the event, so the timer's marker is set after it.
        FTLogCreate.setGeoEvent("OUTTIMER")

        //アラームを取り消し、取り消せなかった場合は終了
        val cancelRet = AlarmManagerGps.cancelAlarmManager(mContext, serial)
        // False means no alarm was pending, for example because a DWELL cancelled it through
        // timerCancel. priorConfirm has already run by then and may have notified or suspended the
        // device.
        if (!cancelRet) {
            Log.v(Const.ALARM_LOG, "canceled id:$serial")
            return@launch
        }

        //対象がなければ終了
        if(params.isEmpty()){
            // params is empty after NG, storage-delete or 401 responses, or when an advance notice
            // removed the device. absorption is not applied on this path.
            return@launch
        }

        //お出迎え・お出かけ設定の確認
        if(!lastConfirm(serial, trigger)) {
            // lastConfirm saves the trigger state even when it returns false.
            return@launch
        }

        //空調機ごとにリクエストを送信
        powerRequest(serial, trigger)

        //FTログ作成
        FTLogCreate.setGeofenceLog(mContext)
    }

    /**
     * エアコン制御リクエスト.
     * @param serial : シリアル番号
     * @param trigger : イベント種別
     */
    private suspend fun powerRequest(serial: String, trigger: GeofenceStatus) {

        val manager = AirConditionerManager.instance
        // The name is read before the request; temperatures, mode and message are read after it.
        val deviceName = manager.getDeviceName(serial)

        //ON/OFFリクエスト
        val ret = manager.gpsControlRequest(serial, trigger.req, mContext)

        //お出迎え通知用の必要要素を取得する
        val roomTemp = manager.getRoomTemperature(serial)
        val returnMode = manager.getReturnHomeOnMode(serial)
        // WARM uses the warm return-home temperature, and every other mode uses the cool one.
        val returnHomeTemp = if (returnMode == ModeType.WARM) {
            manager.getReturnHomeWarmTemperature(serial)
        } else {
            manager.getReturnHomeCoolTemperature(serial)
        }
        val msg = manager.getErrMsg(serial)
        // The request result and the device values are passed to the notification, which reports
        // the outcome for this trigger.
        geofenceNotification.powerRequestNotice(ret, deviceName, roomTemp, returnMode, returnHomeTemp, msg, manager.getDeviceOperationSummary(serial, mContext), trigger)

    }

    /**
     * アラームを取り消し、実行中だったかを返す.
     * @param serial : シリアル番号
     * @param trigger : イベント種別
     * @return true : アラーム実行中だった
     */
    private suspend fun timerCancel(serial: String, trigger: GeofenceStatus): Boolean {
        // The cancel result doubles as the check for whether an alarm was pending.
        val isRunning = AlarmManagerGps.cancelAlarmManager(mContext, serial)
        if (isRunning) {
            FTLogCreate.setGeofenceRun("NotRun:30minAlarmIsRunning")
            FTLogCreate.setGeofenceLog(mContext)
        }
        Log.v(Const.GEOFENCE_LOG, "out alarm cancel id:$serial, execute:$isRunning")
        return isRunning
    }

    /**
     * 受信した位置情報をFTログに設定する.
     * @param geofenceEvent : ジオフェンスイベント
     */
    private fun outputLog(geofenceEvent: GeofencingEvent) {
        // Records the event's coordinates and accuracy in the FT log fields so that later
        // setGeofenceLog calls include them.
        val latitude = geofenceEvent.triggeringLocation.latitude
        val longitude = geofenceEvent.triggeringLocation.longitude
        val accuracy = geofenceEvent.triggeringLocation.accuracy
        val triggeringGeofences = geofenceEvent.triggeringGeofences
        FTLogCreate.setGeoLocation(latitude, longitude)
        FTLogCreate.setGeoAccuracy(accuracy)
        Log.v(Const.GEOFENCE_LOG, "レシーブしたリスト：$triggeringGeofences")
    }

}

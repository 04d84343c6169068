/*
 * Builds geofence notification titles and messages and posts them through a SettingNotification
 * set up with a fixed channel, group and request code. Each public method picks a message from its
 * inputs, then hands the title and message to exec. exec drops the notification when either string
 * is empty, and otherwise gives it a rolling id. The title always comes from getNotifyTitle, which
 * inserts the device name and a label chosen by trigger.req. The id counter lives in the companion
 * object, so every instance shares it.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.geofence

import air.jp.co.MitsubishiElectric.KirigamineRemote.Const
import air.jp.co.MitsubishiElectric.KirigamineRemote.R
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.AirconOperationSummary
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.ConfirmationParam
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.ControlResponse
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.GeofenceStatus
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.ModeType
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.OnOffStatus
import air.jp.co.MitsubishiElectric.KirigamineRemote.notification.SettingNotification

import android.content.Context
import android.util.Log

class GeofenceNotification(context: Context) {
    private val mContext = context
    private val CHANNEL_ID: String = "Geofence"
    private val NAME: String = context.getString(R.string.geofence_notification_channel_name)
    private val GROUP: String = "Geofence"
    private val REQUEST_CODE: Int = 1
    /**
     * Properties initialize in declaration order, so CHANNEL_ID, NAME, GROUP and REQUEST_CODE are
     * already set when this is built.
     */
    private val notificationManager =
        SettingNotification(
            mContext,
            CHANNEL_ID,
            NAME,
            GROUP,
            REQUEST_CODE
        )

    /**
     * Returns false without posting only when the title or the message string is empty.
     */
    fun errorNotification(deviceName: String, trigger: GeofenceStatus): Boolean =
        exec(
            getNotifyTitle(deviceName, trigger),
            mContext.getString(R.string.error_common_communication_failure)
        )

    fun errorRareCaseNotice(deviceName: String, trigger: GeofenceStatus): Boolean =
        exec(getNotifyTitle(deviceName, trigger), mContext.getString(R.string.rare_case))

    fun advanceNotice(param: ConfirmationParam, trigger: GeofenceStatus): Boolean {
        // The first matching flag wins, so a param with both isDelete and changeHome true gets the
        // delete message. The outsideOperation test is negated: its message appears when
        // outsideOperation is false.
        val message = if (param.isDelete) {
            mContext.getString(R.string.adapter_delete)
        } else if (!param.outsideOperation) {
            mContext.getString(R.string.out_of_home_operation)
        } else if (param.changeHome) {
            mContext.getString(R.string.home_location_change)
        } else if (param.firmwareUpdate) {
            mContext.getString(R.string.adapter_updating)
        } else {
            ""
        }
        // When no flag matches, the message is "", so exec posts nothing and returns false.
        return exec(getNotifyTitle(param.deviceName, trigger), message)
    }

    fun powerRequestNotice(
        res: ControlResponse,
        deviceName: String,
        roomTemp: Int,
        reqMode: ModeType,
        reqTemp: Int,
        errorMsg: String,
        operationSummary: AirconOperationSummary,
        trigger: GeofenceStatus
    ): Boolean {
        // The value is split at the last digit, so 235 becomes "23.5". The same applies to reqTemp
        // below.
        val strRoomTemp = "${roomTemp / 10}.${roomTemp % 10}"
        // Every mode other than COOL takes the warm string.
        val strReqMode =
            mContext.getString(if (reqMode == ModeType.COOL) R.string.cool else R.string.warm)
        val strReqTemp = "${reqTemp / 10}.${reqTemp % 10}"
        // True only when the trigger requests ON. It chooses the on or off wording for OK and
        // VIRTUALLY_OK.
        val status = (trigger.req == OnOffStatus.ON)
        // COOL takes the high label and other modes the low one. It fills a slot in the ON message
        // next to room temperature, mode and target.
        val higher =
            mContext.getString(
                if (reqMode == ModeType.COOL) R.string.high else R.string.low
            )
        val message: String = when (res) {
            ControlResponse.OK -> {
                if (status)
                    mContext.getString(
                        R.string.geofence_operation_notify_message_on,
                        strRoomTemp,
                        higher,
                        strReqMode,
                        strReqTemp
                    )
                else mContext.getString(R.string.geofence_operation_notify_message_off)
            }
            ControlResponse.VIRTUALLY_OK -> {
                if (status)
                    mContext.getString(R.string.geofence_notify_only_message_on, strRoomTemp)
                else getPowerRequestNoticeVirtuallyOkOffMessage(operationSummary)
            }
            ControlResponse.WITHIN_RANGE ->
                mContext.getString(R.string.outside_temperature_conditions, strRoomTemp)
            ControlResponse.WITHIN_RANGE_CANCEL ->
                mContext.getString(
                    R.string.outside_temperature_conditions_cancel,
                    strRoomTemp
                )
            // OPERATOR_REJECT and NG insert the same ON/other label that getNotifyTitle puts in
            // the title.
            ControlResponse.OPERATOR_REJECT ->
                mContext.getString(R.string.operation_reject, getGpsServiceName(trigger))
            ControlResponse.CONDITION_ABNORMAL ->
                mContext.getString(R.string.adapter_status)
            ControlResponse.CONDITION_IT_STATUS ->
                mContext.getString(R.string.adapter_it_status)
            ControlResponse.NG ->
                mContext.getString(
                    R.string.error_communication_failure,
                    getGpsServiceName(trigger)
                )
            ControlResponse.CONDITION_NG, ControlResponse.OPERATOR_GET_NG,
            ControlResponse.AUTHENTICATION_401 -> {
                // 想定しないエラーの時には汎用的なメッセージを表示
                mContext.getString(R.string.error_common_communication_failure)
            }
            // An empty message makes exec skip the notification and return false.
            ControlResponse.UNNECESSARY -> {
                // すでに電源を入れてある場合はメッセージを表示しない
                Log.v(Const.GEOFENCE_LOG, "すでに電源を" + trigger.req + "しています")
                ""
            }
            else -> {
                // Any unlisted response throws IllegalStateException, so a new ControlResponse
                // value needs its own branch here.
                error("想定していないルート：$res 対応漏れ、仕様確認")
            }
        }

        return exec(getNotifyTitle(deviceName, trigger), message)
    }

    /**
     * When value is non-empty, a space is prepended so it stays apart from mode; for example, "26"
     * is passed as " 26". An empty value is passed unchanged.
     */
    fun getPowerRequestNoticeVirtuallyOkOffMessage(operationSummary: AirconOperationSummary): String =
        if (operationSummary.value != "") {
            mContext.getString(
                R.string.geofence_notify_only_message_off,
                operationSummary.mode,
                " " + operationSummary.value,
                operationSummary.unit
            )
        } else {
            mContext.getString(
                R.string.geofence_notify_only_message_off,
                operationSummary.mode,
                operationSummary.value,
                operationSummary.unit
            )
        }

    /**
     * ON gives one label, and every other req value, OFF included, gives the other.
     */
    private fun getGpsServiceName(trigger: GeofenceStatus) =
        when (trigger.req) {
            OnOffStatus.ON -> {
                mContext.getString(R.string.return_home)
            }
            else -> {
                mContext.getString(R.string.go_out)
            }
        }

    private fun getNotifyTitle(deviceName: String, trigger: GeofenceStatus): String =
        mContext.getString(R.string.notify_title, getGpsServiceName(trigger), deviceName)

    private fun exec(title: String, message: String): Boolean {
        if (title.isEmpty() || message.isEmpty()) {
            return false
        }
        // The id is read before the increment, so the first notification uses 0 and the ids run 0
        // to 999.
        val id = countID
        setCountID(countID + 1)
        notificationManager.doNotification(title, message, id)
        return true
    }

    companion object {
        private var countID = 0
        private fun setCountID(id: Int) {
            // An id of 1000 or more resets to 0, so after 999 the next notification gets id 0.
            countID = if (id >= 1000) {
                0
            } else {
                id
            }
        }
    }
}

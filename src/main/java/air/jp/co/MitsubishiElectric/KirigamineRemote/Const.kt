/*
 * Gathers compile-time constants in a companion object, read as Const.NAME without an instance;
 * the alarm classes use ALARM_LOG and the two GEOFENCE_ALARM bounds.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote

class Const {
  companion object {
    const val SETTING_REQUEST_LOG = "SettingRequest"
    const val GET_REQUEST_LOG = "GetRequest"
    const val SMART_LOG = "Smart"
    const val GEOFENCE_LOG = "GeofenceTest"

    const val LOGIN_ID_KEY = "loginIdKey"
    const val PASSWORD_KEY = "passwordKey"
    const val OPERATOR_KEY = "operatorKey"

    const val HOME_LOCATION_LAT_KEY = "HomeLocationLat"
    const val HOME_LOCATION_LNG_KEY = "HomeLocationLng"

    const val GEOFENCE_STATE_KEY = "GeofenceStateKey"
    const val ACTIVITY_STATE_KEY = "ActivityStateKey"

    const val GPS_DATA_KEY = "GPSData"

    const val HTTP_UTIL_LOG = "HttpUtil"


    const val GPS_INFO = "gpsInfo"
    const val GPS_GO_OUT_SET = "goOutSet"
    const val GPS_RETURN_HOME_SET = "returnHomeSet"

    const val GEOFENCE_CODE = 0

    const val OPERATOR_NAME = "operatorName"
    const val DEVICE_INFO = "deviceInfo"
    const val DEVICE_NAME = "deviceName"

    const val VENTILATION_TIME_ZONE_SWITCH = "ventilationTimeZoneSwitch"
    const val VENTILATION_TIME_START = "ventilationTimeStart"
    const val VENTILATION_TIME_END = "ventilationTimeEnd"
    const val VENTILATION_NOTIFICATION_SWITCH = "ventilationNotificationSwitch"

    /**
     * Log tag shared by AlarmManagerGps and AlarmBroadcastReceiverGps.
     */
    const val ALARM_LOG = "ALARM_LOG"
    // ALARMのID上下限
    const val GEOFENCE_ALARM_MIN = 1000
    /**
     * Both bounds are inclusive: AlarmManagerGps hands out codes 1000 through 1020, twenty-one in
     * all, and resets its counter to MIN once it passes MAX.
     */
    const val GEOFENCE_ALARM_MAX = 1020

    const val ACCURACY = 500

    const val ACCESS_TOKEN = "accessToken"
    const val ID_TOKEN = "idToken"
    const val REFRESH_TOKEN = "refreshToken"

  }
}

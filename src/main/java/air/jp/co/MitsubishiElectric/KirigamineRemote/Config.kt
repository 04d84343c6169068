package air.jp.co.MitsubishiElectric.KirigamineRemote

/**
 * 設定値
 */
class Config {
  companion object {

    /**
     * These are vars with private setters, so only the companion can change them. The base URL
     * comes from the system property aircon.cloudUrl when it is set.
     */
    var _URL = System.getProperty("aircon.cloudUrl") ?: "https://api.vendor.example/itot/rac/"
      private set
    var SMART_URL = _URL + "smart"
      private set
    var SET_URL = _URL + "set"
      private set
    var GET_URL = _URL + "get"
      private set

    //PROD
    var appClientId = "YOUR_APP_CLIENT_ID"
      private set
    var cognitoDomain = System.getProperty("aircon.signInDomain") ?: "https://userpool.auth.example"
      private set

    public var useLocalMode: Boolean = false
    /**
     * Recomputed on every read. It is 60,000 ms (1 min) while useLocalMode is true and 1,800,000
     * ms (30 min) otherwise, so toggling the mode changes later values.
     */
    public val alarmInterval
        get() = if (useLocalMode) {
            60_000L //1min
        } else {
            60_000L * 30 //30min
    }

    val IgnoreHomeResult = false

    // アルバム内にフォルダを作成しGPS位置推定のログを作成
    val createGpsLogFlag = false // GPS位置情報の推定ログを作成する

    val useLocalLocationData = false             // ローカルのテキストファイルを使って位置情報を模擬的に再現する
    var LOCAL_TEST_LOCATION_CSV_FILE_NAME = "location_test"  // ローカルのテキストファイル名 assetsフォルダ下
      private set
    var gpsFieldtestURL = "https://fieldtest-api.example/api/gps-fieldtest"
      private set
  }
}

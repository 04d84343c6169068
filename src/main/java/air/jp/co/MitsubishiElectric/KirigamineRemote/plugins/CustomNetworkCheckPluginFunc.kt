/*
 * Answers connectivity questions for the plugin layer and can pin the whole process to Wi-Fi.
 * netWorkCheck reports general connectivity, and isConnectedWifi scans every network for a
 * connected Wi-Fi one. getSSID returns the current Wi-Fi name only when the fine-location
 * permission check passes. forceUseWifiNetworkOnly and cancelUseWifiNetworkOnly share the cached
 * forceUseWifiNetworkOnlyCallback: each force call replaces the previous registration, and a
 * cancel call unregisters it, unbinds the process and clears the cache.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import org.apache.cordova.CallbackContext

object CustomNetworkCheckPluginFunc {
    /*
     * ネットワーク接続チェック
     */
    @Suppress("DEPRECATION")
    fun netWorkCheck(mContext: Context): Boolean {
        val connectivityManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val isConnected:         Boolean

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, the active network counts as connected if it uses Wi-Fi,
            // cellular or Ethernet transport; having no active network or no capabilities gives
            // false. Validation is not checked on this path.
            isConnected = connectivityManager.activeNetwork?.let { network ->
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)

                networkCapabilities?.let {
                    it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || it.hasTransport(
                            NetworkCapabilities.TRANSPORT_ETHERNET)
                } ?: false
            } ?: false
        }else{

            val networkCapabilities = connectivityManager.getAllNetworks()
                .mapNotNull { connectivityManager.getNetworkCapabilities(it) }

            // Below API 23, the result is true if at least one known network has both the INTERNET
            // and VALIDATED capabilities.
            isConnected = networkCapabilities.filter {
                it.hasCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }.isNotEmpty()
        }

        return isConnected
    }

    /*
     * wifi接続チェック
     */
    @Suppress("DEPRECATION")
    fun isConnectedWifi(mContext: Context): Boolean {
        var isWifiConfirm = false
        val connectivityManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.allNetworks.forEach { network ->
            val networkInfo = connectivityManager.getNetworkInfo(network)
            if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                // OR-ing keeps the result true once any Wi-Fi network is found connected, so with
                // two Wi-Fi entries, one connected and one not, the result is true.
                isWifiConfirm = isWifiConfirm || networkInfo.isConnected
            }
        }

        return isWifiConfirm
    }

    /*
    SSID取得
     */
    fun getSSID(mContext: Context, mActivity: Activity):String {
        val neededPermission: ArrayList<String> = ArrayList()
        neededPermission.add(Manifest.permission.ACCESS_FINE_LOCATION)

        // パーミッションチェック
        var ssid = ""

        // Without the permission, the empty string is returned instead of the SSID.
        if (CustomOSSettingPluginFunc.checkPermission(mActivity, neededPermission)) {
            ssid = getSSID(mContext)
        }

        return ssid
    }

    @Suppress("DEPRECATION")
    fun getSSID(mContext: Context):String {
        val manager = mContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // removeSurrounding strips the quotes only when both ends have them, so a quoted name such
        // as "Home" becomes Home, and an unquoted name is left unchanged.
        val info = manager.connectionInfo

        // SSID前後の引用符を削除
        return info.ssid.removeSurrounding("\"")
    }

    /**
     * Holds the callback from the latest forceUseWifiNetworkOnly call, so that the next call or
     * cancelUseWifiNetworkOnly can unregister it.
     */
    var forceUseWifiNetworkOnlyCallback: ConnectivityManager.NetworkCallback? = null

    fun forceUseWifiNetworkOnly(mContext: Context, callbackContext: CallbackContext) {
        val cm = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // onAvailable runs for a Wi-Fi network matching the request. Binding sends the process's
        // network traffic over that network, and success is reported to the caller from this
        // callback.
        val forceUseWifiNetworkOnlyCallback = object : ConnectivityManager.NetworkCallback() {
            @SuppressLint("NewApi")
            override fun onAvailable(network: Network) {
                cm.bindProcessToNetwork(network)
                callbackContext.success()
            }
        }

        // Wi-Fi設定
        val builder = NetworkRequest.Builder()
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

        // Callbackをキャッシュして登録(前回のCallbackは解除する)
        this.forceUseWifiNetworkOnlyCallback?.let { cm.unregisterNetworkCallback(it) }
        // Because the previous callback is unregistered first, this object keeps at most one Wi-Fi
        // callback registered, and that one is the callback cancelUseWifiNetworkOnly will remove.
        this.forceUseWifiNetworkOnlyCallback = forceUseWifiNetworkOnlyCallback
        cm.registerNetworkCallback(
            builder.build(),
            forceUseWifiNetworkOnlyCallback
        )
    }
    @SuppressLint("NewApi")
    fun cancelUseWifiNetworkOnly(mContext: Context, callbackContext: CallbackContext) {
        val cm = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (forceUseWifiNetworkOnlyCallback != null) {
            // Wi-Fi接続制限を解除
            cm.unregisterNetworkCallback(forceUseWifiNetworkOnlyCallback!!)
        }
        // Passing null clears any process binding so the default network is used again; this runs
        // even when no callback was cached.
        cm.bindProcessToNetwork(null)
        forceUseWifiNetworkOnlyCallback = null
        callbackContext.success()
    }
}

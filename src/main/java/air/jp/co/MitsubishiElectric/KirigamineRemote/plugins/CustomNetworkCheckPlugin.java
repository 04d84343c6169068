/*
 * Cordova plugin that reports network state to the web layer through CustomNetworkCheckPluginFunc,
 * using the context and activity captured in initialize. The connectivity and Wi-Fi checks are
 * sent as the strings "true" or "false", not as booleans. getSSID combines the Wi-Fi flag and the
 * SSID into one JSON string. The two Wi-Fi-only actions hand the callback to the helper, which
 * answers on its own.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins;

import android.app.Activity;
import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomNetworkCheckPlugin extends CordovaPlugin {
    private static final String TAG = "NetworkCheckPlugin";
    private Context mContext = null;
    private Activity mActivity = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mContext = cordova.getContext();
        mActivity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("netWorkCheck")) {
            // Boolean.toString turns the check into the text "true" or "false" before it is sent.
            Boolean isConnected = CustomNetworkCheckPluginFunc.INSTANCE.netWorkCheck(mContext);

            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    isConnected.toString()
            ));

            return true;
        } else if (action.equals("isConnectedWifi")) {
            Boolean isConnected = CustomNetworkCheckPluginFunc.INSTANCE.isConnectedWifi(mContext);
            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    isConnected.toString()
            ));
            return true;
        } else if (action.equals("getSSID")) {

            // The result is serialized text like {"isConnectedWifi":"true","ssid":"..."}, with
            // both values as strings. The flag and the SSID come from two separate helper calls.
            JSONObject json = new JSONObject();
            Boolean connectedWifi = CustomNetworkCheckPluginFunc.INSTANCE.isConnectedWifi(mContext);
            String ssid = CustomNetworkCheckPluginFunc.INSTANCE.getSSID(mContext, mActivity);
            json.put("isConnectedWifi", connectedWifi.toString());
            json.put("ssid", ssid);
            String result = json.toString();

            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    result
            ));
            return true;
        } else if (action.equals("forceUseWifiNetworkOnly")) {
            // execute returns true at once. When the callback is answered depends on the helper.
            CustomNetworkCheckPluginFunc.INSTANCE.forceUseWifiNetworkOnly(mContext, callbackContext);
            return true;
        } else if (action.equals("cancelUseWifiNetworkOnly")) {
            CustomNetworkCheckPluginFunc.INSTANCE.cancelUseWifiNetworkOnly(mContext, callbackContext);
            return true;
        }

        return false;
    }
}

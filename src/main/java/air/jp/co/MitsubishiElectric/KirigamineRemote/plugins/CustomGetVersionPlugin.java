/*
 * Cordova plugin that answers "getVersionApp" with a fixed app version and the Android release
 * string from Build.VERSION.RELEASE. Other actions return false.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins;

import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomGetVersionPlugin extends CordovaPlugin {

    private static final String TAG = "GetVersionPlugin";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getVersionApp")) {
            JSONObject json = new JSONObject();
            json.put("appVersion", "5.3.1");
            json.put("osVersion", Build.VERSION.RELEASE);
            // The JSON object is sent as serialized text, so the web side receives one string
            // holding both fields and must parse it.
            String result = json.toString();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));

            return true;
        }
        return false;
    }
}

/*
 * Cordova plugin that writes a debug log entry when Cordova initializes it. Its execute returns
 * true for every action name and sends nothing through the callback, so each call is reported as
 * handled but gets no result.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class CustomHttpPlugin extends CordovaPlugin {

    private static final String TAG = "CustomHttpPlugin";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.d(TAG, "Initializing CustomHttpPlugin");
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        return true;
    }
}

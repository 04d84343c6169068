/*
 * Cordova plugin that reads and writes strings in local storage through
 * CustomLocalStoragePluginFunc, using the context captured in initialize. Both actions read a JSON
 * string from the first argument and answer with an OK result.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomLocalStoragePlugin extends CordovaPlugin {
    private static final String TAG = "LocalStoragePlugin";
    private Context mContext = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mContext = cordova.getContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("getStringFromLocalStorage")) {
            // args[0] is itself JSON array text such as ["a","b"]. It is parsed and copied into a
            // String[] in the same order before the lookup, and invalid text throws JSONException
            // out of execute.
            String tmp = args.getString(0);
            JSONArray data = new JSONArray(tmp);
            String[] items = new String[data.length()];
            for (int idx = 0; idx < data.length(); idx++) {
                items[idx] = data.getString(idx);
            }
            String value = CustomLocalStoragePluginFunc.INSTANCE.getStringFromLocalStorage(items, mContext);
            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    value
            ));
            return true;
        } else if (action.equals("saveStringToLocalStorage")) {
            // args[0] is JSON object text with "key" and "data" fields. The OK result carries no
            // value and is sent once the save call returns.
            String data = args.getString(0);
            JSONObject keyData = new JSONObject(data);
            String key = keyData.getString("key");
            String item = keyData.getString("data");
            CustomLocalStoragePluginFunc.INSTANCE.saveStringToLocalStorage(key, item, mContext);

            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK
            ));

            return true;
        }

        return false;
    }
}

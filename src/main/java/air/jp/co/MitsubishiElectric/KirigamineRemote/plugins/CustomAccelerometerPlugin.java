/*
 * Cordova plugin that tells the web layer whether the system auto-rotate setting is on. execute
 * uses the context captured in initialize to read Settings.System.ACCELEROMETER_ROTATION and sends
 * the integer back as an OK result. Only one action name is handled, and any other returns false.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins;

import android.content.Context;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CustomAccelerometerPlugin extends CordovaPlugin {

    private static final String TAG = "AccelerometerPlugin";
    private Context mContext = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mContext = cordova.getContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getSettingsDisplayAutoRotateScreen")) {

            // The value starts at 0, so if the setting is missing the caught
            // SettingNotFoundException leaves 0 (rotation off) and the call still succeeds.
            int accelerometerRotation = 0;
            try {
                accelerometerRotation = Settings.System.getInt(
                        mContext.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION
                );
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    accelerometerRotation
            ));

            return true;
        }

        return false;
    }
}

/*
 * Cordova plugin that reports the device position and whether location services are on. Both go
 * through a CustomGeolocationPluginFunc built in initialize from the activity, so execute relies
 * on initialize having run first. getCurrentPosition answers asynchronously through two callbacks,
 * while isLocationServiceEnable answers at once with a boolean.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class CustomGeolocationPlugin extends CordovaPlugin {

    private static final String TAG = "CustomGeolocationPlugin";
    private CustomGeolocationPluginFunc geolocationPluginFunc;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        geolocationPluginFunc = new CustomGeolocationPluginFunc(cordova.getActivity());

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        if (action.equals("getCurrentPosition")) {
            // The success lambda forwards the position as an OK result, and the failure lambda
            // forwards the error code as the integer of an ERROR result. Both return null because
            // the callback types expect a return value. execute returns true immediately, before
            // either lambda fires.
            geolocationPluginFunc.getCurrentPosition(position -> {
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.OK,
                        position
                ));
                return null;
            }, errorCode -> {
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR,
                        errorCode.intValue()
                ));
                return null;
            });

            return true;
        } else if (action.equals("isLocationServiceEnable")) {
            boolean isEnable = geolocationPluginFunc.isLocationServiceEnable();
            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    isEnable
            ));

            return true;
        }

        return false;
    }

}

/*
 * Holds details of a launch from a push notification in static fields and hands them to the web
 * layer on request. Native code fills the fields through the static setters. Because the fields
 * are static, every instance sees the same values, which persist until they are overwritten.
 * execute logs the requested value at verbose level and sends it as an OK result. Three action
 * names are handled, and others return false.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CustomGetPushInfoPlugin extends CordovaPlugin {

    private static final String TAG = "GetPushInfoPlugin";

    /**
     * With the defaults false and empty strings, a launch not started from a notification reads
     * correctly until the setters are called.
     */
    public static boolean isStartFromPush = false;
    public static String pushMessageId = "";
    public static String serialNo = "";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Null is stored as "" so execute always sends a string. setPushMessageId follows the same
     * rule.
     */
    public static void setSerialNo(String serialNo) {
        if (serialNo == null) {
            CustomGetPushInfoPlugin.serialNo = "";
            return;
        }
        CustomGetPushInfoPlugin.serialNo = serialNo;
    }

    public static void setIsStartFromPush(boolean isStartFromPush) {
        CustomGetPushInfoPlugin.isStartFromPush = isStartFromPush;
    }

    public static void setPushMessageId(String pushMessageId) {
        if (pushMessageId == null) {
            CustomGetPushInfoPlugin.pushMessageId = "";
            return;
        }
        CustomGetPushInfoPlugin.pushMessageId = pushMessageId;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getPushNotificationDeviceSerialNo")) {

            Log.v(TAG, "Serial no: " + serialNo);

            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    serialNo
            ));

            return true;
        } else if (action.equals("getPushNotificationMessageId")) {

            Log.v(TAG, "Push message id: " + pushMessageId);

            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    pushMessageId
            ));

            return true;
        } else if (action.equals("isStartFromNotification")) {

            Log.v(TAG, "Is start from notification: " + isStartFromPush);

            // This flag is sent as a boolean result, while the serial number and message id are
            // sent as strings.
            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    isStartFromPush
            ));

            return true;
        }

        return false;
    }
}

/*
 * Forwards four logging actions to CustomLoggerPluginFunc with the activity captured in
 * initialize: writing, reading and deleting the log, and copying the log file to outside memory.
 * Only readLog passes the callback on, so it is the only action that answers the web side. The
 * other three return true without sending a result.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class implements a Cordova plugin for logging functionalities.
 *
 * @see CustomLoggerPluginFunc
 */
public class CustomLoggerPlugin extends CordovaPlugin {

    private static final String TAG = "CustomLoggerPlugin";
    private Activity mActivity = null;
    /**
     * Holds the callback of the most recent readLog call, and each new call replaces it.
     */
    private CallbackContext callback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mActivity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        switch (action) {
            case "writeLog":
                // The log text is the first argument, and getString throws JSONException when it
                // is absent.
                String value = args.getString(0);
                CustomLoggerPluginFunc.INSTANCE.writeLog(value, mActivity);
                return true;
            case "readLog":
                this.callback = callbackContext;
                CustomLoggerPluginFunc.INSTANCE.readLog(mActivity, callback);
                return true;
            case "deleteLog":
                CustomLoggerPluginFunc.INSTANCE.deleteLog(mActivity);
                return true;
            case "copyToOutsideMemory":
                CustomLoggerPluginFunc.INSTANCE.copyLogFile(mActivity);
                return true;
        }

        return false;
    }
}

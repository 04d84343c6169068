/*
 * Bridges geofence calls from the web layer to GeofenceService, AirConditionerManager and
 * CustomGeofencePluginFunc. execute routes each action name to a helper. Most helpers read a JSON
 * string from the first argument and answer through the callback, some only after an asynchronous
 * task finishes. GPS data is encrypted before it is written and decrypted when it is read back
 * through getGPSDataFromLocalStorage, with the same helper object doing both. Unknown actions
 * return false.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins;

import air.jp.co.MitsubishiElectric.KirigamineRemote.Const;
import air.jp.co.MitsubishiElectric.KirigamineRemote.device.AirConditionerManager;
import air.jp.co.MitsubishiElectric.KirigamineRemote.geofence.GeofenceService;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomGeofencePlugin extends CordovaPlugin {
    private static final String TAG = "GeofencePlugin";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Context context = this.cordova.getContext();
        if (action.equals("controlGeofence")) {
            controlGeofence(args, callbackContext, context);
            return true;
        } else if (action.equals("saveGPSDataToLocalStorage")) {
            saveGPSDataToLocalStorage(args, callbackContext, context);
            return true;
        } else if (action.equals("getGPSDataFromLocalStorage")) {
            // The first argument is a JSON string with a "key" field. The decrypted value, or an
            // empty string, goes back as success.
            String item = args.getString(0);
            JSONObject data = new JSONObject(item);
            callbackContext.success(getGPSDataFromLocalStorage(data.getString("key"), context));
            return true;
        } else if (action.equals("getHomeCoordinateFromLocalStorage")) {
            // The home coordinate object is turned into text with toString, so the web side
            // receives a string.
            callbackContext.success(CustomGeofencePluginFunc.INSTANCE.getHomeCoordinateFromLocalStorage(context).toString());
            return true;
        } else if (action.equals("getGeofencesMonitoring")) {
            getGeofencesMonitoring(args, callbackContext, context);
            return true;
        }
        return false;
    }

    /**
     * Expects args[0] as JSON text such as {"control": ..., "serialNo": ["A","B"]}, and copies the
     * serial array into a String[] in the same order. GeofenceService.check runs first, and its
     * result is sent back as success without touching geofences. Otherwise controlGeofence runs,
     * and the callback fires only when its task completes, with "NO_ERROR" or the error
     * "RESULT_ERROR". A missing field throws JSONException out of execute.
     */
    private void controlGeofence(JSONArray args, CallbackContext callbackContext, Context context) throws JSONException {
        String item = args.getString(0);
        JSONObject data = new JSONObject(item);
        String control = data.getString("control");
        JSONArray array = data.getJSONArray("serialNo");
        String[] serialNo = new String[array.length()];
        for (int idx = 0; idx < array.length(); idx++) {
            serialNo[idx] = array.getString(idx);
        }
        String resultCheck = GeofenceService.INSTANCE.check(control, serialNo, context);
        if (resultCheck != "") {
            callbackContext.success(resultCheck);
        } else {
            GeofenceService.INSTANCE.controlGeofence(control, serialNo, context, true).addOnCompleteListener(task -> {
                if(task.isSuccessful()) {
                    callbackContext.success("NO_ERROR");
                } else {
                    callbackContext.error("RESULT_ERROR");
                }
            });
        }
    }

    /**
     * Stores the "data" field of args[0], encrypted, under its "key". When the key equals
     * Const.GPS_DATA_KEY, the plain GPS string is also pushed into the device list. Success is
     * then sent only once that job completes, whether it ended normally or with an error, because
     * the throwable is not examined. Other keys are answered at once, and a failed write is
     * answered with an error.
     */
    private void saveGPSDataToLocalStorage(JSONArray args, CallbackContext callbackContext, Context context) throws JSONException {
        String item = args.getString(0);
        JSONObject data = new JSONObject(item);
        String key = data.getString("key");
        String gpsdata = data.getString("data");
        String encryptedData = CustomGeofencePluginFunc.INSTANCE.encrypt(gpsdata);
        boolean result = CustomGeofencePluginFunc.INSTANCE.saveStringToLocalStorage(key, encryptedData, context);
        if (result) {
            if (key.equals(Const.GPS_DATA_KEY)) {
                AirConditionerManager.Companion.getInstance().updateGpsInfoToDeviceList(gpsdata, context)
                        .invokeOnCompletion(throwable -> {
                    callbackContext.success("NO_ERROR");
                    return null;
                });
            } else {
                callbackContext.success("NO_ERROR");
            }
        } else {
            callbackContext.error("failed to write storage");
        }
    }

    /**
     * A null stored value yields an empty string, so callers never receive null. Otherwise the
     * stored text is decrypted before it is returned.
     */
    public String getGPSDataFromLocalStorage(String key, Context context) {
        String gpsData = CustomGeofencePluginFunc.INSTANCE.getGPSDataFromLocalStorage(key, context);
        return gpsData != "" && gpsData != null ? CustomGeofencePluginFunc.INSTANCE.decrypt(gpsData) : "";
    }

    /**
     * Reads the text stored under GeofenceService's key without decrypting it and parses it as a
     * JSON array. If the text is not a valid array, the parse message goes back as an error
     * instead of escaping execute. args is not used.
     */
    public void getGeofencesMonitoring(JSONArray args, CallbackContext callbackContext, Context context) throws JSONException {
        String result = CustomGeofencePluginFunc.INSTANCE.getGPSDataFromLocalStorage(GeofenceService.INSTANCE.getKey(), context);
        try {
            JSONArray data = new JSONArray(result);
            callbackContext.success(data);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }
}

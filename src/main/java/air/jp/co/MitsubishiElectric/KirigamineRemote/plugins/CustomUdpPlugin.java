/*
 * A Cordova plugin with two actions that hand UDP work to CustomUdpPluginFunc.
 * detectOutsideOperation parses a JSON string of addresses, serials and a port, runs the check on
 * Cordova's thread pool and posts the answer back on the UI thread. startDiscoverNetworkByUDP
 * passes a message, the activity and the context straight through on the calling thread and sends
 * nothing to the callback.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomUdpPlugin extends CordovaPlugin {
  private static final String TAG = "CustomUdpPlugin";

  private Activity mActivity = null;
  private Context mContext = null;
  private String isInside = "false";

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
      super.initialize(cordova, webView);
      mActivity = cordova.getActivity();
      mContext = cordova.getContext();
      Log.d(TAG, "Initializing CustomUdpPlugin");
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

    // 外出先操作かどうかを判定する
    if (action.equals("detectOutsideOperation")) {
      // args[0] is itself a JSON string; JSONObject and getJSONArray throw JSONException on bad
      // text or a missing key, and execute rethrows it.
      String argument = args.getString(0);
      JSONObject jsonObject = new JSONObject(argument);
      JSONArray addressArray = jsonObject.getJSONArray("addressArray");
      // The two arrays are copied independently, so two addresses and one serial give ips of
      // length 2 and serials of length 1; nothing requires them to match.
      String[] ips = new String[addressArray.length()];
      int n = 0;
      while (n < addressArray.length())
      {
      ips[n] = addressArray.getString(n);
      n = n + 1;
      }
      JSONArray serialArray = jsonObject.getJSONArray("serialArray");
      String[] serials = new String[serialArray.length()];
      n = 0;
      while (n < serialArray.length())
      {
      serials[n] = serialArray.getString(n);
      n = n + 1;
      }
      int port = jsonObject.getInt("port");

      // The check runs off the calling thread and execute returns true before any answer exists;
      // the lambda's local isInside shadows the field of the same name.
      this.cordova.getThreadPool().execute(() -> {
        String isInside = CustomUdpPluginFunc.INSTANCE.detectOutsideOperation(serials, ips, port);
        this.cordova.getActivity().runOnUiThread(() -> {
          PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isInside);
          // Keeping the callback open lets the same JavaScript callback receive later results.
          pluginResult.setKeepCallback(true);
          callbackContext.sendPluginResult(pluginResult);
        });
      });

      return true;
    }

    if (action.equals("startDiscoverNetworkByUDP")) {
      String msg = args.getString(0);
      JSONObject jsonObject = new JSONObject(msg);
      // Only the "msg" field of the JSON in args[0] is passed on.
      CustomUdpPluginFunc.INSTANCE.startDiscoverNetworkByUDP(jsonObject.getString("msg"), mActivity, mContext);
      return true;
    }

    return false;
  }
}

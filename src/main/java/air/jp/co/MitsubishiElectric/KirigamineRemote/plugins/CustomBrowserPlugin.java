package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * A custom in-app browser plugin for Cordova on Android.
 * This class provides methods to open URLs in external or in-app browsers and handle callbacks.
 *
 * @see CustomBrowserPluginFunc
 */
public class CustomBrowserPlugin extends CordovaPlugin {

    private static final String TAG = "CustomBrowserPlugin";
    protected Activity activity;

    /**
     * Executes the given action with the provided arguments.
     *
     * @param action          The action to execute.
     * @param args            The arguments passed to the action.
     * @param callbackContext The callback context used for returning results.
     * @return true if the action was valid, false otherwise.
     * @throws JSONException if the arguments are invalid.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("openUrl")) {
            String url = args.getString(0);
            CustomBrowserPluginFunc.INSTANCE.openUrl(url, cordova.getActivity());
            return true;
        } else if (action.equals("openInAppUrl")) {
            String url = args.getString(0);
            CustomBrowserPluginFunc.INSTANCE.openInAppUrl(url, cordova.getActivity());
            return true;
        } else if (action.equals("openApp")) {
            String url = args.getString(0);
            CustomBrowserPluginFunc.INSTANCE.openApp(url, cordova.getActivity());

            // Reports the string "true" as soon as openApp returns.
            callbackContext.success("true");

            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles a URL that reopens the activity and forwards it to the page as an
     * IN_APP_BROWSER_RETURN event.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // check data
        Uri resultUrl = intent.getData();
        // Intents without data carry no URL and are ignored.
        if (resultUrl == null) {
            return;
        }

        JSONObject extraInfo = new JSONObject();
        JSONObject eventInfo = new JSONObject();
        try {
            extraInfo.put("url", resultUrl.toString());

            Set<String> queries = resultUrl.getQueryParameterNames();
            for (String s : queries) {
                // A parameter that fails is skipped so the rest still get through.
                try {
                    extraInfo.put(s, resultUrl.getQueryParameter(s));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            eventInfo.put("startUpInfo", extraInfo);
            eventInfo.put("activityEvent", "webCallback");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // evaluateJavascript has to run on the UI thread.
        cordova.getActivity().runOnUiThread(() -> {
            // The object is inlined as a JavaScript literal, so the page receives an object, not a
            // string.
            String js = "fireNativeEvent('IN_APP_BROWSER_RETURN', " + eventInfo + ")";
            this.webView.getEngine().evaluateJavascript(js, null);
        });
    }
}

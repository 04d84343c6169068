/*
 * A Cordova plugin that runs device-setting actions named by the JavaScript side: keeping the
 * screen on, opening the Wi-Fi or app-details settings screens, checking permissions and rationale
 * needs, fetching a device token, and sending the app to the home screen. initialize stores the
 * activity and context that execute then uses, so it must run before any action. The permission
 * actions map a logical name such as "LOCATION" to Android permission strings, pass them to
 * CustomOSSettingPluginFunc, and AND the answer with the notification-settings check from
 * isLocationUpdatesNotificationPushAllowed. An unrecognised action makes execute return false.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class CustomOSSettingPlugin extends CordovaPlugin {
  private static final String TAG = "OSSettingPlugin";

  /**
   * Null until initialize runs; every branch of execute that opens a screen or checks a permission
   * dereferences one of these two fields.
   */
  private Activity mActivity = null;
  private Context mContext = null;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
      super.initialize(cordova, webView);
      mActivity = cordova.getActivity();
      mContext = cordova.getContext();
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("startKeepScreen")) {
      // Starting needs the context; ending takes no arguments, so the helper must keep whatever
      // state the start set up.
      CustomOSSettingPluginFunc.INSTANCE.startKeepScreen(mContext);
      return true;
    }
    if (action.equals("endKeepScreen")) {
      CustomOSSettingPluginFunc.INSTANCE.endKeepScreen();
      return true;
    }
    // Wi-Fi 設定画面に遷移する
    if (action.equals("openSettings")) {
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_WIFI_SETTINGS);
      mActivity.startActivity(intent);
      return true;
    }
    // アプリの詳細設定画面に遷移する
    if (action.equals("openAppDetailsSettings")) {
      // Builds the opaque URI "package:<this app's package name>", which the app-details settings
      // action uses to pick which app's page to open.
      Uri uri = new Uri.Builder().scheme("package").opaquePart(mActivity.getPackageName()).build();
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
      mActivity.startActivity(intent);
      return true;
    }
    // OSの権限を確認する
    if (action.equals("checkPermission")) {
      // args[0] is a logical name, not an Android permission string; getString throws
      // JSONException if it is absent, and execute passes that on.
      String argument = args.getString(0);

      // Stays true except for POST_NOTIFICATIONS, where a disabled channel or app-level switch can
      // turn an otherwise granted permission into "false".
      boolean isAllowed = true;
      ArrayList<String> permissionList = new ArrayList<>();
      switch (argument) {
          // SSID and LOCATION both resolve to fine location, so they always give the same answer.
          case "SSID" :
              permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
              break;

          case "LOCATION" :
              permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
              break;

          case "BACKGROUND_LOCATION" :
              // Android10未満の場合はOSの権限は確認しない
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                  permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
              } else {
                  // Below API 29 background location is not a separate runtime permission, so it
                  // is reported as granted without a check.
                  callbackContext.sendPluginResult(new PluginResult(Status.OK, "true"));
                  return true;
              }
              break;

          case "POST_NOTIFICATIONS":
              // Computed before the version branch so both the API 33+ path and the older path use
              // it.
              isAllowed = isLocationUpdatesNotificationPushAllowed();
              // Android 通知
              // Android13以上の場合、通知権限を取得する
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || Build.VERSION.CODENAME.equals("Tiramisu")) {
                  permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
              } else {
                  // Android13未満については、通知設定の状態のみを返す。
                  callbackContext.sendPluginResult(new PluginResult(Status.OK, isAllowed ? "true" : "false"));
                  return true;
              }
              break;

          case "LOCAL_NETWORK" :
              // Androidは確認しない
              callbackContext.sendPluginResult(new PluginResult(Status.OK, "true"));
              return true;

          default :
              // Sends "false" to the callback and also returns false, which Cordova treats as an
              // unhandled action.
              callbackContext.sendPluginResult(new PluginResult(Status.OK, "false"));
              return false;
      }
      // Example: on API 33 with POST_NOTIFICATIONS granted but channel "channel_01" set to
      // importance none, this returns true, isAllowed is false, and "false" is sent.
      Boolean result = CustomOSSettingPluginFunc.INSTANCE.checkPermission(mActivity, permissionList);
      if (!isAllowed) {
          result = false;
      }
      // Results go out as the strings "true" or "false", not as JSON booleans.
      callbackContext.sendPluginResult(new PluginResult(Status.OK, result.toString()));

      return true;
    }
    // システムダイアログから、理由の説明が必要かを確認する
    if (action.equals("shouldShowRequestPermissionRationale")) {
      String permission = args.getString(0);

      // Only LOCATION and BACKGROUND_LOCATION are handled; SSID and the other names fall to
      // default and get false.
      switch (permission) {
          case "LOCATION" :
              Boolean resultLocation = CustomOSSettingPluginFunc.INSTANCE.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
              // Unlike checkPermission, this action answers with a boolean PluginResult.
              callbackContext.sendPluginResult(new PluginResult(Status.OK, resultLocation));
              return true;
          case "BACKGROUND_LOCATION" :
              // Android10未満の場合はOSの権限は確認しない
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                  Boolean resultBackLocation = CustomOSSettingPluginFunc.INSTANCE.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                  callbackContext.sendPluginResult(new PluginResult(Status.OK, resultBackLocation));
              } else {
                  // Below API 29 there is no background-location permission to explain, so no
                  // rationale is needed.
                  callbackContext.sendPluginResult(new PluginResult(Status.OK, false));
              }
              return true;

          default:
              callbackContext.sendPluginResult(new PluginResult(Status.OK, false));
              return false;
      }
    }
    // OSの権限を確認する（システムダイアログを表示しない）
    if (action.equals("checkPermissionWithoutRequestPermission")) {
      String argument = args.getString(0);

      boolean isAllowed = true;
      ArrayList<String> permissionList = new ArrayList<>();
      Boolean result;
      // Same mapping as checkPermission, except there is no LOCAL_NETWORK case, so that name
      // reaches default and gets "false" here.
      switch (argument) {
          case "SSID" :
              permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
              break;

          case "LOCATION" :
              permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
              break;

          case "BACKGROUND_LOCATION" :
              // Android10未満の場合はOSの権限は確認しない
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
              } else {
                callbackContext.sendPluginResult(new PluginResult(Status.OK, "true"));
                return true;
              }
              break;

          case "POST_NOTIFICATIONS":
              isAllowed = isLocationUpdatesNotificationPushAllowed();
              // Android 通知
              // Android13以上の場合、通知権限を取得する
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || Build.VERSION.CODENAME.equals("Tiramisu")) {
                permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
              } else {
                  // Android13未満については、通知設定の状態のみを返す。
                  callbackContext.sendPluginResult(new PluginResult(Status.OK, isAllowed ? "true" : "false"));
                  return true;
              }
              break;

          default:
            callbackContext.sendPluginResult(new PluginResult(Status.OK, "false"));
            return false;
      }
      result = CustomOSSettingPluginFunc.INSTANCE.checkPermissionWithoutRequestPermission(mActivity, permissionList);
      // Equivalent to the if-block in checkPermission: the OS result counts only when the
      // notification settings also allow it.
      result = result && isAllowed;
      callbackContext.sendPluginResult(new PluginResult(Status.OK, result.toString()));

      return true;
    }

    // devicetoken を返す
    if (action.equals("getDeviceToken")) {
      // The token arrives asynchronously; execute returns true at once and exactly one of the two
      // callbacks later sends OK with the token or ERROR with the message.
      CustomOSSettingPluginFunc.INSTANCE.getDeviceToken(token -> {
        callbackContext.sendPluginResult(new PluginResult(Status.OK, token));
        return null;
        }, error -> {
          callbackContext.sendPluginResult(new PluginResult(Status.ERROR, error));
          return null;
        });
      return true;
    }

    // アプリをバックグラウンドにする
    if (action.equals("moveToBackground")) {
      // Opening the home screen puts this app in the background without finishing its activity;
      // NEW_TASK is set because the launch goes through a Context rather than the activity.
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(intent, null);
      return true;
    }

    return false;
  }
  // 通知のOS権限チェック
    public boolean isLocationUpdatesNotificationPushAllowed() {
        // Returns true only when both layers allow notifications: the channel "channel_01" on API
        // 26+, and the app-wide switch on every version.
        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean isNotificationPushAllowed;

        // Android 8.0以上の場合、通知チャンネルの許可チェック
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("channel_01");
            // A channel that does not exist counts as not allowed, the same as one whose
            // importance is IMPORTANCE_NONE.
            isNotificationPushAllowed = (notificationChannel != null && notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE);
        } else {
            // Before API 26 there are no channels, so only the app-wide switch below decides.
            isNotificationPushAllowed = true;
        }

        // 通知の許可チェック
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isNotificationPushAllowed = isNotificationPushAllowed && notificationManager.areNotificationsEnabled();
        } else {
            // Before API 24 NotificationManager has no areNotificationsEnabled, so the
            // support-library compat wrapper supplies it.
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mActivity.getApplicationContext());
            isNotificationPushAllowed = isNotificationPushAllowed && notificationManagerCompat.areNotificationsEnabled();
        }

        return isNotificationPushAllowed;
    }
}

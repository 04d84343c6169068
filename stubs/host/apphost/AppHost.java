/*
 * Stand-in for the phone that runs the app. Robolectric hosts MainActivity through its lifecycle,
 * and this class does only Android's part: the permissions that an install and the user grant,
 * the answers to the app's permission and battery-optimisation dialogs, creating and binding the
 * services that the app starts, loading the page into the WebView, a Wi-Fi network on loopback,
 * the device's locations, passing time and due alarms, and running the main looper. It plays the
 * page's part through Cordova's own bridge (_cordovaNative), and records every message that the
 * app sends the page (plugin results and fireNativeEvent calls) and the notifications it posts.
 *
 * Start: mvn -q test -Dtest=AppHost -Dcalls=FILE, where FILE holds page calls, one a line:
 * SERVICE ACTION JSON-ARGUMENTS (see start()).
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import air.jp.co.MitsubishiElectric.KirigamineRemote.LocationUpdatesService;
import air.jp.co.MitsubishiElectric.KirigamineRemote.MainActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class AppHost {
    public static final String PAGE = "file:///android_asset/www/index.html";

    /** Every script that the app ran in the page, in order. */
    static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

    /** Whether the "user" allows what the app's dialogs ask: permissions and ignoring battery optimisation. */
    public boolean userAllows = true;

    /** How long the app must stay quiet after a call before the call counts as answered. */
    public long quietMillis = 2500;

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public ServiceController<LocationUpdatesService> service;
    private ExposedJsApi bridge;
    private ShadowActivity.PermissionsRequest answered;
    private ShadowActivity.IntentForResult forResult;
    private Object shownDialog;
    private long shownAt;
    private int secret;
    private int scriptsSeen;
    private final Set<Notification> notificationsSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    private long wallClockAdvance;
    private boolean inBackground;
    private final Set<ConnectivityManager.NetworkCallback> networkCallbacksTold = Collections.newSetFromMap(new IdentityHashMap<>());
    private int callbackId;
    /** Android calls the bridge on a thread of its own, not on the main thread. */
    private final ExecutorService javaBridgeThread = Executors.newSingleThreadExecutor();

    /** The WebView shadow that keeps every evaluated script, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Installs the app, launches MainActivity with the intent and loads its page. */
    public static AppHost launch(Intent intent) throws Exception {
        AppHost host = new AppHost();
        SCRIPTS.clear();
        Application app = RuntimeEnvironment.getApplication();
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);

        host.setWifiConnected(true);
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(WifiManager.class));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("HomeNetwork");
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        wifi.setConnectionInfo(wifiInfo);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        wifi.setDhcpInfo(dhcp);

        host.service = Robolectric.buildService(LocationUpdatesService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class),
                host.service.get().onBind(new Intent(app, LocationUpdatesService.class)));

        host.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        host.activity = host.controller.get();
        host.idle();

        WebView webView = host.activity.mWebView;
        ShadowWebView shadowWebView = shadowOf(webView);
        shadowWebView.performSuccessfulPageLoadClientCallbacks();
        JsPromptResult init = new JsPromptResult(r -> { });
        shadowWebView.getWebChromeClient().onJsPrompt(webView, PAGE, "", "gap_init:0", init);
        host.secret = Integer.parseInt(init.getStringResult());
        host.bridge = (ExposedJsApi) shadowWebView.getJavascriptInterface("_cordovaNative");
        host.idle();
        return host;
    }

    /** Runs the main looper and answers the dialogs and service starts that the app asked for. */
    public void idle() {
        ShadowLooper.idleMainLooper();
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (LocationUpdatesService.class.getName().equals(started.getComponent().getClassName())) {
                service.withIntent(started).startCommand(0, 1);
            }
        }
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            // A new callback hears at once of the network that is up.
            if (networkCallbacksTold.add(callback) && cm.getActiveNetwork() != null) {
                callback.onAvailable(cm.getActiveNetwork());
            }
        }
        if (activity == null) {
            return;
        }
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        if (request != null && request != answered && userReacted(request)) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                if (userAllows) {
                    shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                } else {
                    shadowOf(app).denyPermissions(request.requestedPermissions[i]);
                }
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        if (forResult == null) {
            forResult = shadowActivity.getNextStartedActivityForResult();
            // The permission dialog is answered above, as a PermissionsRequest.
            if (forResult != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction())) {
                forResult = null;
            }
        }
        if (forResult != null && userReacted(forResult)) {
            int resultCode = Activity.RESULT_CANCELED;
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(forResult.intent.getAction())) {
                shadowOf((PowerManager) app.getSystemService(PowerManager.class))
                        .setIgnoringBatteryOptimizations(app.getPackageName(), userAllows);
                resultCode = userAllows ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            }
            shadowActivity.receiveResult(forResult.intent, resultCode, null);
            forResult = null;
        }
        ShadowLooper.idleMainLooper();
    }

    /** The phone's Wi-Fi, on the loopback network, comes up or goes down; the app's network callbacks hear of it. */
    public void setWifiConnected(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(cm);
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        shadow.clearAllNetworks();
        if (connected) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadow.addNetwork(network, info);
            shadow.setActiveNetworkInfo(info);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadow.setNetworkCapabilities(network, capabilities);
        } else {
            shadow.setActiveNetworkInfo(null);
        }
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
            if (connected) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    /** A person answers a dialog some time after it shows, not at once. */
    private boolean userReacted(Object dialog) {
        if (dialog != shownDialog) {
            shownDialog = dialog;
            shownAt = System.currentTimeMillis();
        }
        return System.currentTimeMillis() - shownAt >= 200;
    }

    /**
     * Calls the page's exec(service, action, args) through the bridge and returns every message
     * the app sends the page until it has been quiet for a while.
     */
    public List<String> call(String service, String action, String args) throws Exception {
        String id = service + (++callbackId);
        Future<String> answer = javaBridgeThread.submit(() -> bridge.exec(secret, service, action, id, args));
        return settle(answer);
    }

    /** Runs the phone until the app has answered and been quiet for quietMillis; returns what it sent the page. */
    public List<String> settle(Future<String> answer) throws Exception {
        List<String> messages = new ArrayList<>();
        boolean answered = answer == null;
        long quietSince = System.currentTimeMillis();
        while (true) {
            idle();
            int before = messages.size();
            if (!answered && answer.isDone()) {
                answered = true;
                add(messages, answer.get());
                quietSince = System.currentTimeMillis();
            }
            add(messages, bridge.retrieveJsMessages(secret, false));
            synchronized (SCRIPTS) {
                messages.addAll(SCRIPTS.subList(scriptsSeen, SCRIPTS.size()));
                scriptsSeen = SCRIPTS.size();
            }
            for (Notification n : shadowOf((NotificationManager) activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (notificationsSeen.add(n) && n.extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                    messages.add("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            if (messages.size() > before) {
                quietSince = System.currentTimeMillis();
            }
            if (answered && System.currentTimeMillis() - quietSince >= quietMillis) {
                return messages;
            }
            Thread.sleep(20);
        }
    }

    /** Signs in as the page does: the cloud's tokens, login id, operator and the encrypted password in storage. */
    public void signIn(CloudStub cloud, String loginId, String password, String operator) throws Exception {
        String[] tokens = cloud.signIn();
        save("CustomLocalStoragePlugin", "saveStringToLocalStorage", "loginIdKey", loginId);
        save("CustomLocalStoragePlugin", "saveStringToLocalStorage", "operatorName", operator);
        save("CustomLocalStoragePlugin", "saveStringToLocalStorage", "idToken", tokens[0]);
        save("CustomLocalStoragePlugin", "saveStringToLocalStorage", "accessToken", tokens[1]);
        save("CustomLocalStoragePlugin", "saveStringToLocalStorage", "refreshToken", tokens[2]);
        save("CustomGeofencePlugin", "saveGPSDataToLocalStorage", "passwordKey", password);
    }

    /** The settings the page saves for one air conditioner, ABCDEF012345: return home and go out, both acting. */
    public static final String SETTINGS = "{\"ABCDEF012345\":{\"deviceName\":\"リビング\",\"gpsInfo\":{\"areaRadius\":200,"
            + "\"returnHomeSet\":true,\"returnHomeAction\":\"1\",\"returnHomeCoolTemperature\":280,"
            + "\"returnHomeWarmTemperature\":200,\"goOutSet\":true,\"goOutAction\":\"1\"}}}";

    /** The app launched, signed in to the cloud, with the cloud's home location and SETTINGS saved, as the page leaves it. */
    public static AppHost launchSignedIn(CloudStub cloud) throws Exception {
        AppHost host = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        host.quietMillis = 100;
        host.signIn(cloud, "user@example.com", "password", "スマホ");
        host.saveHomeAndSettings(cloud, SETTINGS);
        return host;
    }

    /** Saves the home location (the cloud's) and the devices' settings, as the page does. */
    public void saveHomeAndSettings(CloudStub cloud, String gpsData) throws Exception {
        save("CustomGeofencePlugin", "saveGPSDataToLocalStorage", "HomeLocationLat", cloud.latitude);
        save("CustomGeofencePlugin", "saveGPSDataToLocalStorage", "HomeLocationLng", cloud.longitude);
        save("CustomGeofencePlugin", "saveGPSDataToLocalStorage", "GPSData", gpsData);
    }

    /** A page call whose argument is {"key":key,"data":data}. */
    public List<String> save(String service, String action, String key, String data) throws Exception {
        return call(service, action, new JSONArray().put(new JSONObject().put("key", key).put("data", data).toString()).toString());
    }

    /** The device moves: Android reports the location to the app's listeners. */
    public void moveTo(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /**
     * Time passes on the phone: the main looper's clock moves on, and the alarms that fall due
     * fire. Robolectric leaves the wall clock alone, so the host keeps how far it has moved.
     */
    public void passTime(long seconds) {
        wallClockAdvance += seconds * 1000;
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            long now = wallClock ? System.currentTimeMillis() + wallClockAdvance : SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** The user leaves the app: it is paused and stopped, as when the phone goes back home. */
    public void background() {
        controller.pause().stop();
        inBackground = true;
    }

    /** Ends the app as Android does: pause, stop, destroy. */
    public void close() {
        if (!inBackground) {
            controller.pause().stop();
        }
        controller.destroy();
        service.destroy();
        javaBridgeThread.shutdownNow();
    }

    /** Unpacks the bridge's "LENGTH MESSAGE" runs; a trailing "*" only says that more are queued. */
    private static void add(List<String> messages, String packed) {
        int at = 0;
        while (packed != null && at < packed.length() && packed.charAt(at) != '*') {
            int space = packed.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(packed.substring(at, space));
            messages.add(packed.substring(at, end));
            at = end;
        }
    }

    /**
     * The start: both stand-ins, a signed-in app, then the page calls of the file named by
     * -Dcalls. Lines that begin with @ are the phone's part: "@location LAT LON ACCURACY" moves
     * the device, "@wait SECONDS" lets time pass, "@devices" prints the cloud's air conditioners.
     */
    @Test
    public void start() throws Exception {
        CloudStub cloud = CloudStub.start();
        cloud.add("ABCDEF012345", "リビング");
        AppHost host = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        host.signIn(cloud, "user@example.com", "password", "スマホ");
        host.quietMillis = 4000;
        System.out.println("loaded " + shadowOf(host.activity.mWebView).getLastLoadedUrl());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 2 && !line.trim().equals("@devices") || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            List<String> messages;
            if (call[0].equals("@devices")) {
                for (CloudStub.Device d : cloud.devices.values()) {
                    System.out.println("  " + d.serial + " " + d.name + ": power " + (d.power ? "ON" : "OFF")
                            + ", mode " + d.mode + ", set " + d.setTemperature / 10.0 + "℃, room " + d.roomTemperature / 10.0 + "℃");
                }
                continue;
            } else if (call[0].equals("@location")) {
                String[] at = line.trim().split("\\s+");
                host.moveTo(Double.parseDouble(at[1]), Double.parseDouble(at[2]), at.length > 3 ? Float.parseFloat(at[3]) : 10f);
                messages = host.settle(null);
            } else if (call[0].equals("@wait")) {
                host.passTime(Long.parseLong(call[1]));
                messages = host.settle(null);
            } else {
                messages = host.call(call[0], call[1], call.length > 2 ? call[2] : "[]");
            }
            for (String message : messages) {
                System.out.println("< " + message);
            }
        }
        host.close();
        cloud.stop();
    }
}

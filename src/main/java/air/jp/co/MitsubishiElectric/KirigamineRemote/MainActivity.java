/*
 * Hosts a Cordova web app and passes native events into its WebView as fireNativeEvent scripts.
 * UDP datagrams read on a background thread become DISCOVER_NETWORK events, and network changes
 * become NETWORK_UPDATE events. onResume registers the network receiver and callback and starts
 * the receive thread; onPause undoes both, closes the socket and joins the thread. onStart binds
 * to LocationUpdatesService and onStop unbinds it, while onCreate may start that service.
 * Permission and battery-optimization results land in public flags that other code can poll.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote;

import air.jp.co.MitsubishiElectric.KirigamineRemote.FTLog.FTLogCreate;
import air.jp.co.MitsubishiElectric.KirigamineRemote.plugins.CustomGetPushInfoPlugin;
import air.jp.co.MitsubishiElectric.KirigamineRemote.plugins.CustomOSSettingPluginFunc;
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.StorageReadWrite;
import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity implements NetworkStatusReceiver.NetworkStatus {

    static final String BR = System.getProperty("line.separator");

    // Config
    public static int UDP_PORT = 58880;
    /**
     * One entry per permission, pairing its manifest name with a request code; permission starts
     * false and is set only by onRequestPermissionsResult.
     */
    public class PermissionList {
        public String manifest;
        public int requestCode;
        public boolean permission;
    }
    private PermissionList setPermissionList(String manifest, int requestCode, boolean permission) {

        PermissionList temp = new PermissionList();
        temp.manifest = manifest;
        temp.requestCode = requestCode;
        temp.permission = permission;

        return temp;
    }

    ConnectivityManager connectivityManager;

    /**
     * Set in onCreate, so getInstance returns null before the first onCreate and the latest
     * created activity after it.
     */
    private static MainActivity instance;
    public static MainActivity getInstance(){
        return instance;
    }
    private Context context;
    private StorageReadWrite fileReadWrite;
    private GeofencingClient geofencingClient;

    public WebView mWebView;

    /**
     * Built with this activity as its NetworkStatus, so its broadcasts call onConnected and
     * onDisconnected here.
     */
    private final NetworkStatusReceiver networkStatusReceiver = new NetworkStatusReceiver(this);

    /**
     * onActivityResult matches this code to read the battery-optimization answer into isDozeMode.
     */
    public int MY_IGNORE_OPTIMIZATION_REQUEST = 200;
    public boolean isDozeMode = false;
    /**
     * Volatile because it is written on the main thread and may be polled from other threads
     * through getIsCheckDozeMode.
     */
    public volatile boolean isCheckDozeMode = false;
    private boolean mBound = false;
    private BroadcastReceiver checkDozeModeChange = null;
    private LocationUpdatesService mService = null;
    private String gpsMode = null;

    // Monitors the state of the connection to the service.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Location updates start only if the mode is not "NonStart". mBound is true from the bind
        // in onStart until onStop unbinds, also before a connection arrives and after it is lost.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only while the service hands out its LocalBinder, that is, when it
            // runs in this process.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            // The mode is read again on each connection, so a changed setting takes effect after a
            // rebind.
            gpsMode = Utils.INSTANCE.judgeStartLocationUpdatesService(context);
            if(!gpsMode.equals("NonStart")) {
                mService.requestLocationUpdates();
            }
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };


    // UDP
    private Thread thdReceive = null;
    /**
     * Volatile so the receive thread sees onPause clear it and leaves its loop.
     */
    private volatile boolean isActivityRunning = false;

    public volatile DatagramSocket rsSocket = null;
    /**
     * One 512-byte buffer and packet are reused by every receive; receive resets the packet length
     * to the bytes read, and a longer datagram is cut to 512 bytes.
     */
    byte[] buffer = new byte[512];
    DatagramPacket dp = new DatagramPacket(buffer, buffer.length);

    // Permission
    public ArrayList<PermissionList> permissionList = new ArrayList<PermissionList>();
    /**
     * Set after any permission result, whatever its request code.
     */
    public volatile boolean isCheckPermission = false;

    private WifiManager wifiManager = null;

    public boolean dozeSetFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The codes 102 to 107 are what onRequestPermissionsResult uses to find each entry.
        permissionList.add(setPermissionList(Manifest.permission.ACCESS_FINE_LOCATION, 102, false));
        permissionList.add(setPermissionList(Manifest.permission.INTERNET, 103, false));
        permissionList.add(setPermissionList(Manifest.permission.FOREGROUND_SERVICE, 104, false));
        permissionList.add(setPermissionList(Manifest.permission.ACCESS_WIFI_STATE, 105, false));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionList.add(setPermissionList(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 106, false));
        }

        // The codename test also catches preview builds that report the older SDK number.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) || Build.VERSION.CODENAME.equals("Tiramisu")) {
            permissionList.add(setPermissionList(Manifest.permission.POST_NOTIFICATIONS, 107, false));
            // Only the notification permission is requested here; the other entries only wait for
            // a result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 107);
        }

        instance = this;

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // A launch that asks to start in the background sends the task behind other apps at
            // once.
            if(bundle.getBoolean("cdvStartInBackground", false)){
                moveTaskToBack(true);
            }
        }

        loadUrl(launchUrl);

        ArrayList<String> permissionArray = new ArrayList<String>();
        permissionArray.add(Manifest.permission.ACCESS_WIFI_STATE);
        // Wi-Fi is switched on and scanned only when ACCESS_WIFI_STATE is granted.
        if(CustomOSSettingPluginFunc.INSTANCE.checkPermission(this, permissionArray)) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if(wifiManager != null) {
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
            }

            if(wifiManager != null) {
                wifiManager.startScan();
            }
        }

        // Must be set before onResume, which registers mNetworkCallback on it.
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Must be set before any event script is run; the UDP thread and network callbacks all
        // call evaluateJavascript on it.
        mWebView = (WebView) this.appView.getEngine().getView();

        // push通知からの起動フラグと、シリアルNo.を取得しセットする
        CustomGetPushInfoPlugin.setIsStartFromPush(getIntent().getBooleanExtra("isStartFromPush", false));
        // getStringExtra gives null when the launch intent has no such extra, so serial and
        // message id may be null.
        CustomGetPushInfoPlugin.setSerialNo(getIntent().getStringExtra("serial"));
        CustomGetPushInfoPlugin.setPushMessageId(getIntent().getStringExtra("MsgID"));
        Log.v("onCreate serial no:", CustomGetPushInfoPlugin.serialNo);

        // Enable universal access to file URLs.
        WebSettings settings = mWebView.getSettings();
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // Enable third party cookie
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        // context is assigned only here, so the service and doze setup below, and
        // mServiceConnection, must run after this line.
        context = getApplicationContext();
        fileReadWrite = new StorageReadWrite(context, "Log");

        geofencingClient = LocationServices.getGeofencingClient(this);

        judgeStartLocationUpdatesService();

        setDozeModeChangeReceiver();
    }

    /**
     * Scans the running services for LocationUpdatesService by class name. If none is found and
     * the mode is not "NonStart", the service is started, as a foreground service from API 26 on,
     * where a background app may not start a plain service.
     */
    private void judgeStartLocationUpdatesService() {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationUpdatesService.class.getName().equals(serviceInfo.service.getClassName())) {
                isRunning = true;
                break;
            }
        }

        if(!isRunning) {
            gpsMode = Utils.INSTANCE.judgeStartLocationUpdatesService(context);
            if(!gpsMode.equals("NonStart")) {
                Intent serviceIntent = new Intent(context, LocationUpdatesService.class);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        }
    }

    /**
     * The receiver is registered on the application context until onDestroy. dozeSetFlag and the
     * log mode follow each idle change.
     */
    @SuppressLint("WrongConstant")
    private void setDozeModeChangeReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            // onReceive asks PowerManager for the current idle state instead of reading the
            // intent, so each broadcast sets dozeSetFlag to the real state.
            checkDozeModeChange = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    PowerManager pm = (PowerManager)context.getSystemService(POWER_SERVICE);
                    if (pm.isDeviceIdleMode()) {
                        Log.v("checkDozeModeChange", "Doze Mode Set");
                        dozeSetFlag = true;
                        FTLogCreate.Companion.changeDozeMode(true);
                    } else {
                        Log.v("checkDozeModeChange", "Doze Mode Release");
                        dozeSetFlag = false;
                        FTLogCreate.Companion.changeDozeMode(false);
                    }
                }
            };
            // From API 33 a runtime-registered receiver must state whether it is exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(checkDozeModeChange, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(checkDozeModeChange, intentFilter);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the location updates service.
        mBound = bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Needs mService to be non-null, that is, between onServiceConnected and
     * onServiceDisconnected.
     */
    public void startLocationUpdate() {
        mService.requestLocationUpdates();
    }

    /**
     * Same precondition as startLocationUpdate.
     */
    public void stopLocationUpdate() {
        mService.removeLocationUpdates();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();

        // Wifi Receive
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Below API 23 network changes arrive as CONNECTIVITY_ACTION broadcasts for
        // NetworkStatusReceiver; from API 23 mNetworkCallback handles them instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        } else {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            // Registered on each resume and unregistered on each pause, so the calls stay paired.
            connectivityManager.registerNetworkCallback(builder.build(), mNetworkCallback);
        }

        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered on the activity and unregistered in onPause; the two must stay in step or
        // unregisterReceiver throws.
        registerReceiver(networkStatusReceiver, filter);

        isActivityRunning = true;

        // Only one receive thread runs at a time. The one of an earlier resume ended in onPause.
        if(thdReceive == null || !thdReceive.isAlive()){
            // UDP broadcast receive
            startReceiveUdpBroadcast();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Cleared first so that the receive loop stops once its blocked receive returns.
        isActivityRunning = false;

        unregisterReceiver(networkStatusReceiver);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }

        // Close Socket.
        if(rsSocket != null){
            // Closing the socket makes the blocked receive throw; the loop catches it, then finds
            // rsSocket null and exits.
            rsSocket.close();
            rsSocket = null;
        }
        // The receive thread ends on the closed socket; waiting for it lets onResume start a new one.
        try {
            if (thdReceive != null) {
                // Blocks the main thread until the receive thread has finished.
                thdReceive.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Null below API 23, where no receiver was registered.
        if (checkDozeModeChange != null) {
            // Must use the application context that registered it.
            context.unregisterReceiver(checkDozeModeChange);
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        if (mBound) {
            // Unbind from the location updates service.
            unbindService(mServiceConnection);
            mBound = false;
        }
        super.onStop();
    }

    /**
     * Starts one thread that opens the socket on UDP_PORT and turns each datagram into a
     * DISCOVER_NETWORK event until onPause stops it. If rsSocket is still set when the thread
     * starts, it ends at once.
     */
    private void startReceiveUdpBroadcast(){
        try{
            // UDP
            final MainActivity activity = this;
            thdReceive = new Thread( () -> {
                // UDPの受信待ち受け
                if(activity.rsSocket == null) {
                    try {
                        activity.rsSocket = new DatagramSocket(UDP_PORT);
                        activity.rsSocket.setReuseAddress(true);
                        activity.rsSocket.setBroadcast(true);
                        activity.rsSocket.bind(new InetSocketAddress(UDP_PORT));
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }

                    // Without a socket, for example when the port is in use, nothing is received.
                    while (isActivityRunning && activity.rsSocket != null) {
                        try {
                            // Blocks until a datagram arrives and fills the shared dp.
                            activity.rsSocket.receive(activity.dp);

                            // Only getLength bytes are decoded, with the platform charset, so an
                            // 8-byte datagram gives an 8-character serial whatever was left in the
                            // buffer.
                            final String serialNo = new String(activity.dp.getData(), 0, activity.dp.getLength());
                            final JSONObject json = new JSONObject();
                            // Stores the sender's InetAddress object; it becomes a string only
                            // when the JSON is written out.
                            json.put("ipAddr", activity.dp.getAddress());
                            json.put("serialNo", serialNo);

                            // WebView calls must run on the UI thread; the loop goes on receiving
                            // while the script waits there.
                            activity.runOnUiThread( () -> {
                                // A datagram "ABC" gives fireNativeEvent('DISCOVER_NETWORK',
                                // {"ipAddr":…,"serialNo":"ABC"}).
                                String script = "fireNativeEvent('DISCOVER_NETWORK', " + json.toString() + ")";
                                activity.mWebView.evaluateJavascript(script, null);
                            });
                        } catch (Exception e) {
                            // Errors do not end the loop; only its condition does.
                            e.printStackTrace();
                        }
                    }

                    // Reached when isActivityRunning turned false while the socket stayed open, so
                    // the port is released here.
                    if (activity.rsSocket != null) {
                        activity.rsSocket.close();
                        activity.rsSocket = null;
                    }
                }
            });

            thdReceive.start();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Finds the entry by request code and takes only the first result, since each code stands
        // for one permission. An empty result, as when the request is cancelled, counts as denied.
        // Codes not in the list go to Cordova.
        boolean handled = false;
        for (PermissionList entry : permissionList) {
            if (entry.requestCode == requestCode) {
                entry.permission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                handled = true;
                break;
            }
        }
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        isCheckPermission = true;
    }

    public Boolean getIsCheckPermission() {
        return isCheckPermission;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cordova hands the result on to the plugin that started the activity.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MY_IGNORE_OPTIMIZATION_REQUEST) {
            PowerManager pwMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // From API 31 the real PowerManager state is read; older versions rely on resultCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                isDozeMode = pwMgr.isIgnoringBatteryOptimizations(getPackageName());
                // 電池最適化しない場合： PowerManager.isIgnoringBatteryOptimizations = true (RESULT_CANCEL = 0)
                // 電池最適化する場合:   PowerManager.isIgnoringBatteryOptimizations = false (RESULT_FIRST_USER = 1)
            } else {
                isDozeMode = resultCode == Activity.RESULT_OK;
                // 電池最適化しない場合： (resultCode = Activity.RESULT_OK)
                // 電池最適化する場合:   (resultCode = Activity.RESULT_CANCELED)
            }
        }
        // Set after every activity result, not only the battery-optimization request.
        isCheckDozeMode = true;
    }

    public Boolean getIsCheckDozeMode() {
        return isCheckDozeMode;
    }

    /**
     * Called from NetworkStatusReceiver, or posted to the WebView by mNetworkCallback, so it runs
     * on the UI thread.
     */
    @Override
    public void onConnected() {
        Log.d(TAG, "NETWORK_UPDATE: CONNECTED");
        String script = "fireNativeEvent('NETWORK_UPDATE', 'Connected')";
        mWebView.evaluateJavascript(script, null);
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "NETWORK_UPDATE: DISCONNECTED");
        String script = "fireNativeEvent('NETWORK_UPDATE', 'Disconnected')";
        mWebView.evaluateJavascript(script, null);
    }

    private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onAvailable(Network network) {
            checkConnection();
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onLost(Network network) {
            checkConnection();
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @SuppressLint("MissingPermission")
        private void checkConnection() {
            // Reports Connected as soon as any network has cellular, Wi-Fi or Ethernet transport,
            // and Disconnected only when none does. So losing Wi-Fi while cellular is up still
            // yields Connected. Results are posted to the WebView because these callbacks come off
            // the main thread.
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                boolean isConnected = false;

                if (nc != null) {
                    isConnected = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                }

                if (isConnected) {
                    mWebView.post(() -> onConnected());
                    return;
                }
            }
            mWebView.post(() -> onDisconnected());
        }

    };

    /**
     * Creates an {@link Intent} that starts this activity.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Font scale is forced to 1.0, so the layout ignores the user's system font size.
        Configuration newConfig = base.getResources().getConfiguration();
        newConfig.fontScale = 1.0f;
        applyOverrideConfiguration(newConfig);
    }
}

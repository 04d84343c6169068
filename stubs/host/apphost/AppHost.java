/*
 * Stand-in for the phone that runs the app. Robolectric hosts MainActivity through its lifecycle,
 * and this class does only Android's part: the permissions that an install and the user grant,
 * the answers to the app's permission and battery-optimisation dialogs, creating and binding the
 * services that the app starts, loading the page into the WebView and running the main looper.
 * It plays the page's part through Cordova's own bridge (_cordovaNative), and records every
 * message that the app sends the page: plugin results and fireNativeEvent calls.
 *
 * Start: mvn -q test -Dtest=AppHost -Dcalls=FILE, where FILE holds page calls, one a line:
 * SERVICE ACTION JSON-ARGUMENTS.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import air.jp.co.MitsubishiElectric.KirigamineRemote.LocationUpdatesService;
import air.jp.co.MitsubishiElectric.KirigamineRemote.MainActivity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
    private int secret;
    private int scriptsSeen;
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
        if (activity == null) {
            return;
        }
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        if (request != null && request != answered) {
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
        ShadowActivity.IntentForResult forResult = shadowActivity.getNextStartedActivityForResult();
        if (forResult != null) {
            int resultCode = Activity.RESULT_CANCELED;
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(forResult.intent.getAction())) {
                shadowOf((PowerManager) app.getSystemService(PowerManager.class))
                        .setIgnoringBatteryOptimizations(app.getPackageName(), userAllows);
                resultCode = userAllows ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            }
            shadowActivity.receiveResult(forResult.intent, resultCode, null);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Calls the page's exec(service, action, args) through the bridge and returns every message
     * the app sends the page until it has been quiet for a while.
     */
    public List<String> call(String service, String action, String args) throws Exception {
        String id = service + (++callbackId);
        Future<String> answer = javaBridgeThread.submit(() -> bridge.exec(secret, service, action, id, args));
        List<String> messages = new ArrayList<>();
        boolean answered = false;
        long quietSince = 0;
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
            if (messages.size() > before) {
                quietSince = System.currentTimeMillis();
            }
            if (answered && System.currentTimeMillis() - quietSince >= quietMillis) {
                return messages;
            }
            Thread.sleep(20);
        }
    }

    private static void add(List<String> messages, String message) {
        if (message != null && !message.isEmpty()) {
            messages.add(message);
        }
    }

    @Test
    public void start() throws Exception {
        AppHost host = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        System.out.println("loaded " + shadowOf(host.activity.mWebView).getLastLoadedUrl());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 2 || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            for (String message : host.call(call[0], call[1], call.length > 2 ? call[2] : "[]")) {
                System.out.println("< " + message);
            }
        }
    }
}

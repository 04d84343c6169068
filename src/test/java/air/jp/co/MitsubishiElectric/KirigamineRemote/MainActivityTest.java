/*
 * Launches MainActivity once under Robolectric through AppHost, whose shadowed WebView records
 * page loads and bridge messages. That one launch checks three things: the page that gets loaded,
 * the answer to a CustomGetVersionPlugin call, and delivery of an activity result to the plugin
 * that asked for it.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import apphost.AppHost;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class MainActivityTest {
    @Test
    public void launchedActivityLoadsThePageAndAnswersItsCalls() throws Exception {
        AppHost host = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        host.quietMillis = 300;
        assertEquals(AppHost.PAGE, shadowOf(host.activity.mWebView).getLastLoadedUrl());

        List<String> messages = host.call("CustomGetVersionPlugin", "getVersionApp", "[]");

        // A plugin that starts an activity for result, such as a picker, gets the result.
        int[] resultFor = {0};
        CordovaPlugin picker = new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                resultFor[0] = requestCode;
            }
        };
        // Reflection reaches CordovaActivity's private cordovaInterface, the object through which
        // plugins start activities, so picker is registered as the receiver of request code 7.
        Field plugins = CordovaActivity.class.getDeclaredField("cordovaInterface");
        plugins.setAccessible(true);
        ((CordovaInterface) plugins.get(host.activity)).startActivityForResult(picker, new Intent(Intent.ACTION_PICK), 7);
        host.settle(null);
        host.close();

        // A Cordova bridge message. 68 is the length of the rest, and S01 means success, no
        // keepCallback and status OK. Then come the callback id and a string payload marked by its
        // s prefix.
        assertTrue(messages.toString(), messages.contains(
                "68 S01 CustomGetVersionPlugin1 s{\"appVersion\":\"5.3.1\",\"osVersion\":\"15\"}"));
        assertEquals(7, resultFor[0]);
    }
}

package air.jp.co.MitsubishiElectric.KirigamineRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import apphost.AppHost;

import java.util.List;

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
        host.close();

        assertTrue(messages.toString(), messages.contains(
                "68 S01 CustomGetVersionPlugin1 s{\"appVersion\":\"5.3.1\",\"osVersion\":\"15\"}"));
    }
}

/*
 * Sends four log broadcasts and expects only the two that carry both a terminal and a dealer id to
 * be published, each on its own dealer/box topic and in order. The first complete broadcast must
 * save its ids and set wasSaved, while the client id stays "1-1-" plus ANDROID_ID because the
 * connection was made before any ids were known.
 */
package ru.quaralix.armaxmqttlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.quaralix.armaxmqttlogger.SendButtonTest.STAMP;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LogBroadcastTest {
    @Test
    public void eachBroadcastReachesItsTopicAndTheFirstSavesTheClientId() throws Exception {
        // The wildcard puts every dealer/box topic in one queue, so a published broadcast with a
        // missing id would show up ahead of "first" and fail the order checks.
        var received = TestApp.subscribe("+/+/boxlog");
        // Broadcasting only after the connect succeeds keeps this test apart from the
        // early-message case.
        TestApp.await(() -> TestApp.logged("Success callback"));
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(TestApp.logIntent("no dealer", 7, null));
        app.sendBroadcast(TestApp.logIntent("no terminal", null, 3));
        app.sendBroadcast(TestApp.logIntent("first", 7, 3));
        app.sendBroadcast(TestApp.logIntent("second", 8, 4));
        TestApp.await(() -> received.size() >= 2);
        assertTrue(received.peek(), received.poll().matches("dealer3/box7/boxlog 1 " + STAMP + "\\[first\\]"));
        assertTrue(received.peek(), received.poll().matches("dealer4/box8/boxlog 1 " + STAMP + "\\[second\\]"));

        // The saved ids are 7 and 3 from "first", not 8 and 4 from "second", so only the first
        // complete broadcast is saved.
        SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals(7, prefs.getInt("termId", 0));
        assertEquals(3, prefs.getInt("dealerId", 0));
        assertTrue(prefs.getBoolean("wasSaved", false));
        String deviceId = Secure.getString(app.getContentResolver(), Secure.ANDROID_ID);
        assertEquals("1-1-" + deviceId, App.getAppInstance().getMqttClientSingleton().mqttAndroidClient.getClientId());
    }
}

/*
 * Checks that ids saved by an earlier run name the MQTT client. The app subclass writes termId 7
 * and dealerId 3 to the settings preferences before the app starts, and the test expects the
 * client id "quaralixMqttLogger" followed by the terminal and dealer ids.
 */
package ru.quaralix.armaxmqttlogger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SavedClientIdTest.SavedIdApp.class)
public class SavedClientIdTest {
    /** An app whose ids were saved by an earlier run. */
    public static class SavedIdApp extends TestApp {
        @Override
        public void onCreate() {
            // commit() writes synchronously, so the ids are stored before super.onCreate() runs.
            getSharedPreferences("settings", MODE_PRIVATE).edit()
                    .putInt("termId", 7).putInt("dealerId", 3).putBoolean("wasSaved", true).commit();
            super.onCreate();
        }
    }

    @Test
    public void savedIdsNameTheClient() throws Exception {
        TestApp.await(() -> TestApp.logged("Success callback"));
        // The expected id is terminal 7 then dealer 3, joined by a hyphen.
        assertEquals("quaralixMqttLogger7-3", App.getAppInstance().getMqttClientSingleton().mqttAndroidClient.getClientId());
    }
}

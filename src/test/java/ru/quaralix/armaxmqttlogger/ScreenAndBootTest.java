/*
 * Covers MainActivity's screen, which shows the version label, starts MqttMessageService and
 * closes either by button or by a timer, and checks that the boot-completed broadcast alone also
 * starts the service.
 */
package ru.quaralix.armaxmqttlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ScreenAndBootTest {
    @Test
    public void mainScreenShowsVersionStartsServiceAndClosesByTimerOrButton() throws Exception {
        long opened = System.currentTimeMillis();
        MainActivity timed = Robolectric.setupActivity(MainActivity.class);
        // The label text is compared in full, prefix included.
        assertEquals("Версия: 4.0", ((TextView) timed.findViewById(R.id.tvVersion)).getText().toString());
        assertTrue(TestApp.started(MqttMessageService.class));

        MainActivity closed = Robolectric.setupActivity(MainActivity.class);
        closed.findViewById(R.id.closeButton).performClick();
        assertTrue(closed.isFinishing());
        // The button closes only its own activity; the first one stays open until its timer fires.
        assertFalse(timed.isFinishing());
        TestApp.await(() -> timed.isFinishing() && TestApp.logged("Main activity is closed by timer"));
        // The timer close must come at least 5000 ms after the first activity was opened.
        assertTrue(System.currentTimeMillis() - opened >= 5000);
        // The button-close line logged earlier must still be in the log.
        assertTrue(TestApp.logged("Main activity is closed by button"));
    }

    @Test
    public void bootStartsMessageService() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestApp.await(() -> TestApp.started(MqttMessageService.class));
    }
}

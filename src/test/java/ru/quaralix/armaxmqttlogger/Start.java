/*
 * Runs MainActivity as a launch would and waits until its timer finishes it and logs the close.
 */
package ru.quaralix.armaxmqttlogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's start: what Android does when the user taps its icon, until MainActivity closes itself. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The timer closes the activity only after some seconds, well within await's 20 s limit.
        TestApp.await(() -> activity.isFinishing() && TestApp.logged("Main activity is closed by timer"));
    }
}

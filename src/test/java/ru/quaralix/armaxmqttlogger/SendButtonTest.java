/*
 * Checks that the main screen's send button publishes a test message that reaches the broker.
 * STAMP is the timestamp pattern shared by the other tests' payload checks.
 */
package ru.quaralix.armaxmqttlogger;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SendButtonTest {
    /**
     * Matches "[dd.dd.dddd dd:dd:dd] - ", the prefix expected before each bracketed log line.
     */
    static final String STAMP = "\\[\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\\] - ";

    @Test
    public void sendButtonPublishesTestMessageToBroker() throws Exception {
        // The button is expected to use dealer 11312 and terminal 53029.
        var received = TestApp.subscribe("dealer11312/box53029/boxlog");
        TestApp.await(() -> TestApp.logged("Success callback"));
        Robolectric.setupActivity(MainActivity.class).findViewById(R.id.sendbutton).performClick();
        TestApp.await(() -> !received.isEmpty());
        String message = received.poll();
        // The payload nests one stamp inside another: stamp, then "[" and another stamp before
        // "[TEST MESSAGE]]".
        assertTrue(message, message.matches("dealer11312/box53029/boxlog 1 " + STAMP + "\\[" + STAMP + "\\[TEST MESSAGE\\]\\]"));
    }
}

package ru.quaralix.armaxmqttlogger;

import static org.junit.Assert.assertTrue;
import static ru.quaralix.armaxmqttlogger.SendButtonTest.STAMP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EarlyMessageTest {
    @Test
    public void messageBeforeConnectionWaitsAndIsPublished() throws Exception {
        var received = TestApp.subscribe("dealer5/box6/boxlog");
        RuntimeEnvironment.getApplication().sendBroadcast(TestApp.logIntent("early", 6, 5));
        TestApp.await(() -> !received.isEmpty()
                && TestApp.logged("MQTTClientSingleton client is disConnected, start wait sleeping 2000"));
        assertTrue(received.peek(), received.poll().matches("dealer5/box6/boxlog 1 " + STAMP + "\\[early\\]"));
    }
}

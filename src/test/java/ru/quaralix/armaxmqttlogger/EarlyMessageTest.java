/*
 * Checks that a log broadcast sent while the app's first broker connect fails is held and then
 * published once a later connect succeeds. The app is swapped for one whose Paho service redirects
 * only the first connect attempt. The test waits for the failure callback in the log, then for
 * both the message on the subscriber and the reconnect wait line, and matches topic, QoS 1 and the
 * stamped text.
 */
package ru.quaralix.armaxmqttlogger;

import static org.junit.Assert.assertTrue;
import static ru.quaralix.armaxmqttlogger.SendButtonTest.STAMP;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = EarlyMessageTest.UnreachableFirstApp.class)
public class EarlyMessageTest {
    /** The broker can't be reached at the first connect: that one goes to a closed port on this machine. */
    public static class UnreachableFirstApp extends TestApp {
        @Override
        Class<? extends MqttService> serviceClass() {
            return UnreachableFirstService.class;
        }
    }

    /**
     * Only the first connect gets its server URIs rewritten; later calls pass the options through
     * unchanged, so the app's retry reaches the real broker.
     */
    public static class UnreachableFirstService extends MqttService {
        /**
         * Per-instance flag, false until the first connect, which is the only one redirected.
         */
        private boolean tried;

        @Override
        public void connect(String handle, MqttConnectOptions options, String context, String token) throws MqttException {
            if (!tried) {
                tried = true;
                options.setServerURIs(new String[] {"tcp://localhost:1"});
            }
            super.connect(handle, options, context, token);
        }
    }

    @Test
    public void messageBeforeConnectionWaitsAndIsPublishedOnceTheBrokerIsReached() throws Exception {
        var received = TestApp.subscribe("dealer5/box6/boxlog");
        // logIntent takes the terminal id before the dealer id, so terminal 6 and dealer 5 give
        // the topic dealer5/box6/boxlog.
        RuntimeEnvironment.getApplication().sendBroadcast(TestApp.logIntent("early", 6, 5));
        // startsWith is used because the failure line carries more text after this prefix, while
        // TestApp.logged needs an exact match.
        TestApp.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("QuaralixLogger Failure callback")));
        // Both conditions are awaited together, so the message must have arrived and the reconnect
        // wait line must have been logged.
        TestApp.await(() -> !received.isEmpty()
                && TestApp.logged("MQTTClientSingleton client is disConnected, start wait sleeping 2000"));
        assertTrue(received.peek(), received.poll().matches("dealer5/box6/boxlog 1 " + STAMP + "\\[early\\]"));
    }
}

/*
 * Drives MqttMessageService directly and checks through the log that its callback sees delivery
 * acknowledgements, subscribed messages and unsubscribes. A second, independent client publishes
 * to the broker. Subscribing, unsubscribing and disconnecting go through PahoMqttClient on the
 * app's shared client, and each step waits for its success line before the next one.
 */
package ru.quaralix.armaxmqttlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Service;
import android.content.Intent;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MqttMessageServiceTest {
    @Test
    public void serviceCallbackSeesDeliveriesAndSubscriptionsUntilDisconnect() throws Exception {
        MqttMessageService service = Robolectric.setupService(MqttMessageService.class);
        // START_STICKY asks Android to restart the service if it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        TestApp.await(() -> TestApp.logged("Success callback"));
        // Paho's service stores a message's details only after publishing it, and reports no delivery
        // acknowledged before that: a local broker can be that fast, so one of three is awaited.
        for (int i = 0; i < 3; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(TestApp.logIntent("delivered", 1, 2));
        }
        // logged compares whole lines, so the trailing space is part of the expected message.
        TestApp.await(() -> TestApp.logged("MqttMessageService mqttSingleton deliveryComplete "));

        MqttAndroidClient client = App.getAppInstance().getMqttClientSingleton().mqttAndroidClient;
        // The calls act on the app's own client, so the service's callback sees what they cause.
        PahoMqttClient paho = new PahoMqttClient();
        paho.subscribe(client, "test/a", 1);
        paho.subscribe(client, "test/b", 1);
        TestApp.await(() -> TestApp.logged("Subscribe Successfully test/b"));
        // A separate client makes the messages arrive from the broker rather than loop back inside
        // the app's client.
        MqttClient other = TestApp.client();
        other.publish("test/a", "1".getBytes(), 1, false);
        TestApp.await(() -> TestApp.logged("MqttMessageService mqttSingleton messageArrived test/a"));

        paho.unSubscribe(client, "test/a");
        TestApp.await(() -> TestApp.logged("UnSubscribe Successfully test/a"));
        // This publish comes after the unsubscribe succeeded, so it must not reach the app.
        other.publish("test/a", "2".getBytes(), 1, false);
        other.publish("test/b", "3".getBytes(), 1, false);
        // Waiting for test/b, published after the second test/a message, gives that message time
        // to be delivered, so the count below is a real check.
        TestApp.await(() -> TestApp.logged("MqttMessageService mqttSingleton messageArrived test/b"));
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.endsWith("messageArrived test/a")).count());

        // After disconnecting, isConnected must report false.
        paho.disconnect(client);
        TestApp.await(() -> TestApp.logged("Successfully disconnected"));
        assertFalse(client.isConnected());
    }
}

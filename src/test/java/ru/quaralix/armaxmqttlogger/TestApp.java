/*
 * The App subclass these tests run, together with their shared helpers. onCreate sets the device
 * id and registers Paho's service binder before the real App starts, and serviceClass lets a test
 * substitute its own service. await runs the main looper so posted callbacks are handled. logged
 * reads Robolectric's captured log, and client and subscribe open independent Paho connections to
 * the broker the app uses.
 */
package ru.quaralix.armaxmqttlogger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings.Secure;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's part: the device's ANDROID_ID, and Paho's MqttService that Android binds for the app; Robolectric needs both handed in. */
public class TestApp extends App {
    @Override
    public void onCreate() {
        // Set before super.onCreate(), so the app sees this device id when it builds its client
        // id.
        Secure.putString(getContentResolver(), Secure.ANDROID_ID, "3f2a9c4e1b7d6058");
        MqttService service = Robolectric.setupService(serviceClass());
        // The binder is registered under MqttService's component even when serviceClass returns a
        // subclass, so the app's bind reaches the substituted service.
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, MqttService.class), service.onBind(new Intent()));
        super.onCreate();
    }

    /**
     * Tests override this to swap in a different service.
     */
    Class<? extends MqttService> serviceClass() {
        return MqttService.class;
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s limit. Each round idles the main looper so queued
        // callbacks run before the condition is checked again.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more so that a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    static Intent logIntent(String line, Integer terminalId, Integer dealerId) {
        Intent intent = new Intent("ru.quaralix.armaxmqttlogger.MESSAGE").putExtra("logmessage", line);
        // Puts only the extras whose id is given. When terminalId is null, only dealerId is put,
        // whatever its value.
        return terminalId == null ? intent.putExtra("dealerId", dealerId)
                : dealerId == null ? intent.putExtra("terminalId", terminalId)
                : intent.putExtra("terminalId", terminalId).putExtra("dealerId", dealerId);
    }

    static boolean started(Class<?> service) {
        // Matches the class names of every service start that Robolectric recorded.
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(service.getName()));
    }

    static boolean logged(String line) {
        // Whole-line match with the "QuaralixLogger " prefix added.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("QuaralixLogger " + line));
    }

    /** A plain client of its own on the broker the app uses. */
    static MqttClient client() throws Exception {
        // A random client id and in-memory persistence keep this client from clashing with the
        // app's client.
        MqttClient client = new MqttClient(Settings.MQTT_BROKER_URL, MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        return client;
    }

    /** Collects "topic qos payload" of what arrives on the topic. */
    static BlockingQueue<String> subscribe(String topic) throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // MqttMessage's toString gives the payload as text, so entries read, for example,
        // "dealer5/box6/boxlog 1 [..] - [early]".
        client().subscribe(topic, 1, (t, m) -> received.add(t + " " + m.getQos() + " " + m));
        return received;
    }
}

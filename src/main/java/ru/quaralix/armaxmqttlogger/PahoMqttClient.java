/*
 * Wraps a Paho MqttAndroidClient: it creates the client once, connects it asynchronously, and
 * offers publish, subscribe, unsubscribe and disconnect helpers that take the client as a
 * parameter. The connect listener keeps the public isConnected flag in step with connect attempts,
 * and MQTTClientSingleton polls that flag before publishing. A failed connect is retried every 2
 * seconds by reusing the same listener, while automatic reconnect in the connect options handles
 * connections lost after a success. After a successful connect, an in-memory buffer is installed
 * so that publishes made while offline are held for later delivery.
 */
package ru.quaralix.armaxmqttlogger;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import ru.quaralix.armaxmqttlogger.common.QuaralixFileLogger;

public class PahoMqttClient {

    /**
     * Cached so that repeated getMqttClient calls return the same client; stays null until the
     * first call.
     */
    private MqttAndroidClient mqttAndroidClient = null;
    /**
     * Written from Paho callback threads and read by waiting publish threads, hence volatile. It
     * turns false only in the connect failure callback, not on a later connection loss.
     */
    public volatile boolean isConnected = false;

    /**
     * Once a client exists, the context, broker URL and client id arguments are ignored and the
     * cached client is returned.
     */
    public MqttAndroidClient getMqttClient(Context context, String brokerUrl, String clientId) {
        if (mqttAndroidClient != null){
            QuaralixFileLogger.writeLogMessage("getMqttClient mqttAndroidClient != null");
            return mqttAndroidClient;
        }
        else {
            mqttAndroidClient = new MqttAndroidClient(context, brokerUrl, clientId);
            try {
                // connect returns at once; the outcome arrives on the token's listener.
                IMqttToken token = mqttAndroidClient.connect(getMqttConnectionOption());
                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        // The buffer is installed only after the first success, so it covers later
                        // disconnections rather than the initial wait.
                        DisconnectedBufferOptions disconnectedBufferOptions = getDisconnectedBufferOptions();
                        mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                        isConnected = true;
                        QuaralixFileLogger.writeLogMessage("Success callback");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        QuaralixFileLogger.writeLogMessage("Failure callback "+exception.toString());
                        isConnected = false;
                        // automatic reconnect does not retry a failed first connect: try again in 2 s
                        final IMqttActionListener listener = this;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                    // The retry runs on its own thread so the callback thread is
                                    // not blocked for the 2 s sleep.
                                    mqttAndroidClient.connect(getMqttConnectionOption(), null, listener);
                                } catch (Exception e) {
                                    QuaralixFileLogger.writeLogMessage("MqttException " + e.getMessage());
                                }
                            }
                        }).start();
                    }
                });

            } catch (MqttException e) {
                // A synchronous connect error is only logged; no retry is scheduled for it, and
                // the unconnected client is still returned.
                QuaralixFileLogger.writeLogMessage("MqttException " + e.getMessage());
                e.printStackTrace();
            }
            return mqttAndroidClient;
        }
    }

    /**
     * Asynchronous: the call returns before the disconnect finishes, and the outcome is only
     * logged.
     */
    public void disconnect(MqttAndroidClient client) throws MqttException {
        IMqttToken token = client.disconnect();
        token.setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                QuaralixFileLogger.writeLogMessage("Successfully disconnected");
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                QuaralixFileLogger.writeLogMessage("Failed to disconnected " + exception.toString());
            }
        });
    }

    /**
     * Keeps up to 100 messages in memory only, so they are lost if the process dies. With
     * deleteOldest off, the buffer refuses new messages once full instead of dropping old ones.
     */
    private DisconnectedBufferOptions getDisconnectedBufferOptions() {
        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
        disconnectedBufferOptions.setBufferEnabled(true);
        disconnectedBufferOptions.setBufferSize(100);
        disconnectedBufferOptions.setPersistBuffer(false);
        disconnectedBufferOptions.setDeleteOldestMessages(false);
        return disconnectedBufferOptions;
    }

    /**
     * cleanSession false asks the broker to keep the session for this client id across reconnects.
     * The login comes from the Settings constants.
     */
    private MqttConnectOptions getMqttConnectionOption() {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setCleanSession(false);
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setUserName(Settings.MOSQUITTO_USERNAME);
        mqttConnectOptions.setPassword(Settings.MOSQUITTO_PASSWORD.toCharArray());
        return mqttConnectOptions;
    }

    /**
     * Encodes the text as UTF-8 and sends it with QoS 1, which is at least once, so the broker may
     * see duplicates; the message is not retained. publish is asynchronous and its token is
     * discarded, so delivery shows up only through the client's callback.
     */
    public void publishMessage(MqttAndroidClient client, String msg, String topic, int localMessageId) throws MqttException, UnsupportedEncodingException {
        byte[] encodedPayload = msg.getBytes("UTF-8");

        MqttMessage message = new MqttMessage(encodedPayload);
        message.setId(localMessageId);
        message.setRetained(false);
        message.setQos(1);
        QuaralixFileLogger.writeLogMessage("pahoMqttClient publishMessage  client=" + client + " msg=" + msg);
        client.publish(topic, message);
    }

    /**
     * topic is final because the anonymous listener reads it; success or failure is only logged.
     */
    public void subscribe(MqttAndroidClient client, final String topic, int qos) throws MqttException {
        IMqttToken token = client.subscribe(topic, qos);
        token.setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                QuaralixFileLogger.writeLogMessage("Subscribe Successfully " + topic);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                QuaralixFileLogger.writeLogMessage("Subscribe Failed " + topic);
            }
        });
    }

    /**
     * Same pattern as subscribe: the call is asynchronous and its result is only logged.
     */
    public void unSubscribe(MqttAndroidClient client, final String topic) throws MqttException {
        IMqttToken token = client.unsubscribe(topic);
        token.setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                QuaralixFileLogger.writeLogMessage("UnSubscribe Successfully " + topic);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                QuaralixFileLogger.writeLogMessage("UnSubscribe Failed " + topic);
            }
        });
    }

}

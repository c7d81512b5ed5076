/*
 * Long-lived service that holds the shared MQTT client in the process and logs its connection
 * events. onCreate fetches the singleton and installs a callback that only logs connect
 * completion, connection loss, message arrivals and deliveries. Nothing is published or subscribed
 * from here.
 */
package ru.quaralix.armaxmqttlogger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import ru.quaralix.armaxmqttlogger.common.QuaralixFileLogger;

public class MqttMessageService extends Service {

    private MQTTClientSingleton mqttSingleton;

    @Override
    public void onCreate() {
        super.onCreate();
        QuaralixFileLogger.writeLogMessage("MqttMessageService onCreate", true);
        mqttSingleton = MQTTClientSingleton.getInstance(getApplicationContext());
        // setCallback replaces any earlier callback on the shared client, so when the service is
        // recreated, only the newest instance's listener is active.
        mqttSingleton.mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                QuaralixFileLogger.writeLogMessage("MqttMessageService mqttSingleton connectComplete");
            }

            @Override
            public void connectionLost(Throwable throwable) {
                QuaralixFileLogger.writeLogMessage("MqttMessageService mqttSingleton connectionLost");
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                // Only the topic is logged; the payload is ignored.
                QuaralixFileLogger.writeLogMessage("MqttMessageService mqttSingleton messageArrived " + topic);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                QuaralixFileLogger.writeLogMessage("MqttMessageService mqttSingleton deliveryComplete ");
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        QuaralixFileLogger.writeLogMessage("MqttMessageService onStartCommand");
        // START_STICKY asks Android to recreate the service after its process is killed, which
        // runs onCreate and the singleton setup again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        QuaralixFileLogger.writeLogMessage("MqttMessageService mqttSingleton onDestroy", true);
    }


}

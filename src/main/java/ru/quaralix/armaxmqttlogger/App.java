/*
 * Application subclass that keeps itself in a static field and creates the shared MQTT client when
 * the process starts, so the broker connection begins before any activity or service runs.
 */
package ru.quaralix.armaxmqttlogger;

import android.app.Application;

import ru.quaralix.armaxmqttlogger.common.QuaralixFileLogger;

public class App extends Application {
    private static App instance = null;
    private static volatile MQTTClientSingleton mqttSingletonInstance;

    /**
     * Returns null until onCreate has run.
     */
    public static App getAppInstance(){
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        QuaralixFileLogger.writeLogMessage("application onCreate");

        instance = this;
        // The result is ignored; the call only forces the singleton, and with it the first connect
        // attempt, into existence.
        getMqttClientSingleton();
    }


    public MQTTClientSingleton getMqttClientSingleton(){
        mqttSingletonInstance = MQTTClientSingleton.getInstance(this);
        return mqttSingletonInstance;
    }

}

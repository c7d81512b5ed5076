/*
 * Holds one process-wide MQTT client and publishes log text to a topic built from a dealer id and
 * a terminal id. getInstance builds the object lazily with double-checked locking, and the
 * constructor picks a client id from shared preferences. It then asks PahoMqttClient for a client
 * whose connect starts at once. logMessage publishes straight away while
 * PahoMqttClient.isConnected is true, and otherwise hands the publish to a background thread that
 * polls that flag. The first publish made while connected stores the terminal and dealer ids, and
 * getClientId reads them the next time the singleton is built.
 */
package ru.quaralix.armaxmqttlogger;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

import ru.quaralix.armaxmqttlogger.common.QuaralixFileLogger;
import ru.quaralix.armaxmqttlogger.common.Common;

public class MQTTClientSingleton {
    private Context mContext;
    private PahoMqttClient pahoMqttClient;
    public MqttAndroidClient mqttAndroidClient;
    private static volatile MQTTClientSingleton instance;
    private boolean mWasSaved = false;

    public static MQTTClientSingleton getInstance(Context context) {
        QuaralixFileLogger.writeLogMessage("MQTTClientSingleton getInstance");
        MQTTClientSingleton localInstance = instance;//локальная переменная
        // This is the unsynchronized fast path; because instance is volatile, a non-null read here
        // sees a fully constructed object.
        if (localInstance == null) {
            QuaralixFileLogger.writeLogMessage("MQTTClientSingleton new Instance");
            synchronized (MQTTClientSingleton.class) {
                // Re-read inside the lock so that two threads which both saw null still build only
                // one instance.
                localInstance = instance;
                if (localInstance == null) {
                    // Only the first context passed is kept; contexts from later callers are
                    // ignored.
                    instance = localInstance = new MQTTClientSingleton(context);
                }
            }
        }
        return localInstance;
    }

    private MQTTClientSingleton(Context context) {
        mContext = context;
        pahoMqttClient = new PahoMqttClient();
        // The id is fixed for this client's lifetime, so ids saved later by saveClientId take
        // effect only when the singleton is built again in a new process.
        String clientId = getClientId();
        QuaralixFileLogger.writeLogMessage("MQTTClientSingleton clientId=" + clientId, true);
        mqttAndroidClient = pahoMqttClient.getMqttClient(mContext, Settings.MQTT_BROKER_URL, clientId);
        QuaralixFileLogger.writeLogMessage("MQTTClientSingleton constructor ends pahoMqttClient=" + pahoMqttClient + " client=" + mqttAndroidClient);

    }

    /**
     * Each apply queues the editor's pending changes and the final commit writes them
     * synchronously, so all three keys are stored together. Setting mWasSaved stops logMessage
     * from saving again in this process.
     */
    private void saveClientId(int termId, int dealerId) {
        SharedPreferences prefs = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("termId", termId).apply();
        editor.putInt("dealerId", dealerId).apply();
        editor.putBoolean("wasSaved", true).apply();
        editor.commit();
        mWasSaved = true;
    }

    private String getClientId() {

        SharedPreferences prefs = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        mWasSaved = prefs.getBoolean("wasSaved", false);
        if (mWasSaved) {
            // Example: termId 53029 and dealerId 11312 give quaralixMqttLogger53029-11312. The
            // defaults of 1 apply only if the flag is set but a key is missing.
            return Settings.CLIENT_ID + prefs.getInt("termId", 1) + "-" + prefs.getInt("dealerId", 1);
        } else {
            return "1-1-" + android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);//значения по-умолчанию и ANDROID_ID устройства, чтобы устройства не делили один id
        }
    }

    /**
     * Formats the text, derives a message id from the terminal id and the current time, and
     * publishes either now or from a waiting thread. No error is reported back to the caller.
     */
    public void logMessage(String logMsg, int termId, int dealerId) {
        try {
            String parsedLogMsg = Common.getFormattedLogMessage(logMsg);
            String currentTime = Common.getCurrentDate("hhmmss");
            // Example: termId 53029 with time string 103045 gives 530290000 + 103045 = 530393045.
            int localMessageId = termId*10000+Integer.valueOf(currentTime);
            // The flag only becomes true after the connect callback in PahoMqttClient reports
            // success.
            if (pahoMqttClient.isConnected) {
                QuaralixFileLogger.writeLogMessage("MQTTClientSingleton client.isConnected before publish ", true);
                // Ids are saved only on this connected path; the waiting-thread branch below never
                // saves them.
                if (!mWasSaved) {
                    saveClientId(termId, dealerId);
                }
                pahoMqttClient.publishMessage(mqttAndroidClient, parsedLogMsg, String.format(Settings.PUBLISH_BOXLOG_TOPIC_TEMPLATE, dealerId, termId), localMessageId);
            } else {
                // Each call made while disconnected starts its own thread, so messages queued this
                // way may be published in any order once the flag flips.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        QuaralixFileLogger.writeLogMessage("MQTTClientSingleton client is disConnected, start wait sleeping 2000");
                        // Polls every 2 s with no limit; an interrupt is logged and the loop
                        // simply continues.
                        while (!pahoMqttClient.isConnected) {
                            try {
                                Thread.sleep(2000);
                            } catch (Exception ex) {
                                QuaralixFileLogger.writeLogMessage("logmessage error " + ex.getMessage());
                            }
                        }
                        QuaralixFileLogger.writeLogMessage("MQTTClientSingleton after wait sleeping 2000");

                        try {
                            QuaralixFileLogger.writeLogMessage("MQTTClientSingleton wait thread before publish", true);
                            // Exceptions are caught inside the thread because the outer try only
                            // covers the synchronous part of logMessage.
                            pahoMqttClient.publishMessage(mqttAndroidClient, parsedLogMsg, String.format(Settings.PUBLISH_BOXLOG_TOPIC_TEMPLATE, dealerId, termId), localMessageId);
                        } catch (MqttException ex) {
                            QuaralixFileLogger.writeLogMessage("MQTTClientSingleton wait thread publishMessage MqttException exception " + ex.getMessage(), true);
                            ex.printStackTrace();
                        } catch (UnsupportedEncodingException ex) {
                            QuaralixFileLogger.writeLogMessage("MQTTClientSingleton wait thread publishMessage UnsupportedEncodingException exception " + ex.getMessage(), true);
                            ex.printStackTrace();
                        }

                    }
                }).start();
            }
        } catch (MqttException ex) {
            // Reached only from the direct publish on the connected path; failures are logged and
            // not rethrown.
            QuaralixFileLogger.writeLogMessage("MQTTClientSingleton publishMessage MqttException exception " + ex.getMessage(), true);
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            QuaralixFileLogger.writeLogMessage("MQTTClientSingleton publishMessage UnsupportedEncodingException exception " + ex.getMessage(), true);
            ex.printStackTrace();
        }
    }

}

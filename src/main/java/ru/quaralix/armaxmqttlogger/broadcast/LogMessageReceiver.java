/*
 * Takes a log line and dealer and terminal ids from a broadcast intent. It always records the line
 * in the local file log, and it forwards the line to the app-wide MQTT client only when both ids
 * are present.
 */
package ru.quaralix.armaxmqttlogger.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.quaralix.armaxmqttlogger.App;
import ru.quaralix.armaxmqttlogger.MQTTClientSingleton;
import ru.quaralix.armaxmqttlogger.common.QuaralixFileLogger;

public class LogMessageReceiver extends BroadcastReceiver {

    MQTTClientSingleton localSingleton;

    @Override
    public void onReceive(Context context, Intent intent) {
        String logMessage = intent.getStringExtra("logmessage");
        // Missing extras default to -1, which the guard below treats as absent, so a real id of -1
        // is dropped the same way.
        int dealerId = intent.getIntExtra("dealerId", -1);
        int terminalId = intent.getIntExtra("terminalId", -1);

        QuaralixFileLogger.writeLogMessage(String.format("LogMessageReceiver got new message=[%s] dealerId=[%d] terminalId=[%d]", logMessage, dealerId, terminalId), true);

        if(dealerId == -1 || terminalId == -1)
            return;


        localSingleton = App.getAppInstance().getMqttClientSingleton();
        // The call passes terminalId before dealerId.
        localSingleton.logMessage(logMessage, terminalId, dealerId);

    }
}

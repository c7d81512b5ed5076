/*
 * Starts MqttMessageService whenever a broadcast reaches this receiver, without checking the
 * incoming intent's action or extras.
 */
package ru.quaralix.armaxmqttlogger.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.quaralix.armaxmqttlogger.MqttMessageService;

public class BootBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context p_context, Intent p_intent )
    {
        Intent mqttServiceLoggerIntent = new Intent(p_context, MqttMessageService.class);
        p_context.startService(mqttServiceLoggerIntent);
    }
}

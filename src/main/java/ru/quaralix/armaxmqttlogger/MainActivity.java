/*
 * Small launcher screen that starts the MQTT service, lets the user send a test log broadcast, and
 * then closes itself. onCreate starts MqttMessageService through the application context and wires
 * up two buttons. It also launches a thread that removes the task after 5 seconds, so the screen
 * normally stays up only briefly. The test button sends a broadcast with fixed terminal and dealer
 * ids instead of calling the singleton directly.
 */
package ru.quaralix.armaxmqttlogger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.quaralix.armaxmqttlogger.common.QuaralixFileLogger;
import ru.quaralix.armaxmqttlogger.common.Common;

public class MainActivity extends Activity {

    private Button sendButton;
    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TextView rowVersion = findViewById(R.id.tvVersion);
        rowVersion.setText("Версия: 4.0");

        sendButton = findViewById(R.id.sendbutton);
        closeButton = findViewById(R.id.closeButton);

        // Started with the application context so the service is not tied to this activity, which
        // finishes within seconds.
        Intent intent = new Intent(getApplicationContext(), MqttMessageService.class);
        getApplicationContext().startService(intent);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTestMessage();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuaralixFileLogger.writeLogMessage("Main activity is closed by button", true);
                finishAndRemoveTask();
            }
        });

        // This thread runs even if the close button has already finished the activity, because
        // nothing cancels it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    QuaralixFileLogger.writeLogMessage("Main activity is closed by timer", true);
                    finishAndRemoveTask();
                }catch (InterruptedException e){
                    QuaralixFileLogger.writeLogMessage("Ошибка в процессе автозакрытия управляющей активности " + e.getMessage(), true);
                }
            }
        }).start();

    }

    public void sendTestMessage(){
        QuaralixFileLogger.writeLogMessage("send test message broadcast");
        Intent mqttMsgIntent = new Intent();
        // A receiver must read this action string together with the extras logmessage, terminalId
        // and dealerId.
        mqttMsgIntent.setAction("ru.quaralix.armaxmqttlogger.MESSAGE");
        mqttMsgIntent.putExtra("logmessage", Common.getFormattedLogMessage("TEST MESSAGE"));
        mqttMsgIntent.putExtra("terminalId", 53029);
        mqttMsgIntent.putExtra("dealerId", 11312);
        // Also delivers to receivers of apps in the stopped state, which Android otherwise skips
        // for implicit broadcasts.
        mqttMsgIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(mqttMsgIntent);
    }
}

/*
 * Compile-time constants for the broker address, login, topic template and client id prefix.
 */
package ru.quaralix.armaxmqttlogger;

public class Settings {
    public static final String MQTT_BROKER_URL = "tcp://mqtt.broker.example:1883";
    public static final String MOSQUITTO_USERNAME = "MQTT_USERNAME";
    public static final String MOSQUITTO_PASSWORD = "MQTT_PASSWORD";
    /**
     * Arguments go dealer first: dealerId 11312 and termId 53029 give dealer11312/box53029/boxlog.
     */
    public static final String PUBLISH_BOXLOG_TOPIC_TEMPLATE = "dealer%d/box%d/boxlog";
    public static final String CLIENT_ID = "quaralixMqttLogger";
}

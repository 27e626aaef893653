/*
 * One MQTT message as received: its topic, the Paho message (payload, QoS) and the time it
 * arrived in milliseconds.
 */
package com.wellelio.nutapp.mqtt;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ReceivedMessage {
    public final String topic;
    public final MqttMessage message;
    public final long timestamp;

    public ReceivedMessage(String topic, MqttMessage message) {
        this.topic = topic;
        this.message = message;
        this.timestamp = System.currentTimeMillis();
    }

    public String getTopic() {
        return topic;
    }

    public MqttMessage getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

/*
 * Receives each message that arrives on the subscribed MQTT topic, on the main thread.
 */
package com.wellelio.nutapp.mqtt;

public interface IReceivedMessageListener {
    void onMessageReceived(ReceivedMessage message);
}

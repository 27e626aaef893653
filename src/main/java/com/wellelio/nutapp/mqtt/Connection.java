/*
 * One connection to the MQTT broker: the Paho client, its status and the messages received on
 * it. Listeners are told through property changes: "connectionStatus" (new value a
 * ConnectionStatus) on each status change and "history" (new value the ReceivedMessage) on each
 * message.
 */
package com.wellelio.nutapp.mqtt;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

public class Connection {
    public static final String PROPERTY_STATUS = "connectionStatus";
    public static final String PROPERTY_HISTORY = "history";

    public enum ConnectionStatus {
        NONE,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        ERROR
    }

    public final MqttAsyncClient client;
    public ConnectionStatus status = ConnectionStatus.NONE;
    public final List<ReceivedMessage> history = new ArrayList<>();
    public final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public Connection(MqttAsyncClient client) {
        this.client = client;
    }

    public MqttAsyncClient getClient() {
        return client;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public void changeConnectionStatus(ConnectionStatus newStatus) {
        ConnectionStatus oldStatus = status;
        status = newStatus;
        changeSupport.firePropertyChange(PROPERTY_STATUS, oldStatus, newStatus);
    }

    public void addReceivedMessage(ReceivedMessage message) {
        history.add(message);
        changeSupport.firePropertyChange(PROPERTY_HISTORY, null, message);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }
}

/*
 * The app's MQTT channel, on Eclipse Paho's asynchronous client: one connection per logged-in user
 * to the broker named by the "mqtt_server_uri" setting (R.string.mqtt_server_uri unless saved in
 * PrefUtils), subscribed to the user's topic "user/<uuid>", where the server publishes the same
 * JSON events as vendor push. The user name is the uuid and the password the broker token from
 * PrefUtils' mqtt_token_data while it is valid; that data's "clean" flag picks a clean session.
 * Unacknowledged messages persist under files/mqtt. Status changes and messages are passed on on
 * the main thread.
 */
package com.wellelio.nutapp.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.util.PrefUtils;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import java.beans.PropertyChangeListener;
import java.io.File;

import timber.log.Timber;

/**
 * Call order: construct, connect with a status listener, subscribe once the status is CONNECTED
 * (and again after reconnects), then publish; disconnect to stop for now, or close and then
 * clearPersistence to end for good.
 */
public class MQTTManager {
    public static final String PREF_SERVER_URI = "mqtt_server_uri";
    /**
     * QoS 1 is used for both subscribe and publish: delivery is at least once, so a message can
     * arrive twice.
     */
    public static final int QOS = 1;

    public final Context context;
    public final String userUuid;
    public final String topic;
    public final Connection connection;
    /**
     * Paho calls back on its own threads; this handler moves status changes and messages onto the
     * main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The status listener of the latest connect call; an earlier one is dropped, so repeated
     * connects don't stack listeners.
     */
    public PropertyChangeListener statusListener;
    /**
     * Set by subscribe. A new subscribe (the service subscribes again after each reconnect)
     * replaces it, so a message is handled once.
     */
    public IReceivedMessageListener messageListener;

    public MQTTManager(Context context, String userUuid) {
        this(context, userUuid, buildClientId(context, userUuid));
    }

    /**
     * With a client id of the caller's choosing, e.g. for a second connection beside the
     * service's; the broker drops an older connection with the same id.
     */
    public MQTTManager(Context context, String userUuid, String clientId) {
        // The application context is kept, so a manager outliving an Activity doesn't hold on to
        // it.
        this.context = context.getApplicationContext();
        this.userUuid = userUuid;
        this.topic = "user/" + userUuid;
        MqttAsyncClient client = null;
        try {
            // When creating the client fails, Connection holds null: connect then reports ERROR,
            // subscribe and publish return false, and disconnect and close return at once.
            client = new MqttAsyncClient(getServerUri(context), clientId,
                    new MqttDefaultFilePersistence(getPersistenceDir(context).getPath()));
            client.setCallback(callback);
        } catch (MqttException | IllegalArgumentException e) {
            Timber.e(e, "MQTTManager init");
        }
        connection = new Connection(client);
    }

    public static String getServerUri(Context context) {
        // A URI saved in PrefUtils takes precedence over the resource value.
        return PrefUtils.getString(context, PREF_SERVER_URI, context.getString(R.string.mqtt_server_uri));
    }

    public static File getPersistenceDir(Context context) {
        return new File(context.getFilesDir(), "mqtt");
    }

    public static String buildClientId(Context context, String userUuid) {
        // Example: uuid "abc" gives "android_abc_" followed by the Android ID, or "android_abc"
        // when the system returns none.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId) ? "android_" + userUuid : "android_" + userUuid + "_" + androidId;
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public Connection.ConnectionStatus getStatus() {
        return connection.getStatus();
    }

    public String getTopic() {
        return topic;
    }

    public void connect(PropertyChangeListener listener) {
        // Only one status listener is attached at a time; passing null detaches the previous one.
        if (statusListener != null) {
            connection.removePropertyChangeListener(statusListener);
        }
        statusListener = listener;
        if (listener != null) {
            connection.addPropertyChangeListener(listener);
        }
        MqttAsyncClient client = connection.getClient();
        // The listener is attached before this check, so it also hears the ERROR, which is posted
        // and so arrives later.
        if (client == null) {
            postStatus(Connection.ConnectionStatus.ERROR);
            return;
        }
        // An established connection or one still CONNECTING gets no second connect.
        if (client.isConnected() || connection.getStatus() == Connection.ConnectionStatus.CONNECTING) {
            return;
        }
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(PrefUtils.isMqttCleanSession(context));
        options.setAutomaticReconnect(true);
        options.setConnectionTimeout(15);
        options.setKeepAliveInterval(60);
        options.setUserName(userUuid);
        String token = PrefUtils.getMqttToken(context);
        if (!TextUtils.isEmpty(token)) {
            options.setPassword(token.toCharArray());
        }
        // The status is set synchronously before connecting, so a repeated connect in the meantime
        // stops at the CONNECTING check.
        connection.changeConnectionStatus(Connection.ConnectionStatus.CONNECTING);
        try {
            // Success is reported by connectComplete, which also follows each automatic reconnect.
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Timber.w(exception, "MQTT connect failure");
                    // The failure callback runs on a Paho thread, so the ERROR goes through the
                    // main handler.
                    postStatus(Connection.ConnectionStatus.ERROR);
                }
            });
        } catch (MqttException e) {
            Timber.w(e, "MQTT connect");
            // A synchronous throw happens on the calling thread, so the status is set directly.
            connection.changeConnectionStatus(Connection.ConnectionStatus.ERROR);
        }
    }

    public void disconnect() {
        MqttAsyncClient client = connection.getClient();
        // Without a live connection nothing happens and no status change is sent.
        if (client == null || !client.isConnected()) {
            return;
        }
        connection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTING);
        try {
            client.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    postStatus(Connection.ConnectionStatus.DISCONNECTED);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Timber.w(exception, "MQTT disconnect failure");
                    postStatus(Connection.ConnectionStatus.ERROR);
                }
            });
        } catch (MqttException e) {
            Timber.w(e, "MQTT disconnect");
            connection.changeConnectionStatus(Connection.ConnectionStatus.ERROR);
        }
    }

    /**
     * Ends the connection for good and releases the client; listeners hear nothing more.
     */
    public void close() {
        // The listener is removed first, so statuses caused by the forced disconnect reach no one.
        if (statusListener != null) {
            connection.removePropertyChangeListener(statusListener);
            statusListener = null;
        }
        messageListener = null;
        MqttAsyncClient client = connection.getClient();
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                // No quiesce time, and at most 1000 ms waiting for the disconnect to finish.
                client.disconnectForcibly(0, 1000);
            }
            client.close(true);
        } catch (MqttException e) {
            Timber.w(e, "MQTT close");
        }
    }

    /**
     * Deletes the stored in-flight messages; call after close.
     */
    public void clearPersistence(Context context) {
        // Uses the same files/mqtt directory as the client's persistence, so after close no
        // unacknowledged message survives.
        deleteRecursively(getPersistenceDir(context));
    }

    public boolean subscribe(IReceivedMessageListener listener) {
        // The listener is stored before the connection check, so it is set even when this returns
        // false.
        messageListener = listener;
        MqttAsyncClient client = connection.getClient();
        if (client == null || !client.isConnected()) {
            return false;
        }
        try {
            // Paho subscribes asynchronously; true only means the request was handed to the
            // client.
            client.subscribe(topic, QOS);
            return true;
        } catch (MqttException e) {
            Timber.w(e, "MQTT subscribe %s", topic);
            return false;
        }
    }

    public boolean publish(String payload) {
        MqttAsyncClient client = connection.getClient();
        if (client == null || !client.isConnected() || payload == null) {
            return false;
        }
        try {
            // Publishes to the user's own topic without retain; getBytes uses the platform default
            // charset, UTF-8 on Android.
            client.publish(topic, payload.getBytes(), QOS, false);
            return true;
        } catch (MqttException e) {
            Timber.w(e, "MQTT publish %s", topic);
            return false;
        }
    }

    public final MqttCallbackExtended callback = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            Timber.i("MQTT connected to %s (reconnect %s)", serverURI, reconnect);
            // Called for both the first connect and each automatic reconnect.
            postStatus(Connection.ConnectionStatus.CONNECTED);
        }

        @Override
        public void connectionLost(Throwable cause) {
            Timber.w(cause, "MQTT connection lost");
            // With automatic reconnect on, Paho retries by itself; the status stays DISCONNECTED
            // until connectComplete.
            postStatus(Connection.ConnectionStatus.DISCONNECTED);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The message is wrapped on the Paho thread; the history and the listener are then
            // updated on the main thread, in that order.
            final ReceivedMessage received = new ReceivedMessage(topic, message);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    connection.addReceivedMessage(received);
                    if (messageListener != null) {
                        messageListener.onMessageReceived(received);
                    }
                }
            });
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    /**
     * Every status change that starts on a Paho thread goes through here, so listeners only see
     * changes on the main thread.
     */
    public final void postStatus(final Connection.ConnectionStatus status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connection.changeConnectionStatus(status);
            }
        });
    }

    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing directory, which ends the
        // recursion; the result of delete is not checked.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}

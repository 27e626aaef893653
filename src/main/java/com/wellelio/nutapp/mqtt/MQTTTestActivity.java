/*
 * Test tool for the MQTT channel, opened from the hidden tools in SettingActivity. It keeps its
 * own connection (a client id of its own, so the service's connection stays up) to the broker
 * given in the address field, which is saved as the app's broker setting. Connect subscribes to
 * the user's topic once connected; publish sends the text to that topic; every message received
 * there is listed with its time.
 */
package com.wellelio.nutapp.mqtt;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.PrefUtils;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MQTTTestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Null until the first connect; each connect replaces it with a new manager, so the publish
     * and toggle paths check for null before using it.
     */
    public MQTTManager mqttManager;
    /**
     * Set in onCreate from the signed-in user; it goes into every new manager and into the
     * fallback topic label that showStatus uses before any manager exists.
     */
    public String userUuid;
    public EditText serverEditText;
    public EditText messageEditText;
    public TextView statusTextView;
    public TextView messagesTextView;
    public Button connectButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mqtt_test);
        setActionBarTitleText(getString(R.string.mqtt_test_tool));
        User user = finishIfNull(MyUserManager.getInstance().getUser());
        // When no user comes back, onCreate stops here, so no views are looked up, no click
        // listeners are set and userUuid stays null.
        if (user == null) {
            return;
        }
        userUuid = user.uuid;
        serverEditText = findViewById(R.id.et_mqtt_server);
        messageEditText = findViewById(R.id.et_mqtt_message);
        statusTextView = findViewById(R.id.tv_mqtt_status);
        messagesTextView = findViewById(R.id.tv_mqtt_messages);
        connectButton = findViewById(R.id.btn_mqtt_connect);
        connectButton.setOnClickListener(this);
        findViewById(R.id.btn_mqtt_publish).setOnClickListener(this);
        serverEditText.setText(MQTTManager.getServerUri(this));
        // No manager exists yet at this point, so the label shows "NONE" with the topic built as
        // "user/" plus the uuid.
        showStatus(Connection.ConnectionStatus.NONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_mqtt_connect) {
            // The one button toggles: it disconnects a connected manager, and otherwise connects,
            // which also replaces any manager that is not connected.
            if (mqttManager != null && mqttManager.isConnected()) {
                mqttManager.disconnect();
            } else {
                connect();
            }
        } else if (id == R.id.btn_mqtt_publish) {
            String text = messageEditText.getText().toString();
            // Short-circuiting means publish is never called for empty text, and the field is
            // cleared only when publish returns true, so text that was not sent stays in the
            // field.
            if (mqttManager != null && !TextUtils.isEmpty(text) && mqttManager.publish(text)) {
                messageEditText.setText("");
            }
        }
    }

    public final void connect() {
        // A trimmed, non-empty address is saved only when it differs from the stored one; an empty
        // field leaves the stored address unchanged.
        String serverUri = serverEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(serverUri) && !serverUri.equals(MQTTManager.getServerUri(this))) {
            PrefUtils.saveString(this, MQTTManager.PREF_SERVER_URI, serverUri);
        }
        if (mqttManager != null) {
            // The old manager is closed before the field is overwritten, because nothing refers to
            // it after that.
            mqttManager.close();
        }
        // Paho's generateClientId gives each connect a new client id.
        mqttManager = new MQTTManager(this, userUuid, MqttAsyncClient.generateClientId());
        // The history listener is attached before connect() is called, so it is already in place
        // when the subscription is made.
        mqttManager.connection.addPropertyChangeListener(historyListener);
        mqttManager.connect(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (Connection.PROPERTY_STATUS.equals(event.getPropertyName())) {
                    Connection.ConnectionStatus status = (Connection.ConnectionStatus) event.getNewValue();
                    showStatus(status);
                    if (status == Connection.ConnectionStatus.CONNECTED) {
                        // The subscribe call runs on every change to CONNECTED, so a reconnect
                        // reported through this listener subscribes again.
                        mqttManager.subscribe(null);
                    }
                }
            }
        });
    }

    public final PropertyChangeListener historyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (Connection.PROPERTY_HISTORY.equals(event.getPropertyName())) {
                ReceivedMessage message = (ReceivedMessage) event.getNewValue();
                // Each line is the arrival time and the payload, for example "14:05:09  hello".
                // The payload bytes are decoded with the platform default charset.
                String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(message.getTimestamp()));
                messagesTextView.append(time + "  " + new String(message.getMessage().getPayload()) + "\n");
            }
        }
    };

    public final void showStatus(Connection.ConnectionStatus status) {
        // Before the first connect the topic is built locally in the same "user/<uuid>" form.
        String topic = mqttManager != null ? mqttManager.getTopic() : "user/" + userUuid;
        statusTextView.setText(status.name() + "  " + topic);
        // Only CONNECTED shows "disconnect"; every other status shows "connect". onClick decides
        // by isConnected(), not by this label.
        connectButton.setText(status == Connection.ConnectionStatus.CONNECTED
                ? R.string.mqtt_disconnect : R.string.mqtt_connect);
    }

    @Override
    public void onDestroy() {
        if (mqttManager != null) {
            // The manager is closed and the field is cleared, so nothing uses the closed manager
            // after destroy.
            mqttManager.close();
            mqttManager = null;
        }
        super.onDestroy();
    }
}

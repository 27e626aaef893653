/*
 * Runs MQTTManager, NutTrackerService's MQTT handling and MQTTTestActivity against one broker
 * process shared by every test in the class. startBroker finds a free port, starts mosquitto on it
 * and waits until it accepts connections. setUp stores that address where MQTTManager reads it and
 * installs user u-1, whose topic user/u-1 the tests publish to from a separate client. Because
 * those publishes are not retained, tests wait briefly after connecting so the subscription is in
 * place before anything is sent.
 */
package com.wellelio.nutapp.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.location.ServiceHost;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.util.PrefUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Against a local mosquitto broker, started by the test on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class MQTTManagerTest {
    static Process broker;
    static String serverUri;

    Context context;
    final List<Connection.ConnectionStatus> statuses = new ArrayList<>();

    @BeforeClass
    public static void startBroker() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket is closed again so the broker can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Falls back to finding mosquitto on the PATH.
        String binary = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        broker = new ProcessBuilder(binary, "-p", String.valueOf(port)).redirectErrorStream(true).start();
        serverUri = "tcp://127.0.0.1:" + port;
        // Up to 50 connection attempts 100 ms apart, about 5 s, before giving up.
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("mosquitto did not start");
    }

    @AfterClass
    public static void stopBroker() {
        broker.destroy();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // MQTTManager reads the broker address from this preference.
        PrefUtils.saveString(context, MQTTManager.PREF_SERVER_URI, serverUri);
        User user = new User();
        user.uuid = "u-1";
        // A fresh manager with the user already marked loaded, so nothing is read from storage and
        // the user is u-1.
        MyUserManager.sInstance = null;
        MyUserManager.getInstance().user = user;
        MyUserManager.getInstance().userLoaded = true;
    }

    @After
    public void tearDown() {
        MyUserManager.sInstance = null;
    }

    /**
     * Up to 1000 polls 50 ms apart, about 50 s, for work done on the MQTT client's threads, idling
     * the main looper each time.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void publish(String topic, String payload) throws Exception {
        // A separate client with in-memory persistence; QoS 1 without retain means only clients
        // already subscribed receive the message.
        MqttClient sender = new MqttClient(serverUri, MqttClient.generateClientId(), new MemoryPersistence());
        sender.connect();
        sender.publish(topic, payload.getBytes(), 1, false);
        sender.disconnect();
        sender.close();
    }

    @Test
    public void connectSubscribeReceiveDisconnectAndClose() throws Exception {
        MQTTManager manager = new MQTTManager(context, "u-1");
        List<String> received = new ArrayList<>();
        manager.connect(event -> {
            // Only status changes are recorded, and subscribe runs on the change that leaves the
            // manager connected.
            if (!Connection.PROPERTY_STATUS.equals(event.getPropertyName())) {
                return;
            }
            statuses.add((Connection.ConnectionStatus) event.getNewValue());
            if (manager.isConnected()) {
                manager.subscribe(message -> received.add(new String(message.getMessage().getPayload())));
            }
        });
        await(() -> statuses.contains(Connection.ConnectionStatus.CONNECTED));
        // Gives the subscription time to take effect, since a message published before it would be
        // lost.
        Thread.sleep(300);

        publish("user/u-1", "{\"event\":\"beep\"}");
        // Sent to another user's topic, so it must not reach this subscriber.
        publish("user/u-2", "{\"event\":\"other\"}");
        await(() -> !received.isEmpty());
        // Waiting again after the first message lets a wrongly delivered second one be counted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("{\"event\":\"beep\"}", received.get(0));

        manager.disconnect();
        await(() -> statuses.contains(Connection.ConnectionStatus.DISCONNECTED));
        assertFalse(manager.isConnected());

        manager.close();
        // After close, clearPersistence removes the client's persistence directory.
        manager.clearPersistence(context);
        assertFalse(MQTTManager.getPersistenceDir(context).exists());
    }

    @Test
    public void unreachableBrokerReportsError() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the connection attempt ends in
        // ERROR.
        PrefUtils.saveString(context, MQTTManager.PREF_SERVER_URI, "tcp://127.0.0.1:1");
        MQTTManager manager = new MQTTManager(context, "u-1");
        // This listener records every event's new value without filtering by property name.
        manager.connect(event -> statuses.add((Connection.ConnectionStatus) event.getNewValue()));
        await(() -> statuses.contains(Connection.ConnectionStatus.ERROR));
        assertFalse(manager.isConnected());
        manager.close();
    }

    @Test
    public void theServiceConnectsInForegroundAndHandlesMessagesLikePush() throws Exception {
        // The start intent with is_active true is the foreground start after which the service
        // connects.
        try (ServiceHost host = new ServiceHost(new Intent("com.wellelio.action.start.service").putExtra("is_active", true))) {
            NutTrackerService service = host.service();
            // A set messageListener shows the subscription was made; the sleep then lets it reach
            // the broker.
            await(() -> service.mqttManager != null && service.mqttManager.messageListener != null);
            Thread.sleep(300);

            publish("user/u-1", "{\"event\":\"notification\",\"title\":\"Found\",\"text\":\"Your keys are near\"}");
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            await(() -> shadowOf(notifications).getAllNotifications().stream()
                    .anyMatch(n -> "Your keys are near".contentEquals(shadowOf(n).getContentText())));

            // Start id 2 follows the host's first start; going to the background disconnects the
            // client.
            host.controller.withIntent(new Intent("com.wellelio.action.app.background")).startCommand(0, 2);
            await(() -> !service.mqttManager.isConnected());

            // Logout drops the manager at once and deletes its persistence directory.
            host.controller.withIntent(new Intent("com.wellelio.action.logout")).startCommand(0, 3);
            assertEquals(null, service.mqttManager);
            assertFalse(MQTTManager.getPersistenceDir(context).exists());
        }
    }

    @Test
    public void theTestToolPublishesAndShowsWhatArrives() throws Exception {
        MQTTTestActivity activity = Robolectric.buildActivity(MQTTTestActivity.class).setup().get();
        // Connects to the broker address stored in setUp.
        activity.findViewById(R.id.btn_mqtt_connect).performClick();
        TextView status = activity.findViewById(R.id.tv_mqtt_status);
        await(() -> status.getText().toString().startsWith("CONNECTED"));
        Thread.sleep(300);

        ((EditText) activity.findViewById(R.id.et_mqtt_message)).setText("hello broker");
        activity.findViewById(R.id.btn_mqtt_publish).performClick();
        TextView messages = activity.findViewById(R.id.tv_mqtt_messages);
        // The typed text has to come back through the broker before it shows in the messages view.
        await(() -> messages.getText().toString().contains("hello broker"));
    }
}

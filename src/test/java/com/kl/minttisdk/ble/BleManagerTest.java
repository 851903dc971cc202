/*
 * Tests BleManager end to end under Robolectric against a StethoscopeDevice object at ADDRESS. It
 * covers Bluetooth checks, settings screens, scanning, connecting, the configuration polling that
 * ends in paramsOk or paramsFail, battery, firmware, echo mode, the audio stream and requests made
 * inside a connection callback. Events turns callbacks into strings the tests await, and barrier()
 * relies on answers coming in order. Timeouts are tested by advancing the main looper with idleFor
 * instead of waiting. tearDown stops scanning and audio, disconnects and removes the listener, so
 * the manager from getInstance is left idle for the next test.
 */
package com.kl.minttisdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.kl.minttisdk.algo.AudioPackets;
import com.kl.minttisdk.bean.EchoMode;
import com.kl.minttisdk.standin.StethoscopeDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    Application app;
    BluetoothAdapter adapter;
    StethoscopeDevice device;
    BleManager manager;
    final Events events = new Events();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = new StethoscopeDevice(ADDRESS);
        manager = BleManager.getInstance();
        manager.init(app);
        manager.addConnectionListener(events);
    }

    @After
    public void tearDown() {
        manager.stopScan();
        manager.unNotifyAudioData();
        if (manager.isConnected()) {
            manager.disconnect();
            // Waits until the disconnect is reported, so the next test does not start while this
            // connection is closing.
            Events.waitFor(() -> !manager.isConnected(), "disconnect");
        }
        manager.removeConnectionListener(events);
        device.close();
    }

    void connect() {
        manager.connect(ADDRESS);
        events.await("connected " + ADDRESS);
    }

    /** Answers come in order, so once this read is answered every earlier request has been. */
    void barrier() {
        // Counting earlier occurrences first makes a repeated barrier wait for a new answer rather
        // than an old one.
        int before = events.count("firmware " + device.firmware);
        manager.readFirmwareInfo(events);
        events.await("firmware " + device.firmware, before + 1);
    }

    @Test
    public void initGivesTheBluetoothChecks() {
        // The BLE feature is declared so isSupportBle can be true; switching the adapter off then
        // makes isBluetoothEnable false.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(manager.isSupportBluetooth());
        assertTrue(manager.isSupportBle());
        assertTrue(manager.isBluetoothEnable());
        shadowOf(adapter).setEnabled(false);
        assertFalse(manager.isBluetoothEnable());
    }

    @Test
    public void openBluetoothAndLocationStartTheSystemScreensForResult() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        manager.openBluetooth(activity, BleConstants.ACTION_ENABLE_BLUETOOTH);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        assertEquals(BleConstants.ACTION_ENABLE_BLUETOOTH, started.requestCode);

        Fragment fragment = new Fragment();
        // The fragment is attached with commitNow, so its request for the location screen is
        // recorded on the activity's shadow.
        activity.getFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        manager.openLocationSetting(fragment, BleConstants.ACTION_ENABLE_GPS);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
    }

    @Test
    public void scanFindsTheDeviceAndASecondStartIsIgnored() {
        manager.startScan(events);
        assertTrue(manager.isScanning());
        Events second = new Events();
        // A second startScan while scanning is ignored: the first callback gets three results and
        // the second none.
        manager.startScan(second);
        events.await("scan " + ADDRESS, 3);
        assertEquals(StethoscopeDevice.RSSI, events.scanned.getRssi());
        assertArrayEquals(StethoscopeDevice.ADVERTISEMENT, events.scanned.getScanRecord());
        assertEquals(0, second.events.size());

        // The platform may give a result without a scan record: it is passed on with none.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Each registered platform callback is fed a result for another address with a null
            // scan record and RSSI -70.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(adapter.getRemoteDevice("66:77:88:99:AA:BB"), null, -70, 0));
        }
        events.await("scan 66:77:88:99:AA:BB");
        manager.stopScan();
        assertFalse(manager.isScanning());
    }

    @Test
    public void connectsToAScannedDeviceAndDisconnectsCleanly() {
        manager.startScan(events);
        events.await("scan " + ADDRESS);
        manager.stopScan();
        // Connects with the scanned BleDevice, where the other tests connect by address string.
        manager.connect(events.scanned);
        events.await("connected " + ADDRESS);
        events.await("paramsOk");
        assertTrue(manager.isConnected());
        assertEquals(ADDRESS, manager.getBluetoothDevice().getAddress());
        manager.disconnect();
        // The trailing true is isClean, because the disconnect was asked for.
        events.await("disconnected " + ADDRESS + " true");
        assertFalse(manager.isConnected());
    }

    @Test
    public void configIsPolledUntilTheMarkerAndTheTimeoutIsCancelled() {
        // Two not-ready config reads come before the marker, so connecting takes 3 reads; idling
        // 16 s, past the 15 s timeout, must then give no paramsFail, showing the timeout was
        // cancelled.
        device.configNotReadyReads = 2;
        connect();
        events.await("paramsOk");
        assertEquals(3, device.configReads);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(0, events.count("paramsFail"));
    }

    @Test
    public void failedConfigReadIsParamsFail() {
        // The failed read gives paramsFail without the main looper being advanced past the
        // timeout.
        device.configReadFails = true;
        connect();
        events.await("paramsFail");
        assertEquals(0, events.count("paramsOk"));
    }

    @Test
    public void configWithoutTheMarkerTimesOutAfter15Seconds() {
        // A single 0x6F byte never matches the marker: at 14.9 s of looper time there is no
        // paramsFail yet, and at 15.1 s there is exactly one.
        device.configReply = new byte[]{0x6F};
        connect();
        Events.waitFor(() -> device.configReads >= 2, "config polling");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertEquals(0, events.count("paramsFail"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, events.count("paramsFail"));

        // Polling goes on: one byte of the marker is not the marker, the whole of it is.
        device.configReply = new byte[]{0x6B, 0x6F};
        // After two more reads paramsOk must still be absent, since the reversed pair 0x6B 0x6F
        // does not count; 0x6F 0x6B then gives paramsOk even after the earlier paramsFail.
        int reads = device.configReads;
        Events.waitFor(() -> device.configReads >= reads + 2, "config polling");
        assertEquals(0, events.count("paramsOk"));
        device.configReply = new byte[]{0x6F, 0x6B};
        events.await("paramsOk");
    }

    @Test
    public void batteryIsReadAndNotifiedUntilUnNotified() {
        connect();
        manager.readBattery(events);
        // 80 is the device's battery when the test sets none.
        events.await("battery 80");
        manager.notifyBattery(events);
        // Makes sure enabling the notification has been answered before the level changes, so the
        // change to 55 is notified rather than missed.
        barrier();
        device.setBattery(55);
        events.await("battery 55");
        manager.unNotifyBattery();
        barrier();
        device.setBattery(40);
        // After disabling, this barrier gives a notification of 40 time to arrive; none must.
        barrier();
        assertEquals(0, events.count("battery 40"));
    }

    @Test
    public void firmwareInfoIsRead() {
        device.firmware = "V2.3.4";
        connect();
        manager.readFirmwareInfo(events);
        events.await("firmware V2.3.4");
    }

    @Test
    public void echoModeIsWrittenAndTheModeButtonIsNotified() {
        connect();
        manager.setEchoModeSwitch(EchoMode.MODE_DIAPHRAGM_ECHO);
        barrier();
        // Diaphragm mode is written to the device; a button press then notifies bell mode, which
        // the manager also passes to algoHandler.echoMode.
        assertEquals(EchoMode.MODE_DIAPHRAGM_ECHO.getMode(), device.mode);
        manager.notifyModeSwitch(events);
        barrier();
        device.pressModeButton();
        events.await("mode MODE_BELL_ECHO");
        assertEquals(EchoMode.MODE_BELL_ECHO, manager.algoHandler.echoMode);
    }

    @Test
    public void audioStreamsThroughThePipelineAndHeartRatesGoBackToTheDevice() {
        connect();
        manager.setAudioDataCallback(events);
        manager.notifyAudioData();
        // Sending waits for the algorithm, since packets handled before it is initialised give no
        // callbacks.
        Events.waitFor(manager.algoHandler::isAlgoInit, "algorithm started");
        // 410 packets, or 24600 mic samples: more than thirty 800-sample frames.
        int packets = 30 * 800 / AudioPackets.MIC_SAMPLES + 10;
        for (int p = 0; p < packets; p++) device.sendAudio(AudioPackets.packet(p, 72, p * AudioPackets.MIC_SAMPLES));
        events.await("mic", packets);
        events.await("heartRate");
        assertEquals(72, events.heartRate, 3);
        // The manager writes the heart rate it found back to the device; the device field is
        // polled because the write is asynchronous.
        Events.waitFor(() -> device.lastHeartRate == events.heartRate, "heart rate written to 0005");

        // unNotifyAudioData releases the algorithm at once, so the next packet must add no mic
        // callback; barrier gives it time to pass through before counting.
        manager.unNotifyAudioData();
        assertFalse(manager.algoHandler.isAlgoInit());
        device.sendAudio(AudioPackets.packet(0, 72, 0));
        barrier();
        assertEquals(packets, events.count("mic"));
    }

    @Test
    public void requestsMadeBackToBackAreAllAnswered() {
        // Requests made from within onConnectSuccess must all still be answered: the audio
        // notification starts the algorithm and the battery read returns 80.
        Events eager = new Events() {
            @Override
            public void onConnectSuccess(String address) {
                manager.notifyAudioData();
                manager.readBattery(this);
            }
        };
        manager.addConnectionListener(eager);
        connect();
        events.await("paramsOk");
        eager.await("battery 80");
        // Removed only once the device's thread is past every listener loop, which a removal would break.
        barrier();
        manager.removeConnectionListener(eager);
        assertTrue(manager.algoHandler.isAlgoInit());
    }
}

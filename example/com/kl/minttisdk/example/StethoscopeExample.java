/*
 * Runs one session with the SDK from scan to firmware upgrade against a StethoscopeDevice object.
 * It finds the device by address, connects, reads battery and firmware, and streams seven seconds
 * of synthetic heart sound until a heart rate comes back. It then switches echo mode, disconnects
 * and upgrades from files written to a temporary folder. SDK answers arrive on other threads, so
 * each step passes its result to the main thread through a CompletableFuture, a CountDownLatch or
 * a polled field, and the next step starts only after that wait. The timeouts on latch waits are
 * not checked, so a missed answer delays the run rather than stopping it.
 */
package com.kl.minttisdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;

import com.kl.minttisdk.algo.AudioPackets;
import com.kl.minttisdk.bean.EchoMode;
import com.kl.minttisdk.ble.BleDevice;
import com.kl.minttisdk.ble.BleManager;
import com.kl.minttisdk.ble.callback.IAudioDataCallback;
import com.kl.minttisdk.ble.callback.IBleConnectStatusListener;
import com.kl.minttisdk.ble.callback.IBleScanCallback;
import com.kl.minttisdk.ble.callback.IUpgradeFirmListener;
import com.kl.minttisdk.ble.dfu.MinttiDfuManager;
import com.kl.minttisdk.standin.StethoscopeDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One short run of the SDK as an app uses it, against the stethoscope stand-in, under Robolectric:
 * mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class StethoscopeExample {
    static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * JUnit entry point: main needs Robolectric's Application and Bluetooth services, which exist
     * only inside the test runner.
     */
    @Test
    public void run() throws Exception {
        main(new String[0]);
    }

    public static void main(String[] args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The adapter is switched on through its Robolectric shadow before BleManager.init, so the
        // SDK finds Bluetooth enabled.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        StethoscopeDevice device = new StethoscopeDevice(ADDRESS);
        // These two values are what the later readBattery and readFirmwareInfo print.
        device.battery = 86;
        device.firmware = "V1.2.0";

        BleManager ble = BleManager.getInstance();
        ble.init(app);
        CompletableFuture<BleDevice> found = new CompletableFuture<>();
        ble.startScan(new IBleScanCallback() {
            public void onScanResult(BleDevice d) {
                // Results from other addresses are ignored, and repeated results for this one do
                // nothing because a completed future stays completed.
                if (d.getMac().equals(ADDRESS)) found.complete(d);
            }

            public void onScanFailed(int errorCode) {
            }
        });
        // Throws TimeoutException after 10 s if the device is never reported, which ends main.
        BleDevice stethoscope = found.get(10, TimeUnit.SECONDS);
        ble.stopScan();
        System.out.println("found " + stethoscope.getMac() + ", RSSI " + stethoscope.getRssi());

        CountDownLatch ready = new CountDownLatch(1);
        CountDownLatch gone = new CountDownLatch(1);
        ble.addConnectionListener(new IBleConnectStatusListener() {
            public void onConnectSuccess(String address) { System.out.println("connected " + address); }

            public void onDisConnected(String address, boolean isClean, int status) {
                System.out.println("disconnected " + address + (isClean ? " (asked for)" : ""));
                gone.countDown();
            }

            public void onUpdateParamsSuccess() {
                System.out.println("parameters updated");
                // Reads start only after this callback, not after onConnectSuccess; a failed
                // update never releases the latch, so the wait below simply runs out.
                ready.countDown();
            }

            public void onUpdateParamsFail() { System.out.println("parameter update failed"); }
        });
        ble.connect(stethoscope);
        ready.await(10, TimeUnit.SECONDS);

        // Counts the two reads below; either callback may come first.
        CountDownLatch answered = new CountDownLatch(2);
        ble.readBattery(level -> {
            System.out.println("battery " + level + "%");
            answered.countDown();
        });
        ble.readFirmwareInfo(info -> {
            System.out.println("firmware " + info);
            answered.countDown();
        });
        answered.await(10, TimeUnit.SECONDS);

        AtomicInteger frames = new AtomicInteger();
        CompletableFuture<Integer> heartRate = new CompletableFuture<>();
        ble.setAudioDataCallback(new IAudioDataCallback() {
            public void onSpkData(short[] data) { }

            public void onMicData(short[] data) { }

            public void onProcessData(short[] data) { frames.incrementAndGet(); }

            public void onHeartRate(int bpm) { heartRate.complete(bpm); }
        });
        ble.setPacketLossListener(() -> System.out.println("packet lost"));
        ble.notifyAudioData();
        while (!ble.algoHandler.isAlgoInit()) Thread.sleep(5);
        // Seven seconds of mic audio at 60 samples a packet: 7 * 4000 / 60 = 466 packets after
        // integer division.
        int packets = 7 * AudioPackets.RATE / AudioPackets.MIC_SAMPLES;
        for (int p = 0; p < packets; p++) {
            // Sequence number 100 never arrives.
            int seq = p < 100 ? p : p + 1;
            // seq & 0xff fits the one header byte, so 255 followed by 0 counts as no loss; the mic
            // signal starts at p * 60 and stays continuous across the skipped number.
            device.sendAudio(AudioPackets.packet(seq & 0xff, 72, p * AudioPackets.MIC_SAMPLES));
        }
        System.out.println("heart rate " + heartRate.get(20, TimeUnit.SECONDS) + " bpm");
        // Gives frames still in the pipeline time to reach onProcessData before the count is
        // printed.
        Thread.sleep(200);
        System.out.println(packets + " packets of 7 s gave " + frames.get() + " processed frames of 800 samples");
        ble.unNotifyAudioData();

        ble.setEchoModeSwitch(EchoMode.MODE_DIAPHRAGM_ECHO);
        while (device.mode != EchoMode.MODE_DIAPHRAGM_ECHO.getMode()) Thread.sleep(5);
        System.out.println("echo mode " + EchoMode.MODE_DIAPHRAGM_ECHO);
        ble.disconnect();
        gone.await(10, TimeUnit.SECONDS);

        File folder = Files.createTempDirectory("firmware").toFile();
        byte[] firmware = new byte[10007];
        // Fills the image with the low byte of i * 31, a repeating non-constant pattern; 10007
        // bytes is not a multiple of the 4000-byte report step.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 31);
        Files.write(new File(folder, "app.bin").toPath(), firmware);
        Files.write(new File(folder, "app.dat").toPath(), new byte[100]);
        CountDownLatch over = new CountDownLatch(1);
        AtomicInteger nextReport = new AtomicInteger(4000);
        MinttiDfuManager dfu = new MinttiDfuManager(app, ADDRESS, folder.getPath());
        dfu.setUpgradeFirmListener(new IUpgradeFirmListener() {
            public void enterDfu() { System.out.println("upgrade: entering DFU mode"); }

            public void sendInitPkg() { System.out.println("upgrade: sending init packet"); }

            public void sendFirmware() { System.out.println("upgrade: sending firmware"); }

            public void maxProgress(int max) { System.out.println("upgrade: " + max + " bytes to send"); }

            public void curProgress(int progress) {
                // Prints when progress reaches the threshold and always at the full length: 4000
                // prints and moves the threshold to 8000, 8000 moves it to 12000, and 10007 prints
                // through the length test. One print raises the threshold by only 4000, even if
                // progress jumped past several.
                if (progress >= nextReport.get() || progress == firmware.length) {
                    System.out.println("upgrade: " + progress + " bytes sent");
                    nextReport.addAndGet(4000);
                }
            }

            public void updateSuccess() { System.out.println("upgrade: success"); }

            // Only transferOver releases main; updateSuccess just prints.
            public void transferOver() { over.countDown(); }
        });
        dfu.scanAndConnect();
        // Waits up to 60 s, and device.close follows either way.
        over.await(60, TimeUnit.SECONDS);
        device.close();
    }
}

/*
 * Collects the SDK's callbacks during a test as labelled strings in a synchronized list, so the
 * test thread can poll until a label reaches a count. Callbacks run on whatever thread the SDK
 * uses. Every callback except curProgress appends one entry. A few callbacks also keep their last
 * value (scanned device, heart rate, progress) in volatile fields, so the test can read those
 * values once the matching entry has appeared. waitFor backs every wait: it polls every 5 ms and
 * fails the test after 20 seconds.
 */
package com.kl.minttisdk.ble;

import static org.junit.Assert.fail;

import com.kl.minttisdk.bean.EchoMode;
import com.kl.minttisdk.ble.callback.IAudioDataCallback;
import com.kl.minttisdk.ble.callback.IBleConnectStatusListener;
import com.kl.minttisdk.ble.callback.IBleScanCallback;
import com.kl.minttisdk.ble.callback.IDeviceBatteryListener;
import com.kl.minttisdk.ble.callback.IFirmwareInfoCallback;
import com.kl.minttisdk.ble.callback.IModeSwitchListener;
import com.kl.minttisdk.ble.callback.IUpgradeFirmListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records what the SDK reports, as short strings, from whichever thread reports it.
 */
public class Events implements IBleConnectStatusListener, IBleScanCallback, IDeviceBatteryListener,
        IFirmwareInfoCallback, IModeSwitchListener, IAudioDataCallback, IUpgradeFirmListener {
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public volatile BleDevice scanned;
    public volatile int heartRate;
    public volatile int progress;
    public volatile int firstProgress;

    void add(String event) {
        events.add(event);
    }

    /**
     * The lock is needed because Collections.frequency iterates the list, and a synchronized list
     * guards only single calls; a callback adding an entry during the count could otherwise throw
     * ConcurrentModificationException.
     */
    public int count(String event) {
        synchronized (events) {
            return Collections.frequency(events, event);
        }
    }

    public void await(String event) {
        await(event, 1);
    }

    public void await(String event, int times) {
        // The failure message includes every event so far, so a timeout shows what did arrive
        // instead of the awaited label.
        waitFor(() -> count(event) >= times, event + " x" + times + " in " + events);
    }

    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // fail throws an AssertionError, which ends the loop; the 20000 ms deadline is fixed
            // when the call starts.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed, which would leave the
                // loop spinning.
                throw new AssertionError(e);
            }
        }
    }

    public void onConnectSuccess(String address) { add("connected " + address); }

    /**
     * The status code is dropped, so tests can match only on address and isClean.
     */
    public void onDisConnected(String address, boolean isClean, int status) { add("disconnected " + address + " " + isClean); }

    public void onUpdateParamsSuccess() { add("paramsOk"); }

    public void onUpdateParamsFail() { add("paramsFail"); }

    public void onScanResult(BleDevice device) {
        // The field is written before the entry is added, so a test that has awaited the "scan"
        // entry then sees this device.
        scanned = device;
        add("scan " + device.getMac());
    }

    public void onScanFailed(int errorCode) { add("scanFailed"); }

    public void onBattery(int battery) { add("battery " + battery); }

    public void onFirmwareInfo(String firmwareInfo) { add("firmware " + firmwareInfo); }

    public void onModeSwitch(EchoMode mode) { add("mode " + mode); }

    public void onSpkData(short[] data) { add("spk"); }

    public void onMicData(short[] data) { add("mic"); }

    public void onProcessData(short[] data) { add("processed"); }

    public void onHeartRate(int heartRate) {
        this.heartRate = heartRate;
        add("heartRate");
    }

    public void enterDfu() { add("enterDfu"); }

    public void sendInitPkg() { add("sendInitPkg"); }

    public void sendFirmware() { add("sendFirmware"); }

    public void maxProgress(int max) { add("max " + max); }

    /**
     * Adds no entry, so progress is read only from the fields. firstProgress keeps the first
     * nonzero value reported, which tells a resumed transfer from one that began at 0.
     */
    public void curProgress(int progress) {
        if (firstProgress == 0) firstProgress = progress;
        this.progress = progress;
    }

    public void updateSuccess() { add("updateSuccess"); }

    public void transferOver() { add("transferOver"); }
}

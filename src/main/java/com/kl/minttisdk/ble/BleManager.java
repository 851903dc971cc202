/*
 * Wraps Android Bluetooth LE access behind one shared instance: init obtains the adapter, the LE
 * scanner and a GattClient, and hands the scanner to the BleScanner singleton that runs scans.
 * Connecting points the GattClient at a device and installs connectionCallback. Its
 * service-discovery step stores the characteristics matched by UUID, tells connection listeners,
 * posts a 15-second timeout message and starts a config read. Most other methods then notify, read
 * or write through those stored characteristics and skip the GATT call while one is still null.
 * Audio notifications feed raw packets to a single-thread executor running algoHandler, whose
 * callbacks return decoded audio and heart rate to the caller.
 */
package com.kl.minttisdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.kl.minttisdk.algo.HandleSmarthoData;
import com.kl.minttisdk.bean.EchoMode;
import com.kl.minttisdk.ble.callback.IAudioDataCallback;
import com.kl.minttisdk.ble.callback.IAudioPacketLossListener;
import com.kl.minttisdk.ble.callback.IBleConnectStatusListener;
import com.kl.minttisdk.ble.callback.IBleNotifyResponse;
import com.kl.minttisdk.ble.callback.IBleReadResponse;
import com.kl.minttisdk.ble.callback.IBleScanCallback;
import com.kl.minttisdk.ble.callback.IBleWriteResponse;
import com.kl.minttisdk.ble.callback.IDeviceBatteryListener;
import com.kl.minttisdk.ble.callback.IDevicePressListener;
import com.kl.minttisdk.ble.callback.IFirmwareInfoCallback;
import com.kl.minttisdk.ble.callback.IModeSwitchListener;
import com.kl.minttisdk.utils.LogUtils;

import com.kl.minttisdk.ble.impl.ConfigReadHandler;
import com.kl.minttisdk.ble.impl.GattClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleManager {

    /**
     * Turns raw audio packets into audio and heart-rate callbacks; its listeners are set through
     * setAudioDataCallback, setPacketLossListener and setDevicePressListener, and it is
     * initialised and released around each audio stream and disconnect.
     */
    public HandleSmarthoData algoHandler = new HandleSmarthoData();
    /**
     * Single worker thread that runs algoHandler.handleData, so packets are processed one at a
     * time in arrival order; it stays null until the first audio notification is confirmed.
     */
    public ExecutorService executor;
    public BluetoothAdapter bluetoothAdapter;

    public BluetoothLeScanner bluetoothLeScanner;

    /**
     * These characteristic fields stay null until onServicesDiscovered finds a matching UUID, and
     * every operation that uses one checks it for null first.
     */
    public BluetoothGattCharacteristic audioCharacteristic;
    public BluetoothGattCharacteristic configCharacteristic;
    public BluetoothGattCharacteristic heartRateCharacteristic;

    public BluetoothGattCharacteristic echoModeCharacteristic;

    public BluetoothGattCharacteristic firmwareCharacteristic;

    public BluetoothGattCharacteristic batteryCharacteristic;

    /**
     * Holder idiom: the instance is created when BleManagerHolder is first loaded, and class
     * initialisation makes that creation happen once across threads.
     */
    public static BleManager getInstance() {
        return BleManager.BleManagerHolder.INSTANCE;
    }

    /**
     * Set by init; isSupportBle dereferences it, so init must run first.
     */
    public Context context;

    /**
     * Forwards every callback to the caller's object; a heart-rate value is also written back to
     * the device once heartRateCharacteristic is known. A null argument leaves any earlier
     * callback on algoHandler in place.
     */
    public void setAudioDataCallback(IAudioDataCallback iAudioDataCallback) {
        if (iAudioDataCallback != null) {
            algoHandler.setAudioDataCallback(new IAudioDataCallback() {
                @Override
                public void onSpkData(short[] data) {
                    iAudioDataCallback.onSpkData(data);
                }

                @Override
                public void onMicData(short[] data) {
                    iAudioDataCallback.onMicData(data);
                }

                @Override
                public void onProcessData(short[] data) {
                    iAudioDataCallback.onProcessData(data);
                }

                @Override
                public void onHeartRate(int hrValue) {
                    iAudioDataCallback.onHeartRate(hrValue);
                    if (heartRateCharacteristic != null) {
                        gattClient.writeHeartRate(heartRateCharacteristic, hrValue);
                    }
                }
            });
        }
    }

    public void setPacketLossListener(IAudioPacketLossListener packetLossListener) {
        algoHandler.setPacketLossListener(packetLossListener);
    }

    public BleManager() {
    }

    /**
     * gattClient is created only when the system BluetoothManager exists; connect and disconnect
     * use it without a check, so they require a successful init. The LE scanner can be null here
     * when Bluetooth is off, which startScan and stopScan handle by fetching it again.
     */
    public final void init(@NonNull Context context) {
        this.context = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            gattClient = new GattClient(context);
            BleScanner.getInstance().setBluetoothLeScanner(bluetoothLeScanner);
        }
    }

    public final BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public final BluetoothLeScanner getBluetoothLeScanner() {
        return bluetoothLeScanner;
    }

    public final boolean isSupportBluetooth() {
        return bluetoothAdapter != null;
    }

    public final boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * False when the device has no adapter at all.
     */
    public final boolean isBluetoothEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Shows the system enable-Bluetooth request; the outcome comes back to the caller's
     * onActivityResult with requestCode.
     */
    public final void openBluetooth(Fragment fragment, int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        fragment.startActivityForResult(enableBtIntent, requestCode);
    }

    public final void openBluetooth(AppCompatActivity activity, int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, requestCode);
    }

    /**
     * Opens the system location settings screen; the result returns to onActivityResult with
     * requestCode.
     */
    public final void openLocationSetting(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        fragment.startActivityForResult(intent, requestCode);
    }

    public final void openLocationSetting(AppCompatActivity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fetches the scanner again if it was unavailable at init, for example when Bluetooth was
     * turned on later. If it is still null the call does nothing and the callback is never
     * invoked.
     */
    public final void startScan(IBleScanCallback callback) {
        if (bluetoothLeScanner == null && bluetoothAdapter != null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            BleScanner.getInstance().setBluetoothLeScanner(bluetoothLeScanner);
        }
        if (bluetoothLeScanner != null) {
            BleScanner.getInstance().startScan(callback);
        }
    }

    /**
     * Fetches the scanner again in the same way, so a scan started after a late scanner lookup can
     * still be stopped.
     */
    public final void stopScan() {
        if (bluetoothLeScanner == null && bluetoothAdapter != null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            BleScanner.getInstance().setBluetoothLeScanner(bluetoothLeScanner);
        }
        if (bluetoothLeScanner != null) {
            BleScanner.getInstance().stopScan();
        }
    }

    public boolean isScanning() {
        return BleScanner.getInstance().isScanning();
    }

    /**
     * Iterated directly by the connection callback and the timeout handler; addConnectionListener
     * keeps entries unique.
     */
    public final List<IBleConnectStatusListener> connectionListeners = new ArrayList<>();

    /**
     * Runs on the main looper. Message 0 is posted 15 s after each service discovery and then
     * reports onUpdateParamsFail to every listener; within this class the message is only posted,
     * never removed.
     */
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {
                for (IBleConnectStatusListener iConnectionStatusListener : connectionListeners) {
                    iConnectionStatusListener.onUpdateParamsFail();
                }
            }
        }
    };

    public GattClient gattClient;

    /**
     * False before init has created a GattClient.
     */
    public final boolean isConnected() {
        if (gattClient != null) {
            return gattClient.connected;
        } else {
            return false;
        }
    }

    /**
     * contains uses equals, so registering the same listener twice keeps one entry.
     */
    public final void addConnectionListener(@NonNull IBleConnectStatusListener connectionStatusListener) {
        if (!connectionListeners.contains(connectionStatusListener)) {
            connectionListeners.add(connectionStatusListener);
        }
    }

    public final void removeConnectionListener(@NonNull IBleConnectStatusListener connectionStatusListener) {
        connectionListeners.remove(connectionStatusListener);
    }

    /**
     * Overwrites the target device and callback on the one shared GattClient, so a later connect
     * replaces the earlier target.
     */
    public final void connect(@NonNull BleDevice device) {
        gattClient.bluetoothDevice = device.getBluetoothDevice();
        gattClient.gattCallback = connectionCallback;
        gattClient.connect();
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address, and
     * bluetoothAdapter must be non-null.
     */
    public final void connect(@NonNull String address) {
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        if (bluetoothDevice != null) {
            gattClient.bluetoothDevice = bluetoothDevice;
            gattClient.gattCallback = connectionCallback;
            gattClient.connect();
        }
    }

    public final void disconnect() {
        gattClient.disconnect();
    }

    public BluetoothDevice getBluetoothDevice() {
        return gattClient.bluetoothGatt.getDevice();
    }

    /**
     * Shared by both connect methods; success is reported to listeners only after services are
     * discovered, not in onConnected.
     */
    public final GattClient.GattCallback connectionCallback = new GattClient.GattCallback() {
        @Override
        public void onConnected(String address) {
        }

        @Override
        public void onDisconnected(String address, boolean isClean, int status) {
            // Releases the algorithm so a new connection starts from fresh state, then relays
            // address, clean flag and status to every listener.
            LogUtils.d("BleManager", "onDisconnected: " + isClean);
            algoHandler.releaseAlgo();
            for (IBleConnectStatusListener iConnectionStatusListener : connectionListeners) {
                iConnectionStatusListener.onDisConnected(address, isClean, status);
            }
        }

        @Override
        public void onServicesDiscovered(String address, @NonNull List<BluetoothGattService> gattServices) {
            // Compares each characteristic's UUID string with the BleConstants values. If two
            // services carry the same UUID the later one wins; a UUID not found leaves that field
            // with its earlier value. For example, a device exposing only audio and battery sets
            // those two fields and touches no others.
            for (BluetoothGattService gattService : gattServices) {
                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if (characteristic.getUuid().toString().equals(BleConstants.CHAR_AUDIO_DATA_UUID)) {
                        audioCharacteristic = characteristic;
                    } else if (characteristic.getUuid().toString().equals(BleConstants.CHAR_PARAM_CONFIG_UUID)) {
                        configCharacteristic = characteristic;
                    } else if (characteristic.getUuid().toString().equals(BleConstants.CHAR_HEART_RATE_UUID)) {
                        heartRateCharacteristic = characteristic;
                    } else if (characteristic.getUuid().toString().equals(BleConstants.CHAR_MODE_SWITCH_UUID)) {
                        echoModeCharacteristic = characteristic;
                    } else if (characteristic.getUuid().toString().equals(BleConstants.CHAR_FIRM_INFO_UUID)) {
                        firmwareCharacteristic = characteristic;
                    } else if (characteristic.getUuid().toString().equals(BleConstants.CHAR_BATTERY_UUID)) {
                        batteryCharacteristic = characteristic;
                    }
                }
            }

            for (IBleConnectStatusListener iConnectionStatusListener : connectionListeners) {
                iConnectionStatusListener.onConnectSuccess(address);
            }

            // Arms the parameter-update timeout described at timeoutHandler.
            timeoutHandler.sendEmptyMessageDelayed(0, 15000);

            // The config read result is handled by ConfigReadHandler, which receives this manager.
            if (configCharacteristic != null) {
                gattClient.read(configCharacteristic, new ConfigReadHandler(BleManager.this));
            }
        }
    };

    /**
     * Each notification's first byte is the battery value. Java bytes are signed, so 0x64 gives
     * 100 and values above 127 arrive negative. With a null listener notifications are still
     * enabled but values are dropped.
     */
    public void notifyBattery(IDeviceBatteryListener batteryListener) {
        if (batteryCharacteristic != null) {
            gattClient.enableNotify(batteryCharacteristic, new IBleNotifyResponse() {
                @Override
                public void onNotifySuccess() {

                }

                @Override
                public void onCharacteristicChanged(byte[] bytes) {
                    if (batteryListener != null) {
                        batteryListener.onBattery(bytes[0]);
                    }
                }

                @Override
                public void onNotifyFailed() {

                }
            });
        }
    }

    public void unNotifyBattery() {
        if (batteryCharacteristic != null) {
            gattClient.disableNotify(batteryCharacteristic);
        }
    }

    /**
     * One-shot read returning the same first-byte value; a failed read is ignored and the listener
     * is not called.
     */
    public void readBattery(IDeviceBatteryListener batteryListener) {
        if (batteryCharacteristic != null) {
            gattClient.read(batteryCharacteristic, new IBleReadResponse() {
                @Override
                public void onReadSuccess(byte[] data) {
                    LogUtils.d("BleManager", "battery = " + data[0]);
                    if (batteryListener != null) {
                        batteryListener.onBattery(data[0]);
                    }
                }

                @Override
                public void onReadFailed() {

                }
            });
        }
    }

    public void notifyAudioData() {
        if (audioCharacteristic != null) {
            gattClient.enableNotify(audioCharacteristic, new IBleNotifyResponse() {
                @Override
                public void onNotifySuccess() {
                    // The executor and the algorithm are created only once notifications are
                    // confirmed. Packets that arrive before isAlgoInit() is true are dropped.
                    // An executor left from an earlier stream is shut down first.
                    if (executor != null) executor.shutdownNow();
                    executor = Executors.newSingleThreadExecutor();
                    algoHandler.initAlgo();
                }

                // A packet is processed only after the algorithm is initialised. Exceptions are
                // caught here so a faulty packet does not escape into the GATT notification
                // callback.
                @Override
                public void onCharacteristicChanged(byte[] data) {
                    if (data != null) {
                        try {
                            if (algoHandler.isAlgoInit()) {
                                handleAudioData(data);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onNotifyFailed() {

                }
            });
        }
    }

    /**
     * Releases the algorithm first, then shutdownNow interrupts a running task and discards queued
     * ones. The field is nulled only if termination is already complete; otherwise it stays shut
     * down, and handleAudioData drops packets until onNotifySuccess creates a new executor.
     */
    public void unNotifyAudioData() {
        algoHandler.releaseAlgo();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
            if (executor.isTerminated()) {
                executor = null;
            }
        }

        if (audioCharacteristic != null) {
            gattClient.disableNotify(audioCharacteristic);
        }
    }

    /**
     * The first byte of each notification is compared with the codes of the two echo modes; a
     * match is reported to the listener and applied to algoHandler, and any other value is only
     * logged. With a null listener the algorithm's mode is not updated either.
     */
    public void notifyModeSwitch(IModeSwitchListener modeListener) {
        if (echoModeCharacteristic != null) {
            gattClient.enableNotify(echoModeCharacteristic, new IBleNotifyResponse() {
                @Override
                public void onNotifySuccess() {

                }

                @Override
                public void onCharacteristicChanged(byte[] dt) {
                    if (modeListener != null) {
                        if (dt[0] == EchoMode.MODE_BELL_ECHO.getMode()) {
                            modeListener.onModeSwitch(EchoMode.MODE_BELL_ECHO);
                            algoHandler.setEchoMode(EchoMode.MODE_BELL_ECHO);
                        } else if (dt[0] == EchoMode.MODE_DIAPHRAGM_ECHO.getMode()) {
                            modeListener.onModeSwitch(EchoMode.MODE_DIAPHRAGM_ECHO);
                            algoHandler.setEchoMode(EchoMode.MODE_DIAPHRAGM_ECHO);
                        }
                    }
                    LogUtils.d("BleManager", "onCharacteristicChanged:" + dt[0]);
                }

                @Override
                public void onNotifyFailed() {

                }
            });
        }
    }

    /**
     * Writes the mode code as a single byte; success and failure are only logged, and nothing is
     * reported to the caller.
     */
    public void setEchoModeSwitch(EchoMode mode) {
        if (echoModeCharacteristic != null) {
            gattClient.write(echoModeCharacteristic, new byte[]{(byte) mode.getMode()}, new IBleWriteResponse() {
                @Override
                public void onWriteSuccess() {
                    LogUtils.d("BleManager", "onWriteSuccess:" + mode.name());
                }

                @Override
                public void onWriteFailed() {
                    LogUtils.d("BleManager", "onWriteFailed:" + mode.name());
                }
            });
        }
    }

    /**
     * Firmware bytes are decoded with the platform default charset; a failed read leaves the
     * callback uncalled.
     */
    public void readFirmwareInfo(IFirmwareInfoCallback firmwareCallback) {
        if (firmwareCharacteristic != null) {
            gattClient.read(firmwareCharacteristic, new IBleReadResponse() {
                @Override
                public void onReadSuccess(byte[] dt) {
                    if (firmwareCallback != null) {
                        firmwareCallback.onFirmwareInfo(new String(dt));
                    }
                }

                @Override
                public void onReadFailed() {

                }
            });
        }
    }

    public void setDevicePressListener(IDevicePressListener pressListener) {
        algoHandler.setiDevicePressListener(pressListener);
    }

    /**
     * Moves handleData off the BLE callback thread onto the single worker. The array is passed
     * without copying, and packets are dropped when no live executor exists.
     */
    public final void handleAudioData(byte[] data) {
        if (data != null) {
            if (executor != null && !executor.isShutdown()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        algoHandler.handleData(data);
                    }
                });
            }
        }
    }

    public static class BleManagerHolder {
        public static final BleManager INSTANCE = new BleManager();
    }
}

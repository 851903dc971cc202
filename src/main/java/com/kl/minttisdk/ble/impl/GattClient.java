/*
 * Keeps one BluetoothGatt connection and runs its reads, writes and notification switches one at a
 * time. Each public request becomes a Request added to requests, and next() starts queued ones
 * while current is empty. Every GATT answer calls complete(), which clears current, passes the
 * answer to that Request's response and starts the next. Notification values bypass the queue and
 * are routed by characteristic UUID through notifyResponses. On disconnect, connected is cleared
 * first, so the request in flight and every queued one fail instead of waiting for answers that
 * will not come.
 */
package com.kl.minttisdk.ble.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.kl.minttisdk.ble.BleConstants;
import com.kl.minttisdk.ble.callback.IBleNotifyResponse;
import com.kl.minttisdk.ble.callback.IBleReadResponse;
import com.kl.minttisdk.ble.callback.IBleWriteResponse;
import com.kl.minttisdk.utils.LogUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's GATT client. A device handles one GATT operation at a time, so requests wait in a queue
 * and each starts when the one before it has been answered. Every answer reaches its response.
 */
public class GattClient {

    /**
     * The owner's view of the connection; onServicesDiscovered is called only when discovery
     * succeeded.
     */
    public interface GattCallback {
        void onConnected(String address);

        void onDisconnected(String address, boolean isClean, int status);

        void onServicesDiscovered(String address, List<BluetoothGattService> gattServices);
    }

    public static final int READ = 0;
    public static final int WRITE = 1;
    /**
     * NOTIFY covers both enabling and disabling, which Request.start tells apart by the descriptor
     * value.
     */
    public static final int NOTIFY = 2;

    public final Context context;
    /**
     * Written on the GATT callback thread and read by next() on callers' threads, hence volatile;
     * next() fails every request while it is false.
     */
    public volatile boolean connected = false;
    /**
     * Must be set before connect(), which calls connectGatt on it.
     */
    public BluetoothDevice bluetoothDevice;
    public BluetoothGatt bluetoothGatt;
    public GattCallback gattCallback;
    /**
     * Set by disconnect(), so the disconnect that follows is reported as clean.
     */
    public volatile boolean disconnectRequested = false;

    /**
     * Both are guarded by this object's lock; current is non-null exactly while a started request
     * waits for its answer.
     */
    public final LinkedList<Request> requests = new LinkedList<>();
    public Request current;
    /**
     * Holds one response per characteristic UUID; it is read on the callback thread while callers
     * add and remove entries, and enabling again replaces the earlier response.
     */
    public final Map<UUID, IBleNotifyResponse> notifyResponses = new ConcurrentHashMap<>();

    public GattClient(Context context) {
        this.context = context;
    }

    public void connect() {
        // Cleared so that a drop not asked for on this connection is reported with isClean false.
        disconnectRequested = false;
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback);
    }

    public void disconnect() {
        // Without a connection nothing happens and no disconnect is reported.
        if (bluetoothGatt != null) {
            disconnectRequested = true;
            bluetoothGatt.disconnect();
        }
    }

    public void read(BluetoothGattCharacteristic characteristic, IBleReadResponse response) {
        enqueue(new Request(READ, characteristic, null, 0, response));
    }

    public void write(BluetoothGattCharacteristic characteristic, byte[] value, IBleWriteResponse response) {
        enqueue(new Request(WRITE, characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, response));
    }

    public void writeHeartRate(BluetoothGattCharacteristic characteristic, int heartRate) {
        // A one-byte write without response and with no response object, so its finish reports
        // nothing; only the low 8 bits of heartRate are sent.
        enqueue(new Request(WRITE, characteristic, new byte[]{(byte) heartRate},
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, null));
    }

    public void enableNotify(BluetoothGattCharacteristic characteristic, IBleNotifyResponse response) {
        // Registered before the request is queued, so notifications arriving right after the
        // descriptor write already find it.
        notifyResponses.put(characteristic.getUuid(), response);
        enqueue(new Request(NOTIFY, characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 0, response));
    }

    public void disableNotify(BluetoothGattCharacteristic characteristic) {
        // Removed at once, so values notified before the disabling write is answered are already
        // dropped.
        notifyResponses.remove(characteristic.getUuid());
        enqueue(new Request(NOTIFY, characteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, 0, null));
    }

    private synchronized void enqueue(Request request) {
        requests.add(request);
        next();
    }

    /**
     * Starts the next queued request unless one awaits its answer; one the device refuses fails.
     */
    private synchronized void next() {
        // A request that cannot start is failed on the spot and the loop moves on, so one refusal
        // does not stall the queue. Its response runs under the lock, and a request it makes
        // re-enters through enqueue, which the reentrant lock allows.
        while (current == null && !requests.isEmpty()) {
            Request request = requests.poll();
            if (connected && bluetoothGatt != null && request.start(bluetoothGatt)) {
                current = request;
            } else {
                request.finish(false, null);
            }
        }
    }

    /**
     * Called for each GATT answer and on disconnect; with nothing in flight it only starts the
     * next request.
     */
    private void complete(boolean success, byte[] value) {
        Request request;
        synchronized (this) {
            request = current;
            current = null;
        }
        // The answer is given outside the lock; a request it makes waits behind those already queued.
        if (request != null) {
            request.finish(success, value);
        }
        next();
    }

    public final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Set before onConnected, so requests made by connection listeners are started
                // rather than failed by next().
                connected = true;
                if (gattCallback != null) gattCallback.onConnected(address);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.d("GattClient", "disconnected, status " + status);
                connected = false;
                // Nothing more will be answered: the request in flight and the queued ones fail.
                complete(false, null);
                // Closed only after the queue is drained; then the owner is told, with isClean
                // true only if disconnect() was called.
                gatt.close();
                if (gattCallback != null) gattCallback.onDisconnected(address, disconnectRequested, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && gattCallback != null) {
                gattCallback.onServicesDiscovered(gatt.getDevice().getAddress(), gatt.getServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The read's answer is the characteristic's value as the platform left it.
            complete(status == BluetoothGatt.GATT_SUCCESS, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            complete(status == BluetoothGatt.GATT_SUCCESS, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            complete(status == BluetoothGatt.GATT_SUCCESS, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Values for characteristics with no registered response are dropped.
            IBleNotifyResponse response = notifyResponses.get(characteristic.getUuid());
            if (response != null) {
                response.onCharacteristicChanged(characteristic.getValue());
            }
        }
    };

    /**
     * One queued GATT operation and the response that gets its answer.
     */
    public static class Request {
        public final int kind;
        public final BluetoothGattCharacteristic characteristic;
        public final byte[] value;
        public final int writeType;
        /**
         * Typed as Object: finish picks the callback by its interface, and a null response makes
         * finish do nothing.
         */
        public final Object response;

        public Request(int kind, BluetoothGattCharacteristic characteristic, byte[] value, int writeType, Object response) {
            this.kind = kind;
            this.characteristic = characteristic;
            this.value = value;
            this.writeType = writeType;
            this.response = response;
        }

        public boolean start(BluetoothGatt gatt) {
            if (kind == READ) {
                return gatt.readCharacteristic(characteristic);
            } else if (kind == WRITE) {
                // Write type and value are set on the shared characteristic object just before
                // writing; only one request runs at a time, so no other request changes them in
                // between.
                characteristic.setWriteType(writeType);
                characteristic.setValue(value);
                return gatt.writeCharacteristic(characteristic);
            }
            // Compared by reference: only the DISABLE_NOTIFICATION_VALUE array that disableNotify
            // passes turns notifications off.
            boolean enable = value != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleConstants.CLIENT_CHARACTERISTIC_CONFIG));
            // A missing client configuration descriptor or a refused local switch fails the
            // request before anything is written.
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
                return false;
            }
            descriptor.setValue(value);
            return gatt.writeDescriptor(descriptor);
        }

        public void finish(boolean success, byte[] data) {
            if (response instanceof IBleReadResponse) {
                if (success) ((IBleReadResponse) response).onReadSuccess(data);
                else ((IBleReadResponse) response).onReadFailed();
            } else if (response instanceof IBleWriteResponse) {
                if (success) ((IBleWriteResponse) response).onWriteSuccess();
                else ((IBleWriteResponse) response).onWriteFailed();
            } else if (response instanceof IBleNotifyResponse) {
                if (success) ((IBleNotifyResponse) response).onNotifySuccess();
                else ((IBleNotifyResponse) response).onNotifyFailed();
            }
        }
    }
}

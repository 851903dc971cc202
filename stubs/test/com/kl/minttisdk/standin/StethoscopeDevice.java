// Stand-in for the stethoscope itself, which can't be had here: a device at a made-up address that advertises,
// takes one GATT link (through ShadowStethoscopeGatt) and answers every request from its own thread, in order, a
// few milliseconds later, refusing a request made while another awaits its answer, as Android does. Writing 0x78 to
// 0006 restarts it in its DFU bootloader, which takes init packet and firmware objects over fe59's control point and
// packet characteristics and keeps what it holds across restarts.
package com.kl.minttisdk.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class StethoscopeDevice {
    public static final UUID CCC = uuid16(0x2902);
    public static final UUID AUDIO = uuid16(0x0003);
    public static final UUID CONFIG = uuid16(0x0004);
    public static final UUID HEART_RATE = uuid16(0x0005);
    public static final UUID DFU_ENABLE = uuid16(0x0006);
    public static final UUID FIRMWARE = uuid16(0x0007);
    public static final UUID MODE = uuid16(0x0008);
    public static final UUID BATTERY = uuid16(0x2a19);
    public static final UUID DFU_CONTROL = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    public static final UUID DFU_PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    public static final int RSSI = -52;
    /** Flags, then the complete local name "Steth". */
    public static final byte[] ADVERTISEMENT = {2, 0x01, 0x06, 6, 0x09, 'S', 't', 'e', 't', 'h'};
    static final int ANSWER_MS = 3;
    /** How long after its last answer the device takes to restart. */
    static final int RESTART_MS = 500;

    public final String address;
    public final BluetoothDevice bluetoothDevice;
    public final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();

    public volatile int battery = 80;
    public volatile String firmware = "V1.0.0";
    /** What 0004 reads once ready, how many reads answer "not ready" before that, and whether reads fail. */
    public volatile byte[] configReply = {0x6F, 0x6B};
    public volatile int configNotReadyReads = 0;
    public volatile boolean configReadFails = false;
    public volatile int configReads = 0;
    public volatile int mode = 0;
    public volatile int lastHeartRate = -1;

    public volatile boolean bootloader = false;
    /** The bootloader's objects: what it received of each type, and what it executed. */
    final ByteArrayOutputStream command = new ByteArrayOutputStream();
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    int executedData;
    public volatile byte[] executedInit = new byte[0];
    public volatile byte[] executedFirmware = new byte[0];
    int objectType = 1;
    int receiptEvery;
    int packetsSinceReceipt;

    /** The GATT link to one client. */
    public static class Link {
        final StethoscopeDevice device;
        final BluetoothGatt gatt;
        final BluetoothGattCallback callback;
        final List<BluetoothGattService> services;
        final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
        volatile boolean closed;

        Link(StethoscopeDevice device, BluetoothGatt gatt, BluetoothGattCallback callback, List<BluetoothGattService> services) {
            this.device = device;
            this.gatt = gatt;
            this.callback = callback;
            this.services = services;
        }

        BluetoothGattCharacteristic characteristic(UUID uuid) {
            for (BluetoothGattService service : services) {
                if (service.getCharacteristic(uuid) != null) return service.getCharacteristic(uuid);
            }
            return null;
        }
    }

    volatile Link link;
    boolean awaiting;

    public StethoscopeDevice(String address) {
        this.address = address;
        bluetoothDevice = adapter().getRemoteDevice(address);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(this::connect);
        thread.scheduleWithFixedDelay(this::advertise, 20, 30, TimeUnit.MILLISECONDS);
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    public static UUID uuid16(int value) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", value));
    }

    /** Stops the device's thread. */
    public void close() {
        thread.shutdownNow();
    }

    public boolean isConnected() {
        return link != null;
    }

    private void advertise() {
        BluetoothLeScanner scanner = adapter().isEnabled() ? adapter().getBluetoothLeScanner() : null;
        if (link != null || scanner == null) return;
        List<ScanCallback> callbacks;
        try {
            callbacks = new ArrayList<>(shadowOf(scanner).getScanCallbacks());
        } catch (RuntimeException e) {
            return; // the scans changed while they were copied: try again next time
        }
        for (ScanCallback callback : callbacks) {
            // Every advertisement reports the same RSSI of -52, where a real radio's RSSI varies
            // from one advertisement to the next.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(bluetoothDevice,
                    ScanRecord.parseFromBytes(ADVERTISEMENT), RSSI, System.nanoTime()));
        }
    }

    private void connect(BluetoothGatt gatt) {
        ShadowStethoscopeGatt shadow = Shadow.extract(gatt);
        Link newLink = new Link(this, gatt, shadow.getGattCallback(), services());
        shadow.link = newLink;
        link = newLink;
        // In this stub every connection attempt succeeds 3 ms later; a real link can fail or time
        // out.
        answer(newLink, () -> newLink.callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Runs an answer on the device's thread a few milliseconds from now, unless the link has gone. */
    void answer(Link on, Runnable answer) {
        thread.schedule(() -> {
            if (on == link && !on.closed) answer.run();
        }, ANSWER_MS, TimeUnit.MILLISECONDS);
    }

    /** Accepts a request unless another awaits its answer; the answer clears that before it is given. */
    synchronized boolean request(Link on, Runnable answer) {
        if (on != link || awaiting) return false;
        awaiting = true;
        thread.schedule(() -> {
            synchronized (this) {
                awaiting = false;
            }
            if (on == link && !on.closed) answer.run();
        }, ANSWER_MS, TimeUnit.MILLISECONDS);
        return true;
    }

    boolean discoverServices(Link on) {
        answer(on, () -> on.callback.onServicesDiscovered(on.gatt, BluetoothGatt.GATT_SUCCESS));
        return on == link;
    }

    void disconnect(Link on) {
        answer(on, () -> dropLink(BluetoothGatt.GATT_SUCCESS));
    }

    /** Restarts in the bootloader, as after 0x78 on 0006. */
    public void enterBootloader() {
        dropLink(0x13);
        bootloader = true;
    }

    /** The link drops, as when the device goes out of range; it then advertises again. */
    public void dropLink(int status) {
        Link old = link;
        if (old == null) return;
        synchronized (this) {
            link = null;
            awaiting = false;
        }
        // A bootloader that loses its link restarts in app mode.
        bootloader = false;
        receiptEvery = 0;
        packetsSinceReceipt = 0;
        if (!old.closed) old.callback.onConnectionStateChange(old.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    boolean read(Link on, BluetoothGattCharacteristic characteristic) {
        return request(on, () -> {
            byte[] value = readValue(characteristic.getUuid());
            int status = value == null ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS;
            if (value == null) value = new byte[0];
            characteristic.setValue(value);
            on.callback.onCharacteristicRead(on.gatt, characteristic, value, status);
        });
    }

    byte[] readValue(UUID uuid) {
        if (uuid.equals(CONFIG)) {
            configReads++;
            if (configReadFails) return null;
            if (configNotReadyReads > 0) {
                configNotReadyReads--;
                return new byte[]{0, 0};
            }
            return configReply.clone();
        } else if (uuid.equals(FIRMWARE)) {
            return firmware.getBytes();
        } else if (uuid.equals(BATTERY)) {
            return new byte[]{(byte) battery};
        }
        return null;
    }

    boolean write(Link on, BluetoothGattCharacteristic characteristic, byte[] value) {
        byte[] data = value.clone();
        return request(on, () -> {
            on.callback.onCharacteristicWrite(on.gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            written(on, characteristic.getUuid(), data);
        });
    }

    /** What the device does with a written value, after acknowledging it. */
    void written(Link on, UUID uuid, byte[] value) {
        if (uuid.equals(HEART_RATE)) {
            lastHeartRate = value[0] & 0xff;
        } else if (uuid.equals(MODE)) {
            mode = value[0];
        } else if (uuid.equals(DFU_ENABLE) && value[0] == 0x78 && on.notifying.contains(DFU_ENABLE)) {
            notify(on, DFU_ENABLE, new byte[]{0x20, 0x78, 0x01});
            thread.schedule(this::enterBootloader, RESTART_MS, TimeUnit.MILLISECONDS);
        } else if (uuid.equals(DFU_CONTROL)) {
            controlPoint(on, value);
        } else if (uuid.equals(DFU_PACKET)) {
            (objectType == 1 ? command : data).write(value, 0, value.length);
            if (receiptEvery > 0 && ++packetsSinceReceipt >= receiptEvery) {
                packetsSinceReceipt = 0;
                notify(on, DFU_CONTROL, reply(0x03, 1).put(checksum(objectType)).array());
            }
        }
    }

    /** Answers 60 op status [values], values little-endian. */
    void controlPoint(Link on, byte[] value) {
        int op = value[0] & 0xff;
        ByteBuffer reply = reply(op, 1);
        if (op == 0x06) {
            objectType = value[1];
            reply.putInt(objectType == 1 ? 256 : 4096).put(checksum(objectType));
        } else if (op == 0x01) {
            // Create ignores the object size that follows the type byte and never checks it
            // against the maximum that Select reports, as a Nordic secure DFU bootloader does.
            objectType = value[1];
            packetsSinceReceipt = 0;
            byte[] executed = data.toByteArray();
            data.reset();
            if (objectType == 1) {
                // A new init packet means a new image: the firmware held goes too.
                command.reset();
                executedData = 0;
                executedFirmware = new byte[0];
            } else {
                data.write(executed, 0, executedData);
            }
        } else if (op == 0x02) {
            receiptEvery = (value[1] & 0xff) | (value[2] & 0xff) << 8;
            packetsSinceReceipt = 0;
        } else if (op == 0x03) {
            reply.put(checksum(objectType));
        } else if (op == 0x04) {
            // Execute only stores what was received; a Nordic secure DFU bootloader also validates
            // the init packet, and the image against it, before accepting them.
            if (objectType == 1) {
                executedInit = command.toByteArray();
            } else {
                executedData = data.size();
                executedFirmware = data.toByteArray();
            }
        } else if (op == 0x67) {
            thread.schedule(() -> dropLink(0x13), RESTART_MS, TimeUnit.MILLISECONDS);
        } else {
            reply = reply(op, 2);
        }
        notify(on, DFU_CONTROL, Arrays.copyOf(reply.array(), reply.position()));
    }

    static ByteBuffer reply(int op, int status) {
        return ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x60).put((byte) op).put((byte) status);
    }

    /** The offset and CRC32 of what the bootloader holds of a type, little-endian. */
    byte[] checksum(int type) {
        byte[] held = (type == 1 ? command : data).toByteArray();
        CRC32 crc = new CRC32();
        crc.update(held);
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(held.length).putInt((int) crc.getValue()).array();
    }

    boolean writeDescriptor(Link on, BluetoothGattDescriptor descriptor, byte[] value) {
        byte[] data = value.clone();
        return request(on, () -> {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (data.length > 0 && data[0] != 0) on.notifying.add(uuid);
            else on.notifying.remove(uuid);
            on.callback.onDescriptorWrite(on.gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
    }

    /** Notifies a value on the current link when its client enabled that characteristic. */
    void notify(Link on, UUID uuid, byte[] value) {
        if (on == null || on != link || on.closed || !on.notifying.contains(uuid)) return;
        BluetoothGattCharacteristic characteristic = on.characteristic(uuid);
        characteristic.setValue(value);
        on.callback.onCharacteristicChanged(on.gatt, characteristic, value);
    }

    /** Sends one audio packet on 0003. */
    public void sendAudio(byte[] packet) {
        Link on = link;
        byte[] data = packet.clone();
        answer(on, () -> notify(on, AUDIO, data));
    }

    /** The mode button: the device switches mode and notifies 0008. */
    public void pressModeButton() {
        Link on = link;
        answer(on, () -> {
            mode = mode == 0 ? 1 : 0;
            notify(on, MODE, new byte[]{(byte) mode});
        });
    }

    public void setBattery(int level) {
        Link on = link;
        battery = level;
        answer(on, () -> notify(on, BATTERY, new byte[]{(byte) level}));
    }

    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        if (bootloader) {
            BluetoothGattService dfu = new BluetoothGattService(uuid16(0xfe59), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            dfu.addCharacteristic(characteristic(DFU_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            dfu.addCharacteristic(characteristic(DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            services.add(dfu);
            return services;
        }
        BluetoothGattService data = new BluetoothGattService(uuid16(0x0001), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data.addCharacteristic(characteristic(AUDIO, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        data.addCharacteristic(characteristic(CONFIG, BluetoothGattCharacteristic.PROPERTY_READ));
        data.addCharacteristic(characteristic(HEART_RATE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        data.addCharacteristic(characteristic(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ));
        data.addCharacteristic(characteristic(MODE, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE));
        services.add(data);
        BluetoothGattService power = new BluetoothGattService(uuid16(0x180f), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        power.addCharacteristic(characteristic(BATTERY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        services.add(power);
        BluetoothGattService dfu = new BluetoothGattService(uuid16(0xfe59), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dfu.addCharacteristic(characteristic(DFU_ENABLE, BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE));
        services.add(dfu);
        return services;
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }
}

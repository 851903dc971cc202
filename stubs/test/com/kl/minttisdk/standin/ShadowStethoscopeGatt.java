// Part of the stethoscope's stand-in: a BluetoothGatt shadow that hands every request on a link to the
// StethoscopeDevice behind it, which answers from its own thread as a radio link would.
package com.kl.minttisdk.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowStethoscopeGatt extends ShadowBluetoothGatt {
    @RealObject
    BluetoothGatt gatt;
    /** Set by the device when its connection interceptor sees this gatt. */
    volatile StethoscopeDevice.Link link;

    @Implementation
    protected void disconnect() {
        if (link != null) link.device.disconnect(link);
    }

    @Implementation
    protected void close() {
        if (link != null) link.closed = true;
    }

    @Implementation
    protected boolean discoverServices() {
        return link != null && link.device.discoverServices(link);
    }

    /**
     * Lists the device's services once a link exists, before discovery; Android's BluetoothGatt
     * lists them only after discovery completes.
     */
    @Implementation
    protected List<BluetoothGattService> getServices() {
        return link == null ? new ArrayList<>() : link.services;
    }

    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : getServices()) {
            if (service.getUuid().equals(uuid)) return service;
        }
        return null;
    }

    /**
     * Ignores both arguments; here only the CCC descriptor write decides notifications, where
     * Android also needs this call to deliver them.
     */
    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return link != null;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return link != null && link.device.read(link, characteristic);
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return link != null && link.device.write(link, characteristic, characteristic.getValue());
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return link != null && link.device.writeDescriptor(link, descriptor, descriptor.getValue());
    }
}

/*
 * Runs MinttiDfuManager against a StethoscopeDevice under Robolectric, with a firmware image and
 * an init packet written as app.bin and app.dat into a temporary folder. Each test builds a
 * manager for the device's address, hands it an Events recorder and calls scanAndConnect. It then
 * waits for recorded steps and compares what the device executed with the bytes written. The cases
 * are a full upgrade, a missing init file, a cancel followed by a resumed upgrade, and recovery of
 * a device already in its bootloader.
 */
package com.kl.minttisdk.ble.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;

import com.kl.minttisdk.ble.BleManager;
import com.kl.minttisdk.ble.Events;
import com.kl.minttisdk.standin.StethoscopeDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MinttiDfuManagerTest {
    static final String ADDRESS = "00:11:22:33:44:56";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application app;
    StethoscopeDevice device;
    /**
     * 10007 bytes is not a multiple of the device's 4096-byte data object, so the image ends in a
     * partial object: 4096 + 4096 + 1815.
     */
    byte[] firmware = bytes(10007, 31);
    byte[] init = bytes(100, 7);

    static byte[] bytes(int size, int step) {
        byte[] bytes = new byte[size];
        // The i / 251 term stops the pattern from repeating every 256 bytes, so a chunk stored at
        // the wrong offset shows up as different bytes.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * step + i / 251);
        return bytes;
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The device advertises only while the adapter is enabled, so without this no scan would
        // ever find it.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        device = new StethoscopeDevice(ADDRESS);
        BleManager.getInstance().init(app);
        Files.write(new File(folder.getRoot(), "app.bin").toPath(), firmware);
        Files.write(new File(folder.getRoot(), "app.dat").toPath(), init);
    }

    @After
    public void tearDown() {
        // Stops scanning and the device's thread, so nothing from this test keeps calling back
        // into the next one.
        BleManager.getInstance().stopScan();
        device.close();
    }

    MinttiDfuManager upgrade(Events events) {
        MinttiDfuManager manager = new MinttiDfuManager(app, ADDRESS, folder.getRoot().getPath());
        manager.setUpgradeFirmListener(events);
        manager.scanAndConnect();
        return manager;
    }

    void assertUpgraded(Events events) {
        events.await("updateSuccess");
        events.await("transferOver");
        // The last progress reported must be the full byte count, 10007.
        assertEquals(firmware.length, events.progress);
        assertArrayEquals(init, device.executedInit);
        assertArrayEquals(firmware, device.executedFirmware);
    }

    @Test
    public void upgradeLeavesExactlyTheInitPacketAndFirmwareOnTheDevice() {
        Events events = new Events();
        upgrade(events);
        assertUpgraded(events);
        assertEquals(1, events.count("max " + firmware.length));
        for (String step : new String[]{"enterDfu", "sendInitPkg", "sendFirmware", "updateSuccess", "transferOver"}) {
            assertEquals(step, 1, events.count(step));
        }
    }

    @Test
    public void folderWithoutTheInitFileEndsTheUpgradeBeforeSendingAnything() {
        // delete returns true only when the file existed, so this also proves setUp wrote it.
        assertTrue(new File(folder.getRoot(), "app.dat").delete());
        Events events = new Events();
        upgrade(events);
        events.await("transferOver");
        assertEquals(0, events.count("sendInitPkg"));
        assertEquals(0, events.count("updateSuccess"));
        assertEquals(0, device.executedInit.length);
    }

    @Test
    public void cancelledUpgradeResumesFromWhatTheDeviceHolds() {
        // A one-element array lets the anonymous subclass reach the manager, which is assigned
        // only after upgrade returns.
        MinttiDfuManager[] running = new MinttiDfuManager[1];
        Events first = new Events() {
            @Override
            public void curProgress(int progress) {
                super.curProgress(progress);
                // 5000 is past the first 4096-byte data object, so the device should already hold
                // one executed object when the cancel takes effect.
                if (progress >= 5000) running[0].setCancel(true);
            }
        };
        running[0] = upgrade(first);
        first.await("transferOver");
        assertEquals(0, first.count("updateSuccess"));
        // The second run needs the device to have dropped its link and left the bootloader, so
        // that it advertises in app mode again.
        Events.waitFor(() -> !device.bootloader && !device.isConnected(), "device back in app mode");

        Events second = new Events();
        upgrade(second);
        assertUpgraded(second);
        // A first progress above 4096 shows the second run skipped the data object the device had
        // kept, instead of starting again from 0.
        assertTrue("resumed at " + second.firstProgress, second.firstProgress > 4096);
    }

    @Test
    public void recoverBringsADeviceLeftInItsBootloaderBackToAppMode() {
        // With no link yet, dropLink returns at once and only the bootloader flag is set, so the
        // device advertises with just its DFU service.
        device.enterBootloader();
        Events events = new Events();
        MinttiDfuManager manager = new MinttiDfuManager(app, ADDRESS, folder.getRoot().getPath());
        manager.setUpgradeFirmListener(events);
        manager.setRecover(true);
        manager.scanAndConnect();
        events.await("transferOver");
        Events.waitFor(() -> !device.bootloader, "device back in app mode");
        // Recovery ends with transferOver but must not report a successful update.
        assertEquals(0, events.count("updateSuccess"));
    }
}

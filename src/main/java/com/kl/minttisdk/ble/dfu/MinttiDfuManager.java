/*
 * Upgrades a device's firmware over Bluetooth LE with an object-based control point and packet
 * protocol, started by scanAndConnect. A scan looks for the device whose address equals macAddress
 * and connects to it with mGattCallback. After service discovery, one of two things happens. A
 * device that exposes the enable characteristic is told to reboot into its bootloader and is then
 * scanned for again. A device that exposes the control point and packet characteristics gets the
 * init packet (dat file) and then the image (bin file) from a background thread. That thread and
 * the GATT callbacks share state through public fields: the thread writes a request, then waits on
 * mLock until a callback sets mRequestCompleted, mReceivedData or mError, clears mConnect, or
 * cancellation is seen. mUpgradeFirmListener is called without a null check, so it must be set
 * before scanning.
 */
package com.kl.minttisdk.ble.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.kl.minttisdk.ble.BleConstants;
import com.kl.minttisdk.ble.BleDevice;
import com.kl.minttisdk.ble.BleManager;
import com.kl.minttisdk.ble.callback.IBleScanCallback;
import com.kl.minttisdk.ble.callback.IUpgradeFirmListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * 用来升级 Mintti 设备的固件的类
 */
public class MinttiDfuManager {

    public static final int OBJECT_COMMAND = 0x01;                        // Type value for Command Object
    public static final int OBJECT_DATA = 0x02;                        // Type value for Data Object

    // DFU Status 相关的Key
    public static final int OP_CODE_RESPONSE_CODE_KEY = 0x60;
    /**
     * First byte of the reply to the mode-change write on the enable characteristic;
     * onCharacteristicChanged stores such replies for ResetDeviceForDfu, while 0x60 starts every
     * control-point reply.
     */
    public static final int CHANGE_MODE_RESPONSE_CODE_KEY = 0x20;

    // DFU Control Point op codes
    public static final int OP_CODE_CREATE_KEY = 0x01;
    public static final int OP_CODE_PACKET_RECEIPT_NOTIF_REQ_KEY = 0x02;
    /**
     * Compared with byte 1 of a 0x60 reply: a checksum reply takes its own branch in
     * onCharacteristicChanged, and every other op code goes through the status check.
     */
    public static final int OP_CODE_CALCULATE_CHECKSUM_KEY = 0x03;
    public static final int OP_CODE_EXECUTE_KEY = 0x04;
    public static final int OP_CODE_SELECT_OBJECT_KEY = 0x06;
    public static final int OP_CODE_RESET_DEVICE_KEY = 0x67;

    /**
     * Value of the status byte (index 2) of a control-point reply that means success; any other
     * value makes the calling request fail.
     */
    public static final int DFU_STATUS_SUCCESS = 1;

    /**
     * Request templates written to the control point, with the op code in byte 0. The create
     * requests carry the object type in byte 1 and a little-endian size in bytes 2 to 5, which
     * SetObjectSize writes into these shared static arrays in place before each use, so they keep
     * the last size sent.
     */
    public static final byte[] OP_CODE_CREATE_COMMAND = {0x01, 0x01, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] OP_CODE_CREATE_DATA = {0x01, 0x02, 0x00, 0x00, 0x00, 0x00};
    /**
     * Bytes 1 and 2 hold the receipt count, little-endian, written in place by SetNumberOfPackets.
     */
    public static final byte[] OP_CODE_PACKET_RECEIPT_NOTIF_REQ = new byte[]{0x02, 0x00, 0x00};
    public static final byte[] OP_CODE_CALCULATE_CHECKSUM = new byte[]{0x03};
    public static final byte[] OP_CODE_EXECUTE = new byte[]{0x04};
    /**
     * Byte 1 is overwritten with the object type by every SelectObject call.
     */
    public static final byte[] OP_CODE_SELECT_OBJECT = new byte[]{0x06, 0x00};
    public static final byte[] OP_CODE_RESET_DEVICE = new byte[]{0x67};

    public Context mContext;
    /**
     * Read as a directory: the DFU-mode thread lists it and picks the dat and bin files by name.
     */
    public String zipFilePath;

    /**
     * True between a connected and a disconnected state change; every wait loop ends once it goes
     * false, and each request refuses to start without it.
     */
    public boolean mConnect = false;
    /**
     * Set on connect, then closed and cleared on disconnect, so it is null outside a connection.
     */
    public BluetoothGatt mGatt = null;

    /**
     * Filled by service discovery. A non-null enable characteristic means the device is in its
     * normal mode and must be switched; the other two mean it is in its bootloader. Control point
     * and packet are cleared on disconnect, the enable one only by the worker thread.
     */
    public BluetoothGattCharacteristic mEnableDfuCharacteristic = null;
    public BluetoothGattCharacteristic mControlPointCharacteristic = null;
    public BluetoothGattCharacteristic mPacketCharacteristic = null;

    /**
     * Monitor for every wait in the worker threads; callbacks wake them through notifyAllLock, and
     * each waiter re-checks its own flags in a loop.
     */
    public final Object mLock = new Object();

    /**
     * Non-zero ends every wait loop as a failure. It is OR'ed with a failed descriptor-write
     * status or set to 1 when copying a firmware packet throws, and is reset to 0 before each
     * request and on disconnect.
     */
    public int mError = 0;
    /**
     * Checked by every wait loop and request; set by setCancel and disconnect, and reset to false
     * by several paths once they have acted on it.
     */
    public boolean mCancel = false;
    /**
     * Set by onCharacteristicWrite when a write to the control point or enable characteristic
     * succeeds; writeOpCode clears it before writing and waits for it.
     */
    public boolean mRequestCompleted = false;

    /**
     * null means no reply yet; requests clear it before writing, so readNotificationResponse only
     * returns a reply that came after its request.
     */
    public byte[] mReceivedData = null;        // 收到的通知
    public boolean mRemoteErrorOccurred = false;    // 设备回复了错误状态时的Flag
    /**
     * Set by WriteInitPacket and cleared by the next packet write callback, which releases the
     * init packet one slice at a time.
     */
    public boolean mInitPacketInProgress = false;
    /**
     * True while UploadFirmwareImage waits for the callbacks to send one object; cleared when the
     * object or image is complete, on a CRC mismatch in a receipt notification, or on disconnect.
     */
    public boolean mFirmwareUploadInProgress = false;

    /**
     * Counts bytes sent and bytes confirmed against the image size and the device's maximum object
     * size; a new one is made for each upgrade after the image is read.
     */
    public DfuProgressInfo mProgressInfo;
    public InputStream mFirmwareStream = null;
    public boolean mSendFirmwareStatus = false;        // 正在发送固件时为true，用来区分CRC回复
    public int mFirmwareBufferPosition = 0;            // mFirmwareByteBuffer 中的Index
    /**
     * Whole bin file held in memory; packets are copied from it at mFirmwareBufferPosition, and
     * local CRCs are computed over its leading bytes.
     */
    public byte[] mFirmwareByteBuffer = null;
    public int mImageSizeInBytes;                        // bin文件的有效数据的Size
    public int mInitPacketSizeInBytes;                // dat 文件的有效数据的Size

    /**
     * One packet payload. getAvailablePacketSizeIsBytes sizes packets by its length.
     */
    public byte[] mBuffer = new byte[20];
    /**
     * Packet count after which the device is asked to send a checksum during the image upload.
     * onCharacteristicWrite stops writing after this many packets and waits for that checksum; 0
     * would turn the pause off.
     */
    public int mPacketsBeforeNotification = 12;
    /**
     * Packets written since the last receipt checksum; reset by UploadFirmwareImage and by each
     * checksum notification.
     */
    public int mPacketsSentSinceNotification;

    /**
     * When set, the normal-mode path only disconnects, and the bootloader path sends the device
     * back to its app instead of upgrading.
     */
    public boolean mRecover;                            // 恢复状态

    // 连接一开始扫描到符合条件的设备就停止扫描
    public boolean isScanTargetDevice = false;

    /**
     * Compared exactly, case included, with each scan result's address.
     */
    public String macAddress;
    // 升级文件主要由两个文件构成
    public File binFile;
    // dat文件是初始化包，是为了校验发送以后会进行升级的固件的正确性，bin文件才是固件的主体
    public File datFile;
    /**
     * Whole dat file, read in one go; SendInitPacket sends it in slices the size of mBuffer.
     */
    public byte[] initPacketBytes;

    public IUpgradeFirmListener mUpgradeFirmListener;

    /**
     * Stores the settings only; nothing connects until scanAndConnect is called.
     */
    public MinttiDfuManager(Context context, String macAddress, String zipFilePath) {
        this.mContext = context;
        this.macAddress = macAddress;
        this.zipFilePath = zipFilePath;
    }

    public void setUpgradeFirmListener(IUpgradeFirmListener upgradeFirmListener) {
        this.mUpgradeFirmListener = upgradeFirmListener;
    }

    /**
     * 是否尝试恢复
     *
     * @return 返回恢复的状态
     */
    public boolean isRecover() {
        return mRecover;
    }

    /**
     * 设置恢复状态
     *
     * @param recover 恢复状态的Flag
     */
    public void setRecover(boolean recover) {
        this.mRecover = recover;
    }

    /**
     * 获得升级是否被取消
     *
     * @return 是否被取消
     */
    public boolean isCancel() {
        return mCancel;
    }

    /**
     * 设置升级被取消的Flag，可以通过这个方法中断升级过程
     *
     * @param cancel 是否取消
     */
    public void setCancel(boolean cancel) {
        // Takes effect at the next wait-loop check, so a thread blocked in mLock.wait notices it
        // only after some callback calls notifyAllLock.
        this.mCancel = cancel;
    }

    /**
     * 开始升级
     */
    public void scanAndConnect() {

        // A pending cancel stops a new scan before it starts.
        if (mCancel) {
            return;
        }

        // Scans only while not connected, so a call during a connection does nothing.
        if (!mConnect) {
            // Reset for each scan so that only the first matching result connects and later
            // reports of the same device are ignored.
            isScanTargetDevice = false;
            BleManager.BleManagerHolder.INSTANCE.startScan(new IBleScanCallback() {
                @Override
                public void onScanResult(BleDevice deviceBeen) {
                    String _mac = deviceBeen.getMac();
                    if (!TextUtils.isEmpty(_mac)) {
                        if (_mac.equals(macAddress)) {
                            if (!isScanTargetDevice) {
                                // The scan stops before connecting; autoConnect false makes
                                // connectGatt try one direct connection.
                                BleManager.BleManagerHolder.INSTANCE.stopScan();
                                isScanTargetDevice = true;
                                deviceBeen.getBluetoothDevice().connectGatt(mContext, false, mGattCallback);
                            }
                        }
                    }
                    // A cancel seen during scanning stops the scan and is consumed here, so a
                    // later scanAndConnect can run.
                    if (mCancel) {
                        BleManager.BleManagerHolder.INSTANCE.stopScan();
                        mCancel = false;
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            });
        }
    }

    /**
     * Sets mCancel as well as clearing mConnect so that any waiting request or packet chain stops
     * at its next check; the disconnected state callback does the rest of the cleanup.
     */
    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
            // 只做临时处理，这里mConnect主要是防止在发送数据包以后，还在继续尝试发送下一个数据包，这样就不会报错了
            mConnect = false;
            mCancel = true;
        }
    }

    /**
     * GATT 回调
     */
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A failed status clears mConnect, but the newState checks below still run.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.i("Info", "连接失败");
                mConnect = false;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("Info", "连接成功");
                mConnect = true;
                // Discovery continues the flow in onServicesDiscovered.
                mGatt = gatt;
                mGatt.discoverServices();
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("Info", "断开连接");
                // Request state is cleared so that a reconnect starts fresh;
                // mEnableDfuCharacteristic is left for the worker thread, which clears it itself.
                mConnect = false;
                mControlPointCharacteristic = null;
                mPacketCharacteristic = null;
                mError = 0;
                mRequestCompleted = false;
                mFirmwareUploadInProgress = false;
                mReceivedData = null;
                mRemoteErrorOccurred = false;
                if (mGatt != null) {
                    mGatt.close();
                    mGatt = null;
                } else {
                    // A connection that failed before it was stored is closed too.
                    gatt.close();
                }
                // Wakes any worker thread in a wait loop: requests see mConnect false and fail,
                // while the reset thread goes on to scan again.
                notifyAllLock();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Every characteristic of every service is compared with the three known UUIDs; a
            // later match overwrites an earlier one.
            List<BluetoothGattService> services = gatt.getServices();
            for (int i = 0; i < services.size(); i++) {
                List<BluetoothGattCharacteristic> characteristics = services.get(i).getCharacteristics();
                for (int j = 0; j < characteristics.size(); j++) {
                    BluetoothGattCharacteristic characteristic = characteristics.get(j);
                    UUID uuid = characteristic.getUuid();
                    if (uuid.compareTo(UUID.fromString(BleConstants.CHAR_DFU_UUID)) == 0) {
                        mEnableDfuCharacteristic = characteristic;
                    }
                    if (uuid.compareTo(UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50")) == 0) {
                        mPacketCharacteristic = characteristic;
                    }
                    if (uuid.compareTo(UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50")) == 0) {
                        mControlPointCharacteristic = characteristic;
                    }
                }
            }

            // 进入DFU模式所需要用到的Characteristic
            if (mEnableDfuCharacteristic != null) {
                // The enable characteristic wins when both kinds are present, so the device is
                // treated as being in normal mode. The work runs on a new thread because it blocks
                // on mLock while waiting for further callbacks.
                showInfo("准备复位设备并进入DFU模式");
                // 复位设备并尝试进入DFU模式
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // In recovery mode the device is only dropped, which ends this attempt
                        // through the disconnect callback.
                        if (mRecover) {
                            // 恢复状态进入这里
                            showInfo("恢复成功");
                            if (mGatt != null) {
                                mGatt.disconnect();
                            }
                            mEnableDfuCharacteristic = null;
                            return;
                        }
                        // On success, the thread waits for the device to drop the link as it
                        // reboots, then scans for the same address again; if the next connection
                        // finds the control point and packet characteristics, the branch below
                        // upgrades it.
                        if (ResetDeviceForDfu()) {
                            // 等待设备断开连接
                            try {
                                synchronized (mLock) {
                                    while (mConnect) {
                                        mLock.wait();
                                    }
                                }
                            } catch (InterruptedException e) {
                                showInfo("Sleeping interrupted");
                                return;
                            }
                            // 重新连接设备
                            mEnableDfuCharacteristic = null;
                            scanAndConnect();
                        } else if (mCancel) {
                            // 升级被取消
                            mCancel = false;
                            // A cancelled reset disconnects and reports the end of the transfer to
                            // the listener.
                            showInfo("用户提前取消更新！");
                            if (mGatt != null) {
                                mGatt.disconnect();
                            }
                            mUpgradeFirmListener.transferOver();
                            mEnableDfuCharacteristic = null;
                        }
                    }
                }).start();
            } else if (mPacketCharacteristic != null && mControlPointCharacteristic != null) {
                // Both bootloader characteristics were found, so the worker thread reads the files
                // and then runs the init-packet and image transfers in order.
                showInfo("设备已经进入DFU模式，准备进行升级");
                // 设备已经进入DFU模式
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel or recovery request only turns on control-point notifications,
                        // so that the reset reply can be read, and then sends the device back to
                        // its app.
                        if (mCancel || mRecover) {
                            // 恢复流程
                            showInfo("用户取消更新，复位设备使其进入正常模式");
                            mCancel = false;
                            mRecover = false;
                            EnableSendFirmwareNotification();
                            ResetDfuModeDevice();
                            mUpgradeFirmListener.transferOver();
                            return;
                        }
                        // 从升级目录中找出bin文件和dat文件
                        File file = new File(zipFilePath);
                        File[] files = file.listFiles();
                        // A path that is no folder lists nothing, and reading below then fails.
                        if (files == null) files = new File[0];
                        // A name containing "bin" is tested first, so a name with both substrings
                        // becomes the image; when several files match, the last one listed wins.
                        for (File i : files) {
                            if (i.getName().contains("bin")) {
                                binFile = i;
                            } else if (i.getName().contains("dat")) {
                                datFile = i;
                            }
                        }

                        // 读取固件更新文件
                        try {
                            // 初始化包的读取
                            try (FileInputStream fileInputStream = new FileInputStream(datFile)) {
                                // The stream's available() count sizes the array, and one read
                                // fills it.
                                int length = fileInputStream.available();
                                initPacketBytes = new byte[length];
                                fileInputStream.read(initPacketBytes);
                            }

                            // 固件数据包的读取
                            FileInputStream binFileInputStream = new FileInputStream(binFile);
                            mFirmwareStream = new BufferedInputStream(binFileInputStream);
                            // The image size comes from available(), is reported to the listener
                            // as the progress maximum, and one read must fill the whole buffer or
                            // the thread returns early.
                            mImageSizeInBytes = mFirmwareStream.available();
                            mUpgradeFirmListener.maxProgress(mImageSizeInBytes);
                            showInfo("mFirmwareStream.available() = " + mFirmwareStream.available());
                            mFirmwareByteBuffer = new byte[mImageSizeInBytes];
                            if (mImageSizeInBytes != mFirmwareStream.read(mFirmwareByteBuffer)) {
                                showInfo("读取固件数据到缓冲区中失败");
                                return;
                            }

                        } catch (Exception e) {
                            // Opening a null File throws, so this also covers a folder in which no
                            // file matched.
                            e.printStackTrace();
                            // Without both files there is nothing to send: the upgrade ends here.
                            showInfo("Reading the upgrade files failed");
                            mUpgradeFirmListener.transferOver();
                            return;
                        } finally {
                            try {
                                // Only the image stream is closed here; try-with-resources closed
                                // the dat stream, and the image is already in mFirmwareByteBuffer.
                                if (mFirmwareStream != null) mFirmwareStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Progress restarts at byte 0 for each upgrade; SendFirmware moves it
                        // forward when the device reports bytes it already holds.
                        mProgressInfo = new DfuProgressInfo(mImageSizeInBytes);
                        mFirmwareBufferPosition = 0;

                        // 发送初始化包，不是固件的每个包
                        boolean registeredSuccess = SendInitPacket();

                        if (!registeredSuccess) {
                            showInfo("写入初始化包失败！");
                        } else {
                            // 开始发送固件
                            mSendFirmwareStatus = true;
                            // With mSendFirmwareStatus set, checksum notifications take the
                            // firmware branch in onCharacteristicChanged, which checks the CRC and
                            // keeps sending.
                            if (SendFirmware()) {
                                showInfo("-------------------更新成功------------------");
                                mUpgradeFirmListener.updateSuccess();
                            } else {
                                showInfo("-------------------更新失败------------------");
                                if (mConnect) {
                                    // 如果更新失败，允许的情况下，让设备重置进入App模式，不让设备死机在Bootloader中
                                    ResetDfuModeDevice();
                                }
                            }
                        }

                        // Flags are cleared and the listener is told the transfer is over, whether
                        // or not the upgrade worked.
                        mSendFirmwareStatus = false;
                        mFirmwareUploadInProgress = false;
                        mCancel = false;
                        mUpgradeFirmListener.transferOver();
                    }
                }).start();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // A failed write changes no flag; it only reaches the notifyAllLock at the end.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A completed write to the enable characteristic or the control point ends the
                // write wait in writeOpCode or ResetDeviceForDfu.
                if (mEnableDfuCharacteristic != null
                        && mEnableDfuCharacteristic.getUuid().compareTo(characteristic.getUuid()) == 0) {
                    mRequestCompleted = true;
                }

                if (mControlPointCharacteristic != null
                        && mControlPointCharacteristic.getUuid().compareTo(characteristic.getUuid()) == 0) {
                    mRequestCompleted = true;
                }

                if (mPacketCharacteristic != null
                        && mPacketCharacteristic.getUuid().compareTo(characteristic.getUuid()) == 0) {
                    // An init-packet write only releases WriteInitPacket. Firmware writes drive
                    // the chain below, in which each write callback sends the next packet.
                    if (mInitPacketInProgress) {
                        mInitPacketInProgress = false;
                    } else if (mFirmwareUploadInProgress) {
                        // Progress counts each packet's length when its write completes, before
                        // the device confirms it.
                        mProgressInfo.addBytesSent(characteristic.getValue().length);
                        mUpgradeFirmListener.curProgress(mProgressInfo.getBytesSent());

                        mPacketsSentSinceNotification += 1;
                        // With the default of 12, the chain stops after the 12th packet since the
                        // last checksum and is resumed by the receipt checksum in
                        // onCharacteristicChanged.
                        boolean setNotification = mPacketsBeforeNotification > 0 && mPacketsSentSinceNotification >= mPacketsBeforeNotification;

                        boolean objectComplete = mProgressInfo.isComplete();        // 整个文件是否完成
                        boolean chunkComplete = mProgressInfo.isObjectComplete();        // 一个最大Obj分段是否完成
                        byte[] buffer;

                        // 等待设备的回复通知再继续发送
                        if (setNotification) {
                            // No notify here: the upload thread keeps waiting while the device's
                            // checksum notification drives the next packet.
                            return;
                        } else if (objectComplete || chunkComplete) {
                            showInfo("一个Object或整个固件发送完成，mProgressInfo.getBytesSent() = "
                                    + mProgressInfo.getBytesSent());
                            // Ending the object wakes UploadFirmwareImage, after which
                            // SendFirmware reads the checksum and executes.
                            mFirmwareUploadInProgress = false;
                            notifyAllLock();
                            return;
                        } else {
                            try {

                                // Cancel stops the chain; the wake-up lets the waiting thread see
                                // mCancel.
                                if (mCancel) {
                                    showInfo("--------------取消发送数据------------------");
                                    notifyAllLock();
                                    return;
                                }

                                // The room left in the current object, as mProgressInfo reports
                                // it, caps the packet: with 8 bytes left in the object, the packet
                                // is 8 bytes even when more image bytes follow.
                                int availableBytes = mProgressInfo.getAvailableObjectSizeIsBytes();

                                if (availableBytes < mBuffer.length) {
                                    // 剩下的buffer数据不够一个包了
                                    buffer = new byte[availableBytes];
                                    System.arraycopy(mFirmwareByteBuffer, mFirmwareBufferPosition, buffer, 0, availableBytes);
                                    mFirmwareBufferPosition += availableBytes;
                                    WritePacket(buffer, availableBytes);
                                } else {
                                    // When the object has at least 20 bytes of room, the size
                                    // comes from getAvailablePacketSizeIsBytes, which works on the
                                    // image remainder.
                                    availableBytes = getAvailablePacketSizeIsBytes();
                                    buffer = mBuffer;
                                    System.arraycopy(mFirmwareByteBuffer, mFirmwareBufferPosition, buffer, 0, availableBytes);
                                    mFirmwareBufferPosition += availableBytes;
                                    WritePacket(buffer, availableBytes);
                                }
                                // Returning skips the final notifyAllLock, since nothing waits on
                                // a packet in the middle of an object.
                                return;
                            } catch (Exception e) {
                                showInfo("Invalid HEX file");
                                // mError ends the upload wait as a failure; execution falls
                                // through to the notify below.
                                mError = 1;
                            }
                        }
                    } else {
                        showInfo("------------------------impossible event-------------------------------");
                    }
                }
            }

            // Wakes the waits in writeOpCode, ResetDeviceForDfu and WriteInitPacket once their
            // writes complete.
            notifyAllLock();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // 这里主要用到Control Characteristic
            if (characteristic.getValue() == null) {
                showInfo("Empty response");
                notifyAllLock();
                return;
            }

            // Reply layout: byte 0 is the response code, byte 1 echoes the request op code and
            // byte 2 is the status; the UINT32 fields that follow are read little-endian.
            final int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            if (opCode == OP_CODE_RESPONSE_CODE_KEY) {
                final int requestOp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                switch (requestOp) {
                    // During the image upload a checksum reply is either the receipt notification
                    // after a batch of packets or the answer to ReadChecksum; otherwise it answers
                    // ReadChecksum for the init packet.
                    case OP_CODE_CALCULATE_CHECKSUM_KEY: {
                        if (mSendFirmwareStatus) {
                            // offset is the number of bytes the device holds, and crc32 is its CRC
                            // over them.
                            int offset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 3);
                            int crc32 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 7);

                            CRC32 crc = new CRC32();
                            // The local CRC covers the first mFirmwareBufferPosition bytes, which
                            // is everything written so far, so it matches only when every packet
                            // arrived; both sides are compared as the same 32 bits.
                            crc.update(mFirmwareByteBuffer, 0, mFirmwareBufferPosition);
                            int crc32Value = (int) (crc.getValue() & 0xffffffffL);

                            // On a mismatch the object upload ends early, and SendFirmware decides
                            // from a fresh ReadChecksum whether to retry the object or resume it.
                            if (crc32Value != crc32) {
                                showInfo("发送了12数据包后，得到的回复，检查CRC值失败");
                                mFirmwareUploadInProgress = false;
                                notifyAllLock();
                                return;
                            }

                            // The device's offset becomes the confirmed byte count in
                            // mProgressInfo.
                            mProgressInfo.setBytesReceived(offset);
                            try {
                                // 重置收到回复前已发送的包数
                                mPacketsSentSinceNotification = 0;

                                if (mCancel) {
                                    showInfo("--------------取消发送数据------------------");
                                    notifyAllLock();
                                    return;
                                }

                                boolean isComplete = mProgressInfo.isComplete();
                                boolean chunkComplete = mProgressInfo.isObjectComplete();
                                // When the object or image is full, this reply can also be the
                                // answer to ReadChecksum, so storing it in mReceivedData ends that
                                // wait as well as the one in UploadFirmwareImage.
                                if (isComplete || chunkComplete) {
                                    showInfo("一个Object或整个固件发送完成，唤醒发送线程！");
                                    mFirmwareUploadInProgress = false;
                                    mReceivedData = characteristic.getValue();
                                    notifyAllLock();
                                    return;
                                } else {
                                    byte[] buffer;
                                    int availableBytes = mProgressInfo.getAvailableObjectSizeIsBytes();

                                    // Packet sizing matches onCharacteristicWrite; this write
                                    // restarts the write-callback chain for the next batch.
                                    if (availableBytes < mBuffer.length) {
                                        // 剩下的buffer数据不够一个包了
                                        buffer = new byte[availableBytes];
                                        System.arraycopy(mFirmwareByteBuffer, mFirmwareBufferPosition, buffer, 0, availableBytes);
                                        mFirmwareBufferPosition += availableBytes;
                                        WritePacket(buffer, availableBytes);
                                    } else {
                                        availableBytes = getAvailablePacketSizeIsBytes();
                                        buffer = mBuffer;
                                        System.arraycopy(mFirmwareByteBuffer, mFirmwareBufferPosition, buffer, 0, availableBytes);
                                        mFirmwareBufferPosition += availableBytes;
                                        WritePacket(buffer, availableBytes);
                                    }
                                }
                            } catch (Exception e) {
                                showInfo("Invalid HEX file");
                                mError = 1;
                            }
                        } else {
                            // Outside the image upload, the reply only answers ReadChecksum during
                            // the init-packet phase.
                            showInfo("init packet CRC回复");
                            mReceivedData = characteristic.getValue();
                        }

                        break;
                    }
                    default: {
                        // Once a failed status has been seen, later replies are not stored and
                        // only wake waiters; disconnect clears the flag.
                        if (mRemoteErrorOccurred) {
                            showInfo("Remote Error Occurred");
                            notifyAllLock();
                            return;
                        }

                        // A failed status is still stored, so the calling request reads it and
                        // fails on the status byte.
                        final int respond = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                        if (respond != DFU_STATUS_SUCCESS) {
                            mRemoteErrorOccurred = true;
                        }
                        mReceivedData = characteristic.getValue();
                        break;
                    }
                }
            } else if (opCode == CHANGE_MODE_RESPONSE_CODE_KEY) {
                // ResetDeviceForDfu reads this mode-change reply and checks all three of its
                // leading bytes.
                mReceivedData = characteristic.getValue();
            }

            notifyAllLock();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            // A failed status is OR'ed into mError, which ends the descriptor wait in
            // ResetDeviceForDfu or EnableSendFirmwareNotification as a failure; success only wakes
            // them to re-check the descriptor value.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 判断当前 mEnableDfuCharacteristic 需要开启通知完成
                if (mEnableDfuCharacteristic != null
                        && mEnableDfuCharacteristic.getUuid().compareTo(descriptor.getCharacteristic().getUuid()) == 0) {
                    showInfo("Indications enabled For Come in DFU Mode");
                } else {
                    showInfo("Notification enabled For Get Respond");
                }
            } else {
                showInfo("Descriptor write error: " + status);
                mError |= status;
            }
            notifyAllLock();
        }
    };

    /**
     * 写入数据包的方法
     *
     * @param buffer 要写入的缓存区
     * @param size   要写入的缓存区大小
     */
    private void WritePacket(byte buffer[], int size) {
        // Writes one image packet without acknowledgement; onCharacteristicWrite still fires for
        // it and sends the next packet.
        byte[] locBuffer = buffer;
        // A size of zero or less sends nothing, so no write callback follows.
        if (size <= 0)
            return;
        // setValue takes the whole array, so a shorter size needs a trimmed copy.
        if (buffer.length != size) {
            locBuffer = new byte[size];
            System.arraycopy(buffer, 0, locBuffer, 0, size);
        }

        mPacketCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mPacketCharacteristic.setValue(locBuffer);
        mGatt.writeCharacteristic(mPacketCharacteristic);
    }

    private ObjectInfo SelectObject(int type) {
        // Asks the device for the current object of the given type: its maximum size, the bytes it
        // already holds and their CRC, which lets an interrupted upgrade resume.
        if (!mConnect) {
            showInfo("Unable to read object info: device disconnected");
            return null;
        }

        byte[] locOpCode = OP_CODE_SELECT_OBJECT;
        // The type goes into the shared static array and stays there afterwards.
        locOpCode[1] = (byte) type;

        if (!writeOpCode(mControlPointCharacteristic, locOpCode)) {
            return null;
        }

        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("SelectObject readNotificationResponse is null");
            return null;
        }
        // The status is read from byte 2 of the reply; the fields are then read from the control
        // point's current value, with maxSize at offset 3, offset at 7 and CRC at 11.
        final int status = response[2];
        switch (status) {
            case DFU_STATUS_SUCCESS: {
                ObjectInfo info = new ObjectInfo();
                info.maxSize = mControlPointCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 3);
                info.offset = mControlPointCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 7);
                info.CRC32 = mControlPointCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 11);
                return info;
            }
            default:
                showInfo("-------------SelectObject Error----------------");
                return null;
        }
    }

    /**
     * 创建指令包，建立会话
     *
     * @param type 会话类型
     * @param size 数据大小
     * @return 是否成功
     */
    private boolean WriteCreateObjRequest(int type, int size) {
        // Creates a command or data object of size bytes on the device; any type other than
        // OBJECT_COMMAND selects the data request.
        if (!mConnect) {
            showInfo("Unable to create object: device disconnected");
            return false;
        }

        byte[] locOpCode = type == OBJECT_COMMAND ? OP_CODE_CREATE_COMMAND : OP_CODE_CREATE_DATA;
        // Example: size 300 = 0x12C makes bytes 2 to 5 read 2C 01 00 00.
        SetObjectSize(locOpCode, size);

        if (!writeOpCode(mControlPointCharacteristic, locOpCode)) {
            showInfo("WriteCreateObjRequest writeOpCode Error");
            return false;
        }

        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("WriteCreateObjRequest readNotificationResponse Error");
            return false;
        }
        final int status = response[2];
        switch (status) {
            case DFU_STATUS_SUCCESS:
                return true;
            default:
                showInfo("-------------WriteCreateObjRequest Error----------------");
                return false;
        }
    }

    /**
     * 执行指令
     *
     * @return 是否成功
     */
    private boolean WriteExecute() {
        // Tells the device to act on the current object; the senders call it only after the
        // object's CRC matched.
        if (!mConnect) {
            showInfo("Unable to WriteExecute: device disconnected");
            return false;
        }

        if (!writeOpCode(mControlPointCharacteristic, OP_CODE_EXECUTE)) {
            showInfo("WriteExecute writeOpCode Error");
            return false;
        }

        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("WriteExecute readNotificationResponse Error");
            return false;
        }
        final int status = response[2];
        switch (status) {
            case DFU_STATUS_SUCCESS:
                return true;
            default:
                showInfo("-------------WriteExecute Error----------------");
                return false;
        }
    }

    /**
     * 设置固件数据包发送几组完成后，就获取一次CRC
     *
     * @param numberOfPackets 获取回复的间隔组数，0意味着disable
     * @return 设置是否成功
     */
    private boolean SetPacketReceiptNotifications(int numberOfPackets) {
        // SendInitPacket sends 0 so the device sends no receipt checksums during the init packet;
        // SendFirmware sends mPacketsBeforeNotification.
        if (!mConnect) {
            showInfo("SetPacketReceiptNotifications: device disconnected");
            return false;
        }
        showInfo("Sending the number of packets before notifications (Op Code = 2, Value = " + numberOfPackets + ")");
        SetNumberOfPackets(OP_CODE_PACKET_RECEIPT_NOTIF_REQ, numberOfPackets);
        if (!writeOpCode(mControlPointCharacteristic, OP_CODE_PACKET_RECEIPT_NOTIF_REQ)) {
            showInfo("SetPacketReceiptNotifications writeOpCode Error");
            return false;
        }
        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("-------------SetPacketReceiptNotifications readNotificationResponse Error----------------");
            return false;
        }
        final int status = response[2];
        switch (status) {
            case DFU_STATUS_SUCCESS:
                return true;
            default:
                showInfo("-------------SetPacketReceiptNotifications Error----------------");
                return false;
        }
    }

    /**
     * 获取最后一次发送的Object 的 offset 和 CRC32
     *
     * @return Object 获取的数据 offset + CRC32
     */
    private ObjectChecksum ReadChecksum() {
        // Returns the device's byte count and CRC. During the image upload the reply also passes
        // through the firmware branch of onCharacteristicChanged, which stores it once the object
        // is complete.
        if (!mConnect) {
            showInfo("Unable to read Checksum: device disconnected");
            return null;
        }
        if (!writeOpCode(mControlPointCharacteristic, OP_CODE_CALCULATE_CHECKSUM)) {
            showInfo("ReadChecksum writeOpCode Error");
            return null;
        }
        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("ReadChecksum readNotificationResponse Error");
            return null;
        }
        final int status = response[2];
        switch (status) {
            case DFU_STATUS_SUCCESS: {
                ObjectChecksum checksum = new ObjectChecksum();
                // Offset is read from bytes 3 to 6 and the CRC from bytes 7 to 10, both
                // little-endian.
                checksum.offset = mControlPointCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 3);
                checksum.CRC32 = mControlPointCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 7);
                return checksum;
            }
            default:
                showInfo("-------------ReadChecksum Error----------------");
                return null;
        }
    }

    /**
     * 写入初始化包的一个数据包
     *
     * @param gattCharacteristicOfPacket 初始化包 Characteristic
     * @param value                      缓存区
     * @param size                       大小
     * @return 是否写入成功
     */
    private boolean WriteInitPacket(final BluetoothGattCharacteristic gattCharacteristicOfPacket,
                                    final byte value[],
                                    final int size) {
        // Sends one slice of the init packet and blocks until its write callback clears
        // mInitPacketInProgress; value is trimmed to size because setValue takes the whole array.
        byte[] locBuffer = value;
        if (value.length != size) {
            locBuffer = new byte[size];
            System.arraycopy(value, 0, locBuffer, 0, size);
        }
        // Cleared so that a stale reply or error cannot end the wait.
        mReceivedData = null;
        mError = 0;
        mInitPacketInProgress = true;
        gattCharacteristicOfPacket.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        gattCharacteristicOfPacket.setValue(locBuffer);
        showInfo("Sending init packet (Value = " + parse(locBuffer) + ")");
        mGatt.writeCharacteristic(gattCharacteristicOfPacket);

        try {
            synchronized (mLock) {
                while (mInitPacketInProgress && mConnect && mError == 0 && !mCancel)
                    mLock.wait();
            }
        } catch (InterruptedException e) {
            showInfo("Sleeping interrupted");
            return false;
        }
        if (mError != 0) {
            showInfo("Unable to write Init DFU Parameters");
            return false;
        }
        if (!mConnect) {
            showInfo("Unable to write Init DFU Parameters: device disconnected");
            return false;
        }
        if (mCancel) {
            showInfo("Unable to write Init DFU Parameters: mCancel");
            return false;
        }
        return true;
    }

    /**
     * 设置指令包中的Object大小
     *
     * @param request  会话指令
     * @param rawValue 大小值
     */
    private void SetObjectSize(final byte request[], final int rawValue) {
        // Least significant byte first, so the size fills bytes 2 to 5.
        request[2] = (byte) (rawValue & 0xFF);
        request[3] = (byte) ((rawValue >> 8) & 0xFF);
        request[4] = (byte) ((rawValue >> 16) & 0xFF);
        request[5] = (byte) ((rawValue >> 24) & 0xFF);
    }

    /**
     * 固件发送多少个包后，MCU返回一个校验值，获取的回复可以用来判断是否丢包
     * 如果不需要就设置成0
     *
     * @param request           指令包
     * @param numberOfPackets 指令包中的数据包数量
     */
    private void SetNumberOfPackets(final byte request[], final int numberOfPackets) {
        // Example: 12 makes bytes 1 and 2 read 0C 00.
        request[1] = (byte) (numberOfPackets & 0xFF);
        request[2] = (byte) ((numberOfPackets >> 8) & 0xFF);
    }

    private void showInfo(String msg) {
        Log.d("MinttiDfuManager", msg);
    }

    /**
     * 发送让设备复位并进入DFU模式的指令
     *
     * @return 是否成功
     */
    public boolean ResetDeviceForDfu() {

        // Switches a device in normal mode to its bootloader: enable indications on the enable
        // characteristic, write the mode-change byte, wait for the write, then read the reply.
        mUpgradeFirmListener.enterDfu();

        // Enable Indications for the DFU enable characteristic
        mGatt.setCharacteristicNotification(mEnableDfuCharacteristic, true);
        BluetoothGattDescriptor gattDescriptor = mEnableDfuCharacteristic.getDescriptor(UUID.fromString(BleConstants.CLIENT_CHARACTERISTIC_CONFIG));

        // Indications count as on when the cached descriptor value is two bytes with a non-zero
        // first byte and a zero second byte, so an enabled notification also passes.
        boolean EnableIndication = gattDescriptor.getValue() != null && gattDescriptor.getValue().length == 2 && gattDescriptor.getValue()[0] > 0 && gattDescriptor.getValue()[1] == 0;
        if (!EnableIndication) {
            gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            // The loop re-reads the descriptor value each time onDescriptorWrite, or any other
            // callback, wakes the thread.
            mGatt.writeDescriptor(gattDescriptor);

            try {
                synchronized (mLock) {
                    while (mConnect && !EnableIndication && mError == 0 && !mCancel) {
                        mLock.wait();
                        if (gattDescriptor.getValue() == null) {
                            EnableIndication = false;
                        } else {
                            EnableIndication = gattDescriptor.getValue().length == 2 && gattDescriptor.getValue()[0] > 0 && gattDescriptor.getValue()[1] == 0;
                        }
                    }
                }
            } catch (InterruptedException e) {
                showInfo("Sleeping interrupted");
                return false;
            }
        }
        // 特殊情况
        // 尝试在初次进入这个界面的时候，如果取消，如果进行恢复操作，那么可能会恢复操作取消的时候可能还没初始化好
        if (mCancel) {
            showInfo("ResetDeviceForDfu Cancel");
            return false;
        } else if (!mConnect) {
            showInfo("ResetDeviceForDfu Device Disconnect");
            return false;
        } else if (mError != 0) {
            showInfo("ResetDeviceForDfu mError");
            return false;
        }
        // Send Reset Device Command
        if (EnableIndication) {
            // Cleared before the write so that the completion flag and the reply both come from
            // this request.
            mRequestCompleted = false;
            mReceivedData = null;
            // One unsigned byte at offset 0.
            mEnableDfuCharacteristic.setValue(0x78, BluetoothGattCharacteristic.FORMAT_UINT8, 0x00);
            mGatt.writeCharacteristic(mEnableDfuCharacteristic);
            try {
                synchronized (mLock) {
                    while (mConnect && !mRequestCompleted && mError == 0) {
                        mLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                showInfo("Sleeping interrupted");
                return false;
            }
        }
        // The reply comes as an indication and is stored by the mode-change branch of
        // onCharacteristicChanged.
        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("ResetDeviceForDfu readNotificationResponse Error");
            return false;
        }
        // Success needs a reply that starts with the mode-change code, echoes the written byte and
        // carries status 1.
        if (response[0] != CHANGE_MODE_RESPONSE_CODE_KEY || response[1] != 0x78 || response[2] != 0x01) {
            return false;
        }
        showInfo("复位设备成功，准备重新连接");
        return true;
    }

    /**
     * 发送初始化包的方法
     *
     * @return 是否成功
     */
    public boolean SendInitPacket() {

        // Runs the command-object exchange: select to learn the device's progress, create, send
        // 20-byte slices, compare CRCs, execute.
        mUpgradeFirmListener.sendInitPkg();

        boolean complete = false;
        boolean partialTransfer = false;
        CRC32 crc32 = new CRC32();
        ObjectInfo object_data;
        ObjectChecksum checksum;
        mInitPacketSizeInBytes = initPacketBytes.length;
        Log.d("MinttiDfuManager", "mInitPacketSizeInBytes = " + mInitPacketSizeInBytes);

        // Without control-point notifications no reply could be read, so a failure here ends the
        // transfer.
        if (EnableSendFirmwareNotification()) {
            // 通过读取MCU返回来的一系列数据，可以判断之前有没有发送完成这些数据包但是没有被激活
            if ((object_data = SelectObject(OBJECT_COMMAND)) == null) {
                showInfo("SendInitPacket SelectObject Error");
                return false;
            }

            if (object_data.maxSize < mInitPacketSizeInBytes) {
                showInfo("mInitPacketSizeInBytes is too large");
                return false;
            }

            // Example: the device holds 40 of 140 bytes and the CRC of the first 40 local bytes
            // matches, so creation is skipped and sending resumes at byte 40. On a CRC mismatch
            // the offset drops to 0 and a new object is created.
            if (object_data.offset > 0 && object_data.offset <= mInitPacketSizeInBytes) {
                // 说明有上一次进来的时候，有接收过分化的一部分或者全部数据包
                byte[] data = new byte[object_data.offset];
                for (int i = 0; i < object_data.offset; ++i) {
                    data[i] = initPacketBytes[i];
                }
                crc32.update(data);
                int crc32Value = (int) (crc32.getValue() & 0xffffffffL);
                if (object_data.CRC32 == crc32Value) {

                    showInfo("Init packet CRC is the same as local");
                    if (object_data.offset == mInitPacketSizeInBytes) {
                        showInfo("-> Whole Init packet was sent before");
                        complete = true;
                    } else {
                        showInfo("-> " + object_data.offset + " bytes of Init packet were sent before");
                        partialTransfer = true;
                    }
                } else {
                    crc32.reset();
                    object_data.offset = 0;
                }
            }

            // When the device already holds the whole init packet with a matching CRC, nothing
            // further is sent here.
            if (!complete) {
                // Receipt checksums are off for the init packet; its CRC is checked once with
                // ReadChecksum after all slices.
                if (!SetPacketReceiptNotifications(0)) {
                    showInfo("SendInitPacket SetPacketReceiptNotifications Error");
                    return false;
                }

                boolean success = false;
                int attempt = 1;

                while (true) {
                    // Up to three attempts: a CRC mismatch on attempt 1 or 2 restarts from byte 0
                    // with a new object, and a mismatch on the third ends the transfer.
                    for (; attempt <= 3; attempt++) { // 尝试初始化包

                        if (!partialTransfer) {
                            showInfo("Creating Init packet object (Op Code = 1, Type = 1, Size = " + mInitPacketSizeInBytes + ")");
                            if (!WriteCreateObjRequest(OBJECT_COMMAND, mInitPacketSizeInBytes)) {
                                showInfo("SendInitPacket WriteCreateObjRequest Error");
                                return false;
                            }
                        }

                        showInfo("Sending " + (mInitPacketSizeInBytes - object_data.offset) + " bytes of init packet...");

                        int size = 0;
                        // Example: 140 bytes from offset 0 go out as seven 20-byte slices, and a
                        // resume at 40 sends five. The CRC keeps running across slices, starting
                        // from the matched prefix.
                        for (int i = object_data.offset; i < mInitPacketSizeInBytes; i += size) {
                            for (size = 0; size < mBuffer.length && i + size < mInitPacketSizeInBytes; size++) {
                                mBuffer[size] = initPacketBytes[i + size];
                            }

                            if (!WriteInitPacket(mPacketCharacteristic, mBuffer, size)) {
                                showInfo("SendInitPacket WriteInitPacket Error");
                                return false;
                            }
                            crc32.update(mBuffer, 0, size);
                        }
                        int crc32Value = (int) (crc32.getValue() & 0xffffffffL);

                        if ((checksum = ReadChecksum()) == null) {
                            showInfo("SendInitPacket ReadChecksum Error");
                            return false;
                        }

                        if (checksum.CRC32 != crc32Value) {
                            if (attempt < 3) {
                                success = false;
                                partialTransfer = false;
                                object_data.offset = 0;
                                object_data.CRC32 = 0;
                                crc32.reset();
                                continue;
                            }
                            showInfo("-----------------CRC does not match!--------------------");
                            return false;
                        }
                        success = true;
                        // 成功写入了一个包初始化的完整数据包
                        break;
                    }
                    if (success) {
                        break;
                    }
                }

                showInfo("写入init packet 成功");
                // The command object is executed before any image data is sent.
                if (!WriteExecute()) {
                    showInfo("SendInitPacket WriteExecute Error");
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 发送固件的入口
     *
     * @return 发送固件是否成功
     */
    public boolean SendFirmware() {

        // Sends the image as data objects: set the receipt interval, select to learn what the
        // device holds, resume or restart, then create, upload, compare the CRC and execute each
        // object.
        mUpgradeFirmListener.sendFirmware();

        CRC32 crc32 = new CRC32();
        // 设置发送几组就获取一次CRC，这个数字是就是几组，0意味着disable
        if (!SetPacketReceiptNotifications(mPacketsBeforeNotification)) {
            showInfo("SendFirmware SetPacketReceiptNotifications Error");
            return false;
        }

        ObjectInfo objectInfo;
        if ((objectInfo = SelectObject(OBJECT_DATA)) == null) {
            showInfo("SendFirmware SelectObject Error");
            return false;
        }
        // The device's maximum object size splits the image into objects.
        mProgressInfo.setMaxObjectSizeInBytes(objectInfo.maxSize);

        // Ceiling division: 10000 bytes with 4096-byte objects gives 3 objects.
        int objectCount = (mImageSizeInBytes + objectInfo.maxSize - 1) / objectInfo.maxSize;
        int currentChunk = 0;
        boolean createObject = false;

        try {
            // The device already holds offset bytes. With maxSize 4096, offset 5000 gives
            // completedObject 1 and 904 bytes into the second object; offset 8192 gives 0 left
            // over, which is treated as one full object, so completedObject becomes 1.
            if (objectInfo.offset > 0) {
                int completedObject = objectInfo.offset / objectInfo.maxSize;
                currentChunk = completedObject;
                int remainingBytesInObject = objectInfo.offset - completedObject * objectInfo.maxSize;
                if (remainingBytesInObject == 0) {
                    remainingBytesInObject = objectInfo.maxSize;
                    completedObject -= 1;
                }
                //根据读取的的offset决定mFirmwareBufferPosition
                mFirmwareBufferPosition = objectInfo.offset;

                // The CRC of the local prefix decides whether the device's bytes can be kept.
                crc32.update(mFirmwareByteBuffer, 0, mFirmwareBufferPosition);
                int crc32Value = (int) (crc32.getValue() & 0xffffffffL);

                if (crc32Value == objectInfo.CRC32) {
                    showInfo(objectInfo.offset + " bytes of data sent before, CRC match");
                    mProgressInfo.setBytesSent(objectInfo.offset);
                    mProgressInfo.setBytesReceived(objectInfo.offset);

                    mFirmwareBufferPosition = objectInfo.offset;
                    // A full object is executed here, and the loop then creates the next object.
                    if (remainingBytesInObject != objectInfo.maxSize || mFirmwareBufferPosition >= mImageSizeInBytes) {
                        // 当前Object未写满，不再创建Object，直接继续发送
                        createObject = true;
                    } else {
                        showInfo("Executing data object (Op Code = 4)");
                        if (!WriteExecute()) {
                            showInfo("SendFirmware WriteExecute Error");
                            return false;
                        }
                    }
                } else { // CRC does not match
                    showInfo(objectInfo.offset + " bytes sent before, CRC does not match");

                    // On a mismatch the partly sent object is dropped and sending restarts at its
                    // first byte: offset 5000 with maxSize 4096 restarts at 4096.
                    mProgressInfo.setBytesSent(completedObject * objectInfo.maxSize);
                    mProgressInfo.setBytesReceived(completedObject * objectInfo.maxSize);

                    objectInfo.offset -= remainingBytesInObject;
                    objectInfo.CRC32 = 0;
                    mFirmwareBufferPosition = completedObject * objectInfo.maxSize;
                    showInfo("Resuming from byte " + objectInfo.offset + "...");
                }
            } else {
                mProgressInfo.setBytesSent(0);
                mProgressInfo.setBytesReceived(0);
            }

            // FIRMWARE数据开始下载
            if (objectInfo.offset < mImageSizeInBytes) {
                // Each pass uploads one object while mProgressInfo reports room left; attempt
                // counts CRC retries for the current object.
                int attempt = 1;
                while (mProgressInfo.getAvailableObjectSizeIsBytes() > 0) {
                    // createObject set means the current object continues without a create
                    // request.
                    if (!createObject) {
                        int size = mProgressInfo.getAvailableObjectSizeIsBytes();
                        showInfo("Creating Data object (Op Code = 1, Type = 2, Size = "
                                + size + ") (" + (currentChunk + 1) + '/' + objectCount + ")");
                        if (!WriteCreateObjRequest(OBJECT_DATA, size)) {
                            showInfo("SendFirmware resumeSendingData WriteCreateObjRequest Error");
                            return false;
                        }
                    } else {
                        createObject = false;
                    }
                    showInfo("Uploading firmware...");
                    if (!UploadFirmwareImage()) {
                        showInfo("SendFirmware UploadFirmwareImage Error");
                        return false;
                    }

                    showInfo("Sending Calculate Checksum command (Op Code = 3)");
                    ObjectChecksum checksum;
                    if ((checksum = ReadChecksum()) == null) {
                        showInfo("SendFirmware ReadChecksum Error");
                        return false;
                    }

                    // The CRC is recomputed from byte 0 over exactly the bytes the device reports.
                    crc32.reset();
                    crc32.update(mFirmwareByteBuffer, 0, checksum.offset);
                    int crcValue = (int) (crc32.getValue() & 0xffffffffL);

                    if (checksum.CRC32 != crcValue) {
                        // 发送完一组数据的时候CRC校验失败
                        if (attempt++ < 3) {
                            // 重试
                            showInfo("-----------------------写入数据CRC校验失败，Retry----------------------------------");
                            // A retry rewinds to the start of the current object; createObject
                            // stays false, so the object is created again.
                            mFirmwareBufferPosition = currentChunk * mProgressInfo.getMaxObjectSizeInBytes();
                            mProgressInfo.setBytesSent(currentChunk * mProgressInfo.getMaxObjectSizeInBytes());
                            continue;
                        } else {
                            // 停止更新
                            showInfo("-----------------------写入数据CRC校验失败，停止更新----------------------------------");
                            return false;
                        }
                    }

                    // The CRC matched, but fewer bytes arrived than were written, so sending
                    // rewinds to the device's offset and continues the same object without
                    // creating it.
                    if (mProgressInfo.getBytesSent() - checksum.offset > 0) {
                        showInfo("----------------------Packets Lost Retry------------------------------");
                        mProgressInfo.setBytesSent(checksum.offset);
                        mFirmwareBufferPosition = checksum.offset;
                        createObject = true;
                        continue;
                    }

                    // currentChunk advances only after the device's CRC matched.
                    showInfo("-------------Executing data object (Op Code = 4) currentChunk = " + (++currentChunk) + "-----------------");
                    if (!WriteExecute()) {
                        showInfo("SendFirmware WriteExecute Error");
                        return false;
                    }

                    // 下一个Object重新计算重试次数
                    attempt = 1;
                }
            } else {
                // The device already held the whole image, so only the execute remains.
                showInfo("Executing data object (Op Code = 4)");
                if (!WriteExecute()) {
                    showInfo("SendFirmware WriteExecute Error");
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 向缓存池要数据，要完一个数据包PKG再写一个数据包
     *
     * @return 成功返回true，失败返回false
     */
    public boolean UploadFirmwareImage() {
        // Writes the first packet of an object and waits while onCharacteristicWrite and the
        // receipt checksums send the rest. The wait ends when they clear mFirmwareUploadInProgress
        // or store a reply, or on error, disconnect or cancel.
        mReceivedData = null;
        mError = 0;
        mFirmwareUploadInProgress = true;
        mPacketsSentSinceNotification = 0;
        byte[] buffer = mBuffer;
        int size;
        try {
            size = getAvailablePacketSizeIsBytes();
            System.arraycopy(mFirmwareByteBuffer, mFirmwareBufferPosition, buffer, 0, size);
            mFirmwareBufferPosition += size;
            WritePacket(buffer, size);

            synchronized (mLock) {
                while (mFirmwareUploadInProgress
                        && mReceivedData == null
                        && mConnect
                        && mError == 0
                        && !mCancel) {
                    mLock.wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Only these three flags turn a finished wait into a failure; an early end from a CRC
        // mismatch returns true and leaves the decision to SendFirmware.
        if (mError != 0) {
            showInfo("Uploading Firmware Image failed");
            return false;
        }
        if (!mConnect) {
            showInfo("Uploading Firmware Image failed: device disconnected");
            return false;
        }
        if (mCancel) {
            showInfo("Uploading Firmware Image failed: mCancel");
            return false;
        }
        return true;
    }

    /**
     * 当前ControlPoint Characteristic 开启通知
     *
     * @return 是否成功开启通知
     */
    public boolean EnableSendFirmwareNotification() {
        // Turns on local delivery, then writes the descriptor only when its cached value is not
        // already enabled. Only a disconnect or mError can end the wait without success; a cancel
        // does not.
        mGatt.setCharacteristicNotification(mControlPointCharacteristic, true);

        BluetoothGattDescriptor gattDescriptor = mControlPointCharacteristic.getDescriptor(UUID.fromString(BleConstants.CLIENT_CHARACTERISTIC_CONFIG));
        boolean enable = gattDescriptor.getValue() != null && gattDescriptor.getValue().length == 2 && gattDescriptor.getValue()[0] > 0 && gattDescriptor.getValue()[1] == 0;

        if (!enable) {
            gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(gattDescriptor);

            try {
                synchronized (mLock) {
                    while (mConnect && !enable && mError == 0) {
                        mLock.wait();
                        if (gattDescriptor.getValue() == null)
                            enable = false;
                        else
                            enable = gattDescriptor.getValue().length == 2 && gattDescriptor.getValue()[0] > 0 && gattDescriptor.getValue()[1] == 0;
                    }
                }
            } catch (InterruptedException e) {
                showInfo("Sleeping interrupted");
                return false;
            }
        }
        // False when a disconnect or a failed descriptor write ended the wait.
        return enable;
    }

    /**
     * 复位Mintti设备使其从Bootloader模式，进入到App模式
     *
     * @return 是否成功
     */
    public boolean ResetDfuModeDevice() {
        // Goes on when either the link is up or the control point is still known; writeOpCode then
        // refuses to write while disconnected.
        if (!mConnect && mControlPointCharacteristic == null) {
            showInfo("Unable to ResetDfuModeDevice: device disconnected");
            return false;
        }

        // Byte 2 of the reply to the reset op code is the status.
        if (!writeOpCode(mControlPointCharacteristic, OP_CODE_RESET_DEVICE)) {
            showInfo("ResetDfuModeDevice writeOpCode Error");
            return false;
        }

        byte[] response = readNotificationResponse();
        if (response == null) {
            showInfo("ResetDfuModeDevice readNotificationResponse is null");
            return false;
        }
        final int status = response[2];
        switch (status) {
            case DFU_STATUS_SUCCESS:
                return true;
            default:
                showInfo("-------------ResetDfuModeDevice Error----------------");
                return false;
        }
    }

    public boolean writeOpCode(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Writes one request with an acknowledged write so that onCharacteristicWrite sets
        // mRequestCompleted. mReceivedData is cleared first so a reply that arrives before that
        // callback is kept for readNotificationResponse.
        if (!mConnect) {
            showInfo("Unable to writeOpCode: device disconnected");
            return false;
        }
        mReceivedData = null;
        mError = 0;
        mRequestCompleted = false;

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(value);
        mGatt.writeCharacteristic(characteristic);

        try {
            synchronized (mLock) {
                while (!mRequestCompleted && mConnect && mError == 0 && !mCancel) {
                    mLock.wait();
                }
            }
        } catch (InterruptedException e) {
            showInfo("Sleeping interrupted");
            return false;
        }
        if (mError != 0) {
            showInfo("mError != 0 in writeOpCode");
            return false;
        }
        if (!mConnect) {
            showInfo("mConnect == false in writeOpCode");
            return false;
        }
        if (mCancel) {
            showInfo("mCancel == true in writeOpCode");
            return false;
        }
        return true;
    }

    public byte[] readNotificationResponse() {
        // Waits for the reply stored by onCharacteristicChanged; it returns null on error,
        // disconnect, cancel or interrupt, and every caller treats null as failure.
        try {
            synchronized (mLock) {
                while (mReceivedData == null && mConnect && mError == 0 && !mCancel)
                    mLock.wait();
            }
        } catch (InterruptedException e) {
            showInfo("Sleeping interrupted");
            return null;
        }
        if (mError != 0) {
            showInfo("mError != 0 in readNotificationResponse");
            return null;
        }
        if (!mConnect) {
            showInfo("mConnect == false in readNotificationResponse");
            return null;
        }
        if (mCancel) {
            showInfo("mCancel == true in readNotificationResponse");
            return null;
        }
        return mReceivedData;
    }

    public void notifyAllLock() {
        // notifyAll needs the monitor held; every waiter wakes and re-checks its own flags.
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Reads mFirmwareBufferPosition, so callers copy the packet and then advance the position by
     * the returned size.
     */
    public int getAvailablePacketSizeIsBytes() {
        // Size of the next firmware packet, chosen so that every later packet is a full 20 bytes.
        // With 1005 bytes left it returns 1005 % 20 = 5, which leaves 1000 bytes, sent 20 at a
        // time. With 40 left it returns 20.
        return (mImageSizeInBytes - mFirmwareBufferPosition) % mBuffer.length == 0 ? mBuffer.length : (mImageSizeInBytes - mFirmwareBufferPosition) % mBuffer.length;
    }

    public static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public String parse(final byte[] data) {
        // null and empty input both give an empty string.
        if (data == null)
            return "";

        final int length = data.length;
        if (length == 0)
            return "";

        // Three characters per byte minus the last dash: {0x0A, 0xFF} gives "0A-FF", five
        // characters.
        final char[] out = new char[length * 3 - 1];
        for (int j = 0; j < length; j++) {
            int v = data[j] & 0xFF;
            out[j * 3] = HEX_ARRAY[v >>> 4];
            out[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
            if (j != length - 1)
                out[j * 3 + 2] = '-';
        }
        return new String(out);
    }

    /**
     * Adds the device's maximum object size to an offset and CRC pair.
     */
    private class ObjectInfo extends ObjectChecksum {
        public int maxSize;
    }

    private class ObjectChecksum {
        /**
         * Bytes the device holds and the CRC over them, both raw 32-bit values taken from
         * little-endian UINT32 fields.
         */
        public int offset;
        public int CRC32;
    }
}

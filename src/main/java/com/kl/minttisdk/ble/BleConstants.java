/*
 * Collects, as string constants, the UUIDs of the device's BLE services, characteristics and
 * descriptor, including a standard battery service and a firmware update service. It also holds
 * two integer request codes for enabling Bluetooth and location.
 */
package com.kl.minttisdk.ble;

/**
 * Every member is a static final constant, so the class carries no state.
 */
public class BleConstants {
    /**
     * 写入描述
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Service的 UUID
     */
    public static final String SERVICE_DATA_UUID = "00000001-0000-1000-8000-00805f9b34fb";

    /**
     * 音频数据的uuid
     */
    public static final String CHAR_AUDIO_DATA_UUID = "00000003-0000-1000-8000-00805f9b34fb";
    /**
     * 参数配置写入 uuid
     */
    public static final String CHAR_PARAM_CONFIG_UUID = "00000004-0000-1000-8000-00805f9b34fb";
    /**
     * 心率通知 uuid
     */
    public static final String CHAR_HEART_RATE_UUID = "00000005-0000-1000-8000-00805f9b34fb";
    /**
     * 模式切换 uuid
     */
    public static final String CHAR_MODE_SWITCH_UUID = "00000008-0000-1000-8000-00805f9b34fb";
    /**
     * 读取固件信息 uuid
     */
    public static final String CHAR_FIRM_INFO_UUID = "00000007-0000-1000-8000-00805f9b34fb";

    /**
     * 标准电量 Service uuid
     */
    public static final String SERVICE_POWER_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
    /**
     * 标准电量  uuid
     */
    public static final String CHAR_BATTERY_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

    /**
     * DFU升级 Service uuid
     */
    public static final String SERVICE_DFU_UUID = "0000fe59-0000-1000-8000-00805f9b34fb";

    /**
     * DFU升级  uuid
     */
    public static final String CHAR_DFU_UUID = "00000006-0000-1000-8000-00805f9b34fb";

    // 功能启用请求码
    public static final int ACTION_ENABLE_BLUETOOTH = 0x0A;
    /**
     * The two request codes have distinct values, 0x0A and 0x0B, so the two enable requests can be
     * told apart by their code.
     */
    public static final int ACTION_ENABLE_GPS = 0x0B;
}

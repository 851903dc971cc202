package com.kl.minttisdk.ble.callback;

import com.kl.minttisdk.bean.EchoMode;

/**
 * Called when the device switches between bell and diaphragm mode.
 */
public interface IModeSwitchListener {
    void onModeSwitch(EchoMode mode);
}

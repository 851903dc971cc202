package com.kl.minttisdk.ble.callback;

/**
 * Connection events and the outcome of the parameter-update check.
 */
public interface IBleConnectStatusListener {
    void onConnectSuccess(String address);

    void onDisConnected(String address, boolean isClean, int status);

    void onUpdateParamsSuccess();

    void onUpdateParamsFail();
}

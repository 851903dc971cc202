package com.kl.minttisdk.ble.callback;

/**
 * Steps and progress of a firmware upgrade.
 */
public interface IUpgradeFirmListener {
    void enterDfu();

    void sendInitPkg();

    void sendFirmware();

    void maxProgress(int max);

    void curProgress(int progress);

    void updateSuccess();

    void transferOver();
}

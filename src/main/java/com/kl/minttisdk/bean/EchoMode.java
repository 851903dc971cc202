package com.kl.minttisdk.bean;

/**
 * 听诊模式：钟型或膜型。getMode() is the byte the device uses on the mode-switch characteristic.
 */
public enum EchoMode {
    MODE_BELL_ECHO(0),
    MODE_DIAPHRAGM_ECHO(1);

    private final int mode;

    EchoMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}

/*
 * Tracks the bytes sent of a fixed-size firmware image, split into objects of at most
 * maxObjectSizeInBytes. Senders add to the sent count, then ask how much fits in the current
 * object and whether that object or the whole image is done.
 */
package com.kl.minttisdk.ble.dfu;

/**
 * Dfu 升级进度
 */
public class DfuProgressInfo {
    public int imageSizeInBytes;
    public int maxObjectSizeInBytes;
    public int bytesReceived;
    public int bytesSent;

    public DfuProgressInfo(int imageSizeInBytes) {
        this.imageSizeInBytes = imageSizeInBytes;
        // Integer.MAX_VALUE means a single object covers the whole image until a real size is set.
        this.maxObjectSizeInBytes = Integer.MAX_VALUE;
    }

    public void setBytesSent(int bytesSent) {
        this.bytesSent = bytesSent;
    }

    public int getBytesSent() {
        return this.bytesSent;
    }

    public int getBytesReceived() {
        return this.bytesReceived;
    }

    public void addBytesSent(int bytesSent) {
        this.setBytesSent(this.bytesSent + bytesSent);
    }

    public void setBytesReceived(int bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public boolean isComplete() {
        // Uses exact equality, so it is true only when the sent count matches the image size
        // exactly.
        return this.bytesSent == this.imageSizeInBytes;
    }

    public boolean isObjectComplete() {
        // True at every object boundary, including before anything is sent (0 % n == 0); requires
        // a nonzero object size.
        return this.bytesSent % this.maxObjectSizeInBytes == 0;
    }

    public void setMaxObjectSizeInBytes(int maxObjectSizeInBytes) {
        this.maxObjectSizeInBytes = maxObjectSizeInBytes;
    }

    public int getMaxObjectSizeInBytes() {
        return this.maxObjectSizeInBytes;
    }

    public int getAvailableObjectSizeIsBytes() {
        // Example: with an image of 10000 and objects of 4096, a sent count of 4096 gives
        // min(5904, 4096)=4096, and a sent count of 8192 gives min(1808, 4096)=1808.
        return Math.min(this.imageSizeInBytes - this.bytesSent, this.maxObjectSizeInBytes - this.bytesSent % this.maxObjectSizeInBytes);
    }
}

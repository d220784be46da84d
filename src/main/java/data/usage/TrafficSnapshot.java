package data.usage;

class TrafficSnapshot {

    private final long wifiBytes;
    private final long mobileBytes;

    TrafficSnapshot(long totalBytes, long mobileBytes) {
        this.mobileBytes = mobileBytes;
        this.wifiBytes = totalBytes - mobileBytes;
    }

    float getMobileKib() {
        // Float division keeps the fraction, so 3000 bytes give about 2.93 KiB.
        return mobileBytes / 1024f;
    }

    float getWifiKib() {
        return wifiBytes / 1024f;
    }
}

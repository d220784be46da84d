package data.usage;

class TrafficSnapshot {

    private final long wifiBytes;
    private final long mobileBytes;

    TrafficSnapshot(long totalBytes, long mobileBytes) {
        this.mobileBytes = mobileBytes;
        this.wifiBytes = totalBytes - mobileBytes;
    }

    float getMobileBytes() {
        // Float division keeps the fraction, so 3000 bytes returns about 2.93, in
        // units of 1024 bytes.
        return mobileBytes / 1024f;
    }

    float getWifiBytes() {
        return wifiBytes / 1024f;
    }
}

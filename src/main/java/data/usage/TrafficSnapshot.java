package data.usage;

class TrafficSnapshot {

    private final long wifiBytes;
    private final long mobileBytes;

    TrafficSnapshot(long totalBytes, long mobileBytes) {
        this.mobileBytes = mobileBytes;
        this.wifiBytes = totalBytes - mobileBytes;
    }

    float getMobileBytes() {
        // Long division happens before widening to float, so 3000 bytes returns 2.0, in whole
        // units of 1024 bytes.
        return mobileBytes / 1024;
    }

    float getWifiBytes() {
        return wifiBytes / 1024;
    }
}

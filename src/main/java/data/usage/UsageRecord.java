package data.usage;

/**
 * One row of the usage table as filled by readLastRecord. version holds SystemClock.uptimeMillis()
 * from when the row was written; the temp fields hold that row's last-session totals.
 */
class UsageRecord {
    private String title = "";
    private int recordId = 0;
    private float wifiDown = 0;
    private float mobileDown = 0;
    private float tempWifiDown = 0;
    private float tempMobileDown = 0;
    private String date = "";
    private long version = 0;


    String getTitle() {
        return title;
    }

    void setWifiDown(float wifiDown) {
        this.wifiDown = wifiDown;
    }

    void setVersion(long version) {
        this.version = version;
    }

    void setTitle(String title) {
        this.title = title;
    }

    long getVersion() {
        return version;
    }

    void setMobileDown(float mobileDown) {
        this.mobileDown = mobileDown;
    }

    void setDate(String date) {
        this.date = date;
    }

    float getTempWifiDown() {
        return tempWifiDown;
    }

    void setTempWifiDown(float tempWifiDown) {
        this.tempWifiDown = tempWifiDown;
    }

    float getTempMobileDown() {
        return tempMobileDown;
    }

    void setTempMobileDown(float tempMobileDown) {
        this.tempMobileDown = tempMobileDown;
    }

    @Override
    public String toString() {
        return "LocalUserDataRecord [id=" + recordId + ", date=" + date + ", title=" + title + ", wifi down =" +
                wifiDown + ", version=" + version + ", mobile down=" + mobileDown +
                ",  temp mobile down=" + tempMobileDown + ",  temp wifi down=" + tempWifiDown + "]";
    }
}

/*
 * Plain holder for one row's values, passed from readLastRecord to saveRecord. It has a setter for
 * every column read, but getters only for the title, version and last-session totals that
 * saveRecord uses.
 */
package data.usage;

/**
 * One row of the usage table as filled by readLastRecord. version holds SystemClock.uptimeMillis()
 * from when the row was written; the last-session fields hold that row's last-session totals.
 */
class UsageRecord {
    /**
     * Copied into each new row by saveRecord, so it must remain usage_data for that row to be
     * counted and read back.
     */
    private String title = "";
    private int recordId = 0;
    private float wifiDown = 0;
    private float mobileDown = 0;
    /**
     * Zero unless set; these are the baselines saveRecord subtracts from the table sums.
     */
    private float lastSessionWifiTotal = 0;
    private float lastSessionMobileTotal = 0;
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

    /**
     * Compared by saveRecord with the current uptime to choose between same session and new
     * session.
     */
    long getVersion() {
        return version;
    }

    void setMobileDown(float mobileDown) {
        this.mobileDown = mobileDown;
    }

    void setDate(String date) {
        this.date = date;
    }

    float getLastSessionWifiTotal() {
        return lastSessionWifiTotal;
    }

    void setLastSessionWifiTotal(float lastSessionWifiTotal) {
        this.lastSessionWifiTotal = lastSessionWifiTotal;
    }

    float getLastSessionMobileTotal() {
        return lastSessionMobileTotal;
    }

    void setLastSessionMobileTotal(float lastSessionMobileTotal) {
        this.lastSessionMobileTotal = lastSessionMobileTotal;
    }

    @Override
    public String toString() {
        return "LocalUserDataRecord [id=" + recordId + ", date=" + date + ", title=" + title + ", wifi down =" +
                wifiDown + ", version=" + version + ", mobile down=" + mobileDown +
                ",  temp mobile down=" + lastSessionMobileTotal + ",  temp wifi down=" + lastSessionWifiTotal + "]";
    }
}

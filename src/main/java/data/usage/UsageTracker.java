package data.usage;

import android.content.Context;

/**
 * This is the entry point for all data retrieval and tracking
 */
public class UsageTracker {

    private final UsageDatabaseHelper dbHelper;

    public UsageTracker(final Context context) {
        dbHelper = new UsageDatabaseHelper(context);
    }

    /**
     * Returns the total wifi usage since last reset
     */
    public long getWifiUsage(final Context context) {
        // The baseline is stored by resetUsage; before any reset it reads as -1.
        long wifi = dbHelper.getWifiSum() - (long) UsagePreferences.getWifiUsageAtReset(context);
        return Math.max(wifi, 0); // Wifi usage can never be -ve
    }

    /**
     * Tracking reads as enabled until this has been saved once.
     */
    public void setTrackingEnabled(Context context, boolean isTrackingEnabled) {
        UsagePreferences.saveUsageTracking(context, isTrackingEnabled);
    }

    /**
     * Returns the total mobile usage since last reset
     */
    public long getMobileUsage(final Context context) {
        long mobile = dbHelper.getMobileSum() - (long) UsagePreferences.getMobileUsageAtReset(context);
        return Math.max(mobile, 0); // Mobile usage can never be -ve
    }

    /**
     * Returns the total wifi usage since last reset divided by 1024 (the usage is kept in KiB)
     */
    public float getWifiUsageMb(final Context context) {
        // For example, 2,048 KiB gives 2.0.
        return getWifiUsage(context) / 1024f;
    }

    /**
     * Returns the total mobile usage since last reset divided by 1024 (the usage is kept in KiB)
     */
    public float getMobileUsageMb(final Context context) {
        return getMobileUsage(context) / 1024f;
    }

    /**
     * Will look at the current network usage and add it to the database
     */
    public void syncUsage(final Context context) {
        dbHelper.recordIfEnabled(context);
    }

    /**
     * Will reset the recorded usage at the current time
     */
    public void resetUsage(final Context context) throws UsageStatsException {
        // Throws before anything is stored if traffic stats are unsupported, so the previous
        // baselines and date stay.
        final TrafficStatsReader reader = new TrafficStatsReader();
        final TrafficSnapshot snapshot = reader.readSnapshot();
        UsagePreferences.saveMobileUsageAtReset(context, snapshot.getMobileKib());
        UsagePreferences.saveWifiUsageAtReset(context, snapshot.getWifiKib());
        // The baselines are taken from the counters before the rows are cleared, in
        // TrafficSnapshot units.
        dbHelper.clearUsage();

        // Add a time stamp
        UsagePreferences.saveLastResetDate(context, System.currentTimeMillis());
    }

    /**
     * Returns the last time tracking has been reset in milliseconds since epoch
     */
    public long getLastResetDate(final Context context) {
        // Reads -1 if no reset has been recorded.
        return UsagePreferences.getLastResetDate(context);
    }

    public boolean isTrackingEnabled(Context context) {
        return UsagePreferences.isUsageTracking(context);
    }
}

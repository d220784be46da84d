/*
 * Reads the device-wide byte counters, received plus sent, and wraps them in a TrafficSnapshot,
 * throwing UsageStatsException when the total counters are unsupported.
 */
package data.usage;

import android.net.TrafficStats;

class TrafficStatsReader {

    private boolean hasTrafficStats() {
        return (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED) &&
                (TrafficStats.getTotalTxBytes() != TrafficStats.UNSUPPORTED);
    }

    TrafficSnapshot readSnapshot() throws UsageStatsException {
        if (!hasTrafficStats()) {
            // The device does not support traffic stats
            throw new UsageStatsException("Could not get usage stats");
        }
        // Get data statistics from the OS
        long total = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        // Unsupported mobile counters report -1, so clamping at 0 makes all traffic count as wifi
        // on such devices.
        long mobile = Math.max(TrafficStats.getMobileRxBytes(), 0) + Math.max(TrafficStats.getMobileTxBytes(), 0);
        return new TrafficSnapshot(total, mobile);
    }

}

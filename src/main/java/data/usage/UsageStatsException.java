package data.usage;

/**
 * Thrown by TrafficStatsReader when the device reports no traffic counters.
 */
public class UsageStatsException extends BaseUsageException {

    public UsageStatsException(String detailMessage) {
        super(detailMessage);
    }
}

package com.seltara.ixvitro.prototype.vmwfsclient;

import android.content.Context;

import com.seltara.ixvitro.prototype.vmwfsclient.d.WfsApi;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the current usage and, once a day, reports the usage since the last reset.
 */
public class UsageReporter {

    private static final String TAG = "UsageReporter";

    private final Context context;

    public UsageReporter(Context context) {
        this.context = context;
    }

    /**
     * Returns the report line, or null when today's report was already sent.
     */
    public String report() {
        WfsApi usage = Wfs.getInstance().getWfsApi();
        usage.syncUsage(context);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (today.equals(AppStorage.getLastUsageReportSentDate(context))) {
            return null;
        }
        String line = String.format(Locale.US, "wifi %d KB, cellular %d KB, tracking %s",
                usage.getWifiUsage(context), usage.getMobileUsage(context),
                usage.isUsageTrackingEnabled(context) ? "on" : "off");
        EventLogger.logCrashlyticsEvent(context, TAG, "Usage report: " + line);
        AppStorage.setLastUsageReportSentDate(context, today);
        return line;
    }
}

/*
 * Checked error that HotspotFetcher.fetch throws when getting hotspot data fails.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.logging.exceptions;

public class HotspotDataException extends AppException {
    public HotspotDataException(String message) {
        super(message);
    }
}

package com.ixvirio.hotspot.responses;

/**
 * What HotspotHNDActions asks of the home network detection screen.
 */
public interface HotspotHNDResponses {
    void closeAllDialogs();

    void finishActivity();
}

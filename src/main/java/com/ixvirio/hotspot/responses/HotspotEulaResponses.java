package com.ixvirio.hotspot.responses;

/**
 * What HotspotEulaActions reports back to the licence agreement screen.
 */
public interface HotspotEulaResponses {
    void closeAllDialogs();

    void finishActivity();
}

package com.ixvirio.hotspot.responses;

/**
 * What HotspotTCActions reports back to the terms and conditions screen.
 */
public interface HotspotTCResponses {
    /** The user's answer has been handed to the service: the screen may close. */
    void onFinishActivity();

    /** The service is bound (and the connection to the network requested). */
    void onConnect();
}

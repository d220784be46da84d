package com.ixvirio.hotspot.service;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** A HotspotService in the state its onCreate leaves after the licence check, as far as these tests need. */
final class ServiceTestSupport {
    private ServiceTestSupport() {
    }

    static HotspotService service() {
        HotspotService service = Robolectric.buildService(HotspotService.class).get();
        ReflectionHelpers.setStaticField(HotspotService.class, "mServiceContext", service);
        ReflectionHelpers.setStaticField(HotspotService.class, "mContext", service);
        ReflectionHelpers.setField(service, "mHotspotPolicy", new HotspotPolicy(service));
        return service;
    }
}

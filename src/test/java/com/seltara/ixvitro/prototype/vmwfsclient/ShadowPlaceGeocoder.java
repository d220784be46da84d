/*
 * Replaces Geocoder.getFromLocationName for tests that install this shadow, answering from the
 * static places list rather than a geocoding service.
 */
package com.seltara.ixvitro.prototype.vmwfsclient;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The host's geocoding service: answers place-name look-ups with the places it was given. */
@Implements(Geocoder.class)
public class ShadowPlaceGeocoder {
    public static final List<Address> places = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            // Places match in list order, up to maxResults, when the query starts with the feature
            // name: "Leeds centre" matches "Leeds", "Lee" does not, and maxResults 0 returns an
            // empty list.
            if (found.size() < maxResults && locationName.startsWith(place.getFeatureName())) {
                found.add(place);
            }
        }
        return found;
    }
}

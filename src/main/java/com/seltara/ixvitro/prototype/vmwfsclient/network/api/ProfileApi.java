/*
 * Retrofit interface for the profile service: each call returns an Observable that makes the
 * request on subscription and parses the JSON reply. whoAmI identifies the subscriber from a key,
 * and fetchSsids lists the profiles for an authorised account.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.api;

import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

import com.seltara.ixvitro.prototype.vmwfsclient.network.model.SubscriberIdentity;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.WifiProfile;

import java.util.List;

import rx.Observable;

public interface ProfileApi {

    @retrofit2.http.GET("/id/whoami")
    @Headers("Accept: application/json")
    Observable<SubscriberIdentity> whoAmI(@Query("key") String key);

    /**
     * The leading slash makes the path absolute, replacing any path on the base URL, and
     * latest=true is sent with every request.
     */
    @retrofit2.http.GET("/profile/ssids?latest=true")
    @Headers("Accept: application/json")
    Observable<List<WifiProfile>> fetchSsids(@Header("Authorization") String authorization);
}

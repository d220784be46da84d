package com.seltara.ixvitro.prototype.vmwfsclient.network.api;

import c.c.i;
import c.c.k;
import c.c.t;

import com.seltara.ixvitro.prototype.vmwfsclient.network.model.SubscriberIdentity;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.WifiProfile;

import java.util.List;

import rx.Observable;

public interface WfsApi {

    @c.c.f(a = "/id/whoami")
    @k(a = "Accept: application/json")
    Observable<SubscriberIdentity> whoAmI(@t(a = "key") String key);

    @c.c.f(a = "/profile/ssids?latest=true")
    @k(a = "Accept: application/json")
    Observable<List<WifiProfile>> fetchSsids(@i(a = "Authorization") String authorization);
}

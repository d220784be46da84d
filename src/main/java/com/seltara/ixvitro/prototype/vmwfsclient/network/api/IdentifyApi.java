package com.seltara.ixvitro.prototype.vmwfsclient.network.api;

import c.c.k;

import com.seltara.ixvitro.prototype.vmwfsclient.network.model.IdentifyResponse;

import rx.Observable;

public interface IdentifyApi {

    @c.c.f(a = "/id/identify")
    @k(a = "Accept: application/json")
    Observable<IdentifyResponse> identify();
}

package com.seltara.ixvitro.prototype.vmwfsclient.network.api;

import c.c.k;

import com.seltara.ixvitro.prototype.vmwfsclient.network.model.IpInfo;

import rx.Observable;

public interface IpApi {

    @c.c.f(a = "/?format=json")
    @k(a = "Accept: application/json")
    Observable<IpInfo> fetchIp();
}

/*
 * Declares a single GET on the IP service root, with format=json in the query, parsed into IpInfo.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.api;

import retrofit2.http.Headers;

import com.seltara.ixvitro.prototype.vmwfsclient.network.model.IpInfo;

import rx.Observable;

public interface IpApi {

    @retrofit2.http.GET("/?format=json")
    @Headers("Accept: application/json")
    Observable<IpInfo> fetchIp();
}

/*
 * Declares the identify call, a GET to /id/identify that asks for JSON and emits one
 * IdentifyResponse.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.api;

import retrofit2.http.Headers;

import com.seltara.ixvitro.prototype.vmwfsclient.network.model.IdentifyResponse;

import rx.Observable;

public interface IdentifyApi {

    @retrofit2.http.GET("/id/identify")
    @Headers("Accept: application/json")
    Observable<IdentifyResponse> identify();
}

/*
 * Declares the two resource calls, diagnose and authorise. Both return DiagnoseResponse and take
 * the Authorization header value from the caller.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.api;

import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import com.seltara.ixvitro.prototype.vmwfsclient.network.model.DiagnoseRequest;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.DiagnoseResponse;

import rx.Observable;

public interface WfsResourceApi {

    /**
     * The DiagnoseRequest is sent as the JSON body, serialised by the Gson converter that
     * ApiFactory installs.
     */
    @POST("/wfsresource/api/diagnose")
    @Headers("Accept: application/json")
    Observable<DiagnoseResponse> diagnose(@Header("Authorization") String authorization,
                                          @retrofit2.http.Body DiagnoseRequest diagnoseRequest);

    @retrofit2.http.GET("/wfsresource/api/authorise")
    @Headers("Accept: application/json")
    Observable<DiagnoseResponse> authorise(@Header("Authorization") String authorization);
}

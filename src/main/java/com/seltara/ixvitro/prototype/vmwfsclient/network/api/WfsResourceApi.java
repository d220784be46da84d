package com.seltara.ixvitro.prototype.vmwfsclient.network.api;

import c.c.i;
import c.c.k;
import c.c.o;

import com.seltara.ixvitro.prototype.vmwfsclient.network.model.DiagnoseRequest;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.DiagnoseResponse;

import rx.Observable;

public interface WfsResourceApi {

    @o(a = "/wfsresource/api/diagnose")
    @k(a = "Accept: application/json")
    Observable<DiagnoseResponse> diagnose(@i(a = "Authorization") String authorization,
                                          @c.c.a_2 DiagnoseRequest diagnoseRequest);

    @c.c.f(a = "/wfsresource/api/authorise")
    @k(a = "Accept: application/json")
    Observable<DiagnoseResponse> authorise(@i(a = "Authorization") String authorization);
}

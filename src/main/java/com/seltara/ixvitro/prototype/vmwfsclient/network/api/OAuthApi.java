package com.seltara.ixvitro.prototype.vmwfsclient.network.api;

import c.c.k;
import c.c.o;

import com.seltara.ixvitro.prototype.vmwfsclient.network.model.OAuthToken;

import rx.Observable;

public interface OAuthApi {

    @o(a = "/as/token.oauth2")
    @c.c.e_2
    @k(a = "Accept: */*")
    Observable<OAuthToken> requestToken(@c.c.c_2(a = "client_id") String clientId,
                                      @c.c.c_2(a = "client_secret") String clientSecret,
                                      @c.c.c_2(a = "grant_type") String grantType,
                                      @c.c.c_2(a = "validator_id") String validatorId,
                                      @c.c.c_2(a = "username") String username,
                                      @c.c.c_2(a = "password") String password);
}

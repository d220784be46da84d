/*
 * Declares the token request against the OAuth service as a form-encoded POST to /as/token.oauth2
 * that accepts any response type.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.api;

import retrofit2.http.Headers;
import retrofit2.http.POST;

import com.seltara.ixvitro.prototype.vmwfsclient.network.model.OAuthToken;

import rx.Observable;

public interface OAuthApi {

    /**
     * Each parameter becomes a form field under the name given in its annotation: client id and
     * secret, grant type, validator id, username and password. The reply is parsed into
     * OAuthToken.
     */
    @POST("/as/token.oauth2")
    @retrofit2.http.FormUrlEncoded
    @Headers("Accept: */*")
    Observable<OAuthToken> requestToken(@retrofit2.http.Field("client_id") String clientId,
                                      @retrofit2.http.Field("client_secret") String clientSecret,
                                      @retrofit2.http.Field("grant_type") String grantType,
                                      @retrofit2.http.Field("validator_id") String validatorId,
                                      @retrofit2.http.Field("username") String username,
                                      @retrofit2.http.Field("password") String password);
}

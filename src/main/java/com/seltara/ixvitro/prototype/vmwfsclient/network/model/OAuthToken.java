/*
 * Token reply whose field names match the JSON keys; expires_in is kept as a string.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.model;

public class OAuthToken {

    public String access_token;
    public String expires_in;
}

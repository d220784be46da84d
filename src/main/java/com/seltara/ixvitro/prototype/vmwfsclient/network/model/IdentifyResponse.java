/*
 * Identify reply; Gson fills key from the JSON field of the same name.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.model;

public class IdentifyResponse {
    public String key;
}

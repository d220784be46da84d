/*
 * Plain holder for a subscriber's msisdn and password, with no behaviour of its own.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.model;

public class SubscriberIdentity {

    public String password;
    public String msisdn;

}

/*
 * IP lookup reply holding the address string; toString prints it as IpInfo{ip='...'}.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.model;

public class IpInfo {
    public String ip;

    @Override
    public String toString() {
        return "IpInfo{" +
                "ip='" + ip + '\'' +
                '}';
    }
}

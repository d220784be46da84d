/*
 * Describes one Wi-Fi network configuration from the profile service: SSID, key management, EAP
 * method, phase-2 auth, certificate and a hidden flag. Profiles are compared by value over all six
 * fields.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.model;

public class WifiProfile {

    public String ssid;
    public String key_management;
    public String eap_method;
    public String phase2_auth;
    public String cert;
    /**
     * Integer rather than int, so a value absent from the JSON stays null, and equals treats null
     * and 0 as different.
     */
    public Integer hidden;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WifiProfile that = (WifiProfile) o;

        // ssid is dereferenced without a null check, so equals and hashCode need it set on this
        // object. A null ssid on the other object just makes the two unequal.
        if (!ssid.equals(that.ssid)) return false;
        if (key_management != null ? !key_management.equals(that.key_management) : that.key_management != null)
            return false;
        if (eap_method != null ? !eap_method.equals(that.eap_method) : that.eap_method != null)
            return false;
        if (phase2_auth != null ? !phase2_auth.equals(that.phase2_auth) : that.phase2_auth != null)
            return false;
        if (cert != null ? !cert.equals(that.cert) : that.cert != null) return false;
        return hidden != null ? hidden.equals(that.hidden) : that.hidden == null;
    }

    @Override
    public int hashCode() {
        int result = ssid.hashCode();
        result = 31 * result + (key_management != null ? key_management.hashCode() : 0);
        result = 31 * result + (eap_method != null ? eap_method.hashCode() : 0);
        result = 31 * result + (phase2_auth != null ? phase2_auth.hashCode() : 0);
        result = 31 * result + (cert != null ? cert.hashCode() : 0);
        result = 31 * result + (hidden != null ? hidden.hashCode() : 0);
        return result;
    }

}

/*
 * Treats a string as link-local when the whole string is 169.254 followed by two dot-separated
 * digit groups.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

public class IpUtils {
    public static boolean isLinkLocal(String ip) {
        String regex = "^169\\.254\\.\\d+\\.\\d+";
        return ip.matches(regex);
    }
}

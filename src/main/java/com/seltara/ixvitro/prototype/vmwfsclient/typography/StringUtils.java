/*
 * Removes one pair of enclosing double quotes, so a quoted abc becomes abc; null gives an empty
 * string and a lone quote is kept.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

public class StringUtils {
    public static String stripQuotes(String value) {
        if (value == null)
            return "";
        int len = value.length();
        if (len > 1 && value.charAt(0) == '"' && value.charAt(len - 1) == '"')
            return value.substring(1, len - 1);
        return value;
    }
}

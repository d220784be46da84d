/*
 * Profile list reply that pairs the Wi-Fi profiles with return codes of the type DiagnoseResponse
 * uses. Equality and the hash are by value over both lists.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.model;

import java.util.List;

public class ProfilesResponse {

    public List<WifiProfile> profiles;
    public List<DiagnoseResponse.ReturnCode> returnCodes;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProfilesResponse p = (ProfilesResponse) o;

        if (profiles != null ? !profiles.equals(p.profiles) : p.profiles != null) return false;
        // List.equals compares elements in order, so two responses holding the same profiles in a
        // different order are unequal.
        return returnCodes != null ? returnCodes.equals(p.returnCodes) : p.returnCodes == null;

    }

    @Override
    public int hashCode() {
        int result = profiles != null ? profiles.hashCode() : 0;
        result = 31 * result + (returnCodes != null ? returnCodes.hashCode() : 0);
        return result;
    }
}

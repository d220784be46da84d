/*
 * Holds a diagnose or authorise reply: a diagnostic string and a wrapper around an array of return
 * codes, each with a status and a message. Equality is by value at every level, a null field
 * equals only a null field, and each hashCode agrees with its equals.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.model;

import java.util.Arrays;

public class DiagnoseResponse {

    public String diagnostic;
    /**
     * The wrapper adds a level to the JSON shape: returnCodes holds an object whose returnCode
     * field is the array.
     */
    public ReturnCodeList returnCodes;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DiagnoseResponse response = (DiagnoseResponse) o;

        if (diagnostic != null ? !diagnostic.equals(response.diagnostic) : response.diagnostic != null)
            return false;
        return returnCodes != null ? returnCodes.equals(response.returnCodes) : response.returnCodes == null;
    }

    @Override
    public int hashCode() {
        int result = diagnostic != null ? diagnostic.hashCode() : 0;
        // Field hashes are combined with the usual multiplier of 31, and a null field contributes
        // 0; with both fields null the result is 0.
        result = 31 * result + (returnCodes != null ? returnCodes.hashCode() : 0);
        return result;
    }

    public static class ReturnCodeList {

        public ReturnCode[] returnCode;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReturnCodeList that = (ReturnCodeList) o;

            // Arrays.equals compares element by element through ReturnCode.equals, so two lists
            // match only when the same codes appear in the same order. Two null arrays are equal.
            return Arrays.equals(returnCode, that.returnCode);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(returnCode);
        }
    }

    public static class ReturnCode {

        public String status;
        public String message;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ReturnCode that = (ReturnCode) o;
            return (status != null ? status.equals(that.status) : that.status == null)
                    && (message != null ? message.equals(that.message) : that.message == null);
        }

        @Override
        public int hashCode() {
            int result = status != null ? status.hashCode() : 0;
            result = 31 * result + (message != null ? message.hashCode() : 0);
            return result;
        }
    }
}

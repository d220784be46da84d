/*
 * Request body for diagnose; Gson sends its one field under the key diagnostic.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.model;

public class DiagnoseRequest {
    public String diagnostic;
}

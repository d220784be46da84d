/*
 * Holds the three strings that fill the message request path.
 */
package co.ixvitro.om.data.model;

public class AppPackageInfo {

    public String clientKey;
    public String packageName;
    public String versionCode;
}

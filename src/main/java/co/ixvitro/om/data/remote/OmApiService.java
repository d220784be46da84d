/*
 * Declares the single request that fetches the message for one client key, package and version.
 */
package co.ixvitro.om.data.remote;

import retrofit2.http.GET;
import retrofit2.http.Path;

import co.ixvitro.om.data.model.Message;

import rx.Observable;

public interface OmApiService {

    /**
     * Relative path, resolved against the base URL set when the service is built.
     */
    @GET("{clientKey}/{packageName}/android/{versionCode}")
    Observable<Message> getMessage(
            @Path("clientKey") String clientKey,
            @Path("packageName") String packageName,
            @Path("versionCode") String versionCode
    );
}

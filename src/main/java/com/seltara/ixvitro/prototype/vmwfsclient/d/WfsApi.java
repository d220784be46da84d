/*
 * Puts the usage tracker, the credential store and the identify, OAuth, resource, profile and IP
 * services behind one object, and builds RxJava chains that log a subscriber in, load Wi-Fi
 * profiles and run account diagnostics. A key login goes identify, then whoAmI, then login; a
 * login goes token, then loadAccount; a diagnostic goes token, then authorise, then diagnose. The
 * credential store is the shared state: login writes the username and raw password once a token is
 * granted, and runDiagnostic reads them back, so diagnostics depend on an earlier login. Each
 * stage has its own handler that turns failures into exceptions whose messages carry short error
 * codes.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.d;

import android.content.Context;

import retrofit2.HttpException;

import co.ixvitro.om.Om;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.DiagnoseRequest;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.DiagnoseResponse;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.IdentifyResponse;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.IpInfo;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.OAuthToken;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.ProfilesResponse;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.SubscriberIdentity;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.WifiProfile;
import com.seltara.ixvitro.prototype.vmwfsclient.network.api.ApiFactory;
import com.seltara.ixvitro.prototype.vmwfsclient.network.api.IdentifyApi;
import com.seltara.ixvitro.prototype.vmwfsclient.network.api.IpApi;
import com.seltara.ixvitro.prototype.vmwfsclient.network.api.OAuthApi;
import com.seltara.ixvitro.prototype.vmwfsclient.network.api.ProfileApi;
import com.seltara.ixvitro.prototype.vmwfsclient.network.api.WfsResourceApi;
import com.seltara.ixvitro.prototype.vmwfsclient.network.util.RetryWithDelay;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.virginmedia.simplewifi.R;

import data.usage.UsageStatsException;
import data.usage.UsageTracker;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;
import rx.functions.Func2;

public class WfsApi {

    /**
     * Written by login (encoded username before the token request, username and raw password after
     * it succeeds) and read by runDiagnostic.
     */
    private AppStorage credentialStore;
    private final IpApi ipService;
    private IdentifyApi identifyService;
    private OAuthApi oauthService;
    private WfsResourceApi resourceService;
    private ProfileApi profileService;
    /**
     * Only stored and handed out through getScheduler; none of the chains built here subscribe or
     * observe on it.
     */
    private Scheduler scheduler;

    private final UsageTracker usageTracker;
    /**
     * Taken from Om.getInstance() and only exposed through getOm.
     */
    private Om om;



    /**
     * Every service comes from the same ApiFactory, while the storage and the usage tracker are
     * bound to the given context.
     */
    public WfsApi(Context context, Scheduler scheduler) {

        ApiFactory factory = new ApiFactory();
        this.profileService = factory.createProfileApi();
        this.identifyService = factory.createIdentifyApi();
        this.oauthService = factory.createOAuthApi();
        this.resourceService = factory.createWfsResourceApi();
        this.ipService = factory.createIpApi();
        this.credentialStore = new AppStorage(context);
        this.scheduler = scheduler;
        usageTracker = new UsageTracker(context);

        om = Om.getInstance();

    }


    /*
        Public Methods
     */
    public void setUsageTrackingEnabled(Context context, boolean enabled) {
        // This and the usage methods after it pass straight through to usageTracker with the
        // Context supplied on each call.
        this.usageTracker.setTrackingEnabled(context, enabled);
    }

    public void resetUsage(Context context) throws UsageStatsException {
        // Any UsageStatsException from the tracker reaches the caller unchanged.
        this.usageTracker.resetUsage(context);
    }

    public Long getLastResetDate(Context context) {
        return this.usageTracker.getLastResetDate(context);
    }

    public long getWifiUsage(Context context) {
        return this.usageTracker.getWifiUsage(context);
    }

    public long getMobileUsage(Context context) {
        return this.usageTracker.getMobileUsage(context);
    }

    public boolean isUsageTrackingEnabled(Context context) {
        return this.usageTracker.isTrackingEnabled(context);
    }

    public void syncUsage(Context context) {
        this.usageTracker.syncUsage(context);
    }

    public float getWifiUsageMb(Context context) {
        return this.usageTracker.getWifiUsageMb(context);
    }

    public float getMobileUsageMb(Context context) {
        return this.usageTracker.getMobileUsageMb(context);
    }

    public AppStorage getCredentialStore() {
        return credentialStore;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public Om getOm() {
        return om;
    }


    //User Session
    public Observable<ProfilesResponse> loginWithKey() {

        // Retrying sits before keyErrorHandler, so only the failure left after RetryWithDelay
        // gives up gets mapped. sessionErrorHandler sits after whoAmI but also sees identify
        // errors that are already mapped, which is why it forwards ApiException untouched, so a
        // key error keeps its own code.
        return this.identifyService.identify()
                .retryWhen(new RetryWithDelay(3, 3000))
                .onErrorResumeNext(
                        keyErrorHandler()
                )
                .concatMap(new Func1<IdentifyResponse, Observable<SubscriberIdentity>>() {
                    @Override
                    public Observable<SubscriberIdentity> call(IdentifyResponse identifyResponse) {
                        // The key returned by identify is what lets whoAmI return the subscriber's
                        // msisdn and password.
                        return profileService.whoAmI(identifyResponse.key);
                    }
                })
                .onErrorResumeNext(
                        sessionErrorHandler()
                )
                .concatMap(new Func1<SubscriberIdentity, Observable<ProfilesResponse>>() {
                    @Override
                    public Observable<ProfilesResponse> call(SubscriberIdentity subscriber) {
                        // The mobile client id makes login hash the subscriber password with
                        // sha256Hex before it is sent.
                        return login(subscriber.msisdn, subscriber.password, "YOUR_MOBILE_CLIENT_ID", "mobileLdapPcv");
                    }
                });


    }


    //Account Management
    public Observable<DiagnoseResponse> diagnoseMedia() {
        // The media variant forwards the diagnostic field from the authorise response, while the
        // mobile variant sends an empty one.
        return runDiagnostic("YOUR_MEDIA_CLIENT_ID", "centralLdapPcv");
    }

    //Account Management
    public Observable<DiagnoseResponse> diagnoseMobile() {
        return runDiagnostic("YOUR_MOBILE_CLIENT_ID", "mobileLdapPcv");
    }

    public Observable<IpInfo> fetchIp() {
        return ipService.fetchIp();
    }

    //Login For The Media Channel Using General Credentials
    public Observable<ProfilesResponse> fetchProfiles(String username, String password) {
        // The media client id means the password is sent as given, not hashed.
        return login(username, password, "YOUR_MEDIA_CLIENT_ID", "centralLdapPcv");
    }


    private Observable<ProfilesResponse> login(final String username,
                                               String password,
                                               final String clientId,
                                               String pcv) {

        // Saved before the token request, so it stays stored even if authentication then fails.
        credentialStore.setEncodedUsername(username);

        // The password is hashed only when clientId equals the mobile client id literal; any other
        // client id sends the plain password.
        return this.oauthService.requestToken(
                clientId,
                "YOUR_CLIENT_SECRET",
                "password",
                pcv,
                username,
                (clientId.equals("YOUR_MOBILE_CLIENT_ID") ?
                        sha256Hex(password) :
                        password))

                        .onErrorResumeNext(
                                authErrorHandler(clientId)
                        )
                        .concatMap(new Func1<OAuthToken, Observable<ProfilesResponse>>() {
                            @Override
                            public Observable<ProfilesResponse> call(OAuthToken oAuthToken) {
                                // Credentials are kept only after a token is granted, and the
                                // password is kept unhashed, so runDiagnostic can rehash it for
                                // whichever client it uses.
                                credentialStore.setUsername(username);
                                credentialStore.setStoredPassword(password);
                                return loadAccount("Bearer " + oAuthToken.access_token);
                            }
                        });
    }

    /**
     * Sends authorise and fetchSsids with the same bearer header and zips their first results into
     * one response. If accountErrorHandler turns an error into an empty stream, zip completes
     * without emitting anything.
     */
    private Observable<ProfilesResponse> loadAccount(final String authorization) {
        return this.resourceService.authorise(authorization)
                .onErrorResumeNext(
                        accountErrorHandler()
                )
                .zipWith(this.profileService.fetchSsids(authorization).onErrorResumeNext(
                        profileErrorHandler()
                ), new Func2<DiagnoseResponse, List<WifiProfile>, ProfilesResponse>() {
                    @Override
                    public ProfilesResponse call(DiagnoseResponse diagnoseResponse, List<WifiProfile> wifiProfiles) {
                        ProfilesResponse profilesResponse = new ProfilesResponse();
                        profilesResponse.returnCodes = Arrays.asList(diagnoseResponse.returnCodes.returnCode);
                        // Profiles are attached only when the first return code has status "0".
                        // For statuses ["0","5"] they are set; for ["5"] or an empty array,
                        // profiles stays unset and the caller has only the return codes.
                        if (profilesResponse.returnCodes.size() > 0 && profilesResponse.returnCodes.get(0).status.equals("0"))
                            profilesResponse.profiles = wifiProfiles;
                        return profilesResponse;
                    }
                });
    }


    /**
     Requests a token with the stored credentials, authorises it,
     then runs the diagnostic with the same token.
    */

    private Observable<DiagnoseResponse> runDiagnostic(final String clientId, String pcv){
        // A final, mutable holder lets the later concatMap, which only receives the authorise
        // response, reuse the token from the first step.
        final StringBuilder tokenBuilder = new StringBuilder();

        // The credentials come from credentialStore, hashed for the mobile client id exactly as
        // login does. No error handler is attached, so network errors reach the subscriber without
        // being mapped.
        return  this.oauthService.requestToken(
                clientId,
                "YOUR_CLIENT_SECRET",
                "password",
                pcv,
                credentialStore.getUsername(),
                (clientId.equals("YOUR_MOBILE_CLIENT_ID") ?
                        sha256Hex(credentialStore.getStoredPassword()) :
                        credentialStore.getStoredPassword()))
                .concatMap(new Func1<OAuthToken, Observable<DiagnoseResponse>>() {
                    @Override
                    public Observable<DiagnoseResponse> call(OAuthToken oAuthToken) {
                        tokenBuilder.append(oAuthToken.access_token);
                        return resourceService.authorise("Bearer " + oAuthToken.access_token);
                    }
                })

                .concatMap(new Func1<DiagnoseResponse, Observable<DiagnoseResponse>>() {
                    @Override
                    public Observable<DiagnoseResponse> call(DiagnoseResponse diagnoseResponse) {

                        DiagnoseRequest requestParam = new DiagnoseRequest();

                        // Only the media client id copies the diagnostic string that authorise
                        // returned; every other client sends an empty string.
                        if(clientId.equals("YOUR_MEDIA_CLIENT_ID"))
                            requestParam.diagnostic = diagnoseResponse.diagnostic;
                        else
                            requestParam.diagnostic = "";

                        return resourceService.diagnose("Bearer " + tokenBuilder.toString(), requestParam);
                    }
                });


    }

    /*
        Error Handling
    */

    private Exception genericError(){
        // Produces the U113 fallback that every handler uses for errors it does not recognise.
        return buildError("U113");
    }

    private Exception buildError(String errorCode){

        // U113 gets its own message, and every other code uses the connection-error text formatted
        // with the code. The result is a plain Exception, not an ApiException.
        String message = (errorCode.equals("U113") ?
                 Wfs.getInstance().getString(R.string.alert_u113_error) :
                 Wfs.getInstance().getString(R.string.alert_connection_error_with_code));

        return new Exception(String.format(message, errorCode));
    }

    private Exception buildConnectionError(String errorCode) {
        // Returns an ApiException, so sessionErrorHandler passes it through instead of remapping
        // it to J110 or U113.
        return new ApiException(String.format(Wfs.getInstance().getString(R.string.alert_connection_error_with_code), errorCode));
    }

    /**
     * Used as a marker type: sessionErrorHandler checks for it to tell errors already mapped by
     * keyErrorHandler from new ones.
     */
    private class ApiException extends Exception {
        public ApiException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Hashes the platform-default-charset bytes of data with SHA-256 and writes each of the 32
     * digest bytes as two lowercase hex digits, giving 64 characters. If SHA-256 is unavailable,
     * the stack trace is printed and an empty string is returned.
     */
    private static String sha256Hex(String data) {

        StringBuilder outputBuilder = new StringBuilder();

        try {

        // Get Instance Of Digester
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(data.getBytes());

        // Get Hex Value Of Message Digest
            for(byte hexByte : bytes) {

                // Masking stops sign extension: byte -1 becomes 255, giving "ff" and not
                // "ffffffff". A small value such as 0x0a gives "a", which the next check pads to
                // "0a".
                String hex = Integer.toHexString(0xFF & hexByte);

                if(hex.length() == 1)
                    outputBuilder.append('0');

                outputBuilder.append(hex);

            }

        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        }

        return outputBuilder.toString();

    }

    //Error Handling For Fetching WiFi SSIDS
    private Func1<Throwable, Observable<List<WifiProfile>>> profileErrorHandler() {
        // HTTP 503 with a response and FileNotFoundException both map to A105, and
        // ConnectException maps to A106. Any other HTTP status or exception falls through to the
        // generic U113 error.
        return new Func1<Throwable, Observable<List<WifiProfile>>>() {
            @Override
            public Observable<List<WifiProfile>> call(Throwable throwable) {
                if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                    switch (((HttpException) throwable).code()) {
                        case 503:
                            return Observable.error(buildError("A105"));

                    }
                }

                if (throwable instanceof ConnectException)
                    return Observable.error(buildError("A106"));

                if (throwable instanceof FileNotFoundException)
                    return Observable.error(buildError("A105"));

                return Observable.error(genericError());
            }
        };
    }

    //Error Handling For Fetching WiFi Keys
    private Func1<Throwable, Observable<IdentifyResponse>> keyErrorHandler() {
        // Every result is an ApiException, including the rewrapped generic fallback, so the later
        // sessionErrorHandler forwards them all. The cause of an HttpException is checked before
        // its status code, and the response is not checked for null here.
        return new Func1<Throwable, Observable<IdentifyResponse>>() {
            @Override
            public Observable<IdentifyResponse> call(Throwable throwable) {

                if (throwable instanceof ConnectException)
                    return Observable.error(buildConnectionError("A106"));

                if (throwable instanceof HttpException) {

                    if (throwable.getCause() instanceof ConnectException)
                        return Observable.error(buildConnectionError("A106"));

                    if (throwable.getCause() instanceof FileNotFoundException)
                        return Observable.error(buildConnectionError("A105"));

                    // Status 400 maps to J110, 404 and 503 map to A105, and 504 maps to A106; any
                    // other status drops to the generic fallback.
                    switch (((HttpException) throwable).code()) {

                        case 400:
                            return Observable.error(buildConnectionError("J110"));
                        case 404:
                            return Observable.error(buildConnectionError("A105"));
                        case 503:
                            return Observable.error(buildConnectionError("A105"));
                        case 504:
                            return Observable.error(buildConnectionError("A106"));
                    }
                }

                return Observable.error(new ApiException(genericError().getMessage()));
            }
        };
    }

    //Error Handling For Authorising The Account
    private Func1<Throwable, Observable<DiagnoseResponse>> accountErrorHandler() {
        // Status 404 or 503 with a response maps to R103, and ConnectException maps to R104. The
        // order matters: SocketTimeoutException is a subclass of InterruptedIOException, so it
        // must be tested first or timeouts would end as an empty stream instead of U113.
        return new Func1<Throwable, Observable<DiagnoseResponse>>() {
            @Override
            public Observable<DiagnoseResponse> call(Throwable throwable) {

                if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
                    switch (((HttpException) throwable).code()) {
                        case 404:
                            return Observable.error(buildError("R103"));
                        case 503:
                            return Observable.error(buildError("R103"));
                    }
                }

                if (throwable instanceof SocketTimeoutException)
                    return Observable.error(genericError());

                if (throwable instanceof ConnectException)
                    return Observable.error(buildError("R104"));

                // Completing empty means loadAccount's zip emits no ProfilesResponse and no error.
                if (throwable instanceof InterruptedIOException)
                    return Observable.empty();

                return Observable.error(genericError());
            }
        };
    }

    //Error Handling For The Subscriber Identity Request
    private Func1<Throwable, Observable<SubscriberIdentity>> sessionErrorHandler() {
        // ApiException from keyErrorHandler passes through. Status 400 or 404 with a response, or
        // a ConnectException (direct or as the cause of an HttpException), maps to J110, and
        // everything else maps to U113.
        return new Func1<Throwable, Observable<SubscriberIdentity>>() {
            @Override
            public Observable<SubscriberIdentity> call(Throwable throwable) {

                if (throwable instanceof ApiException)
                    return Observable.error(throwable);

                if (throwable instanceof HttpException) {
                    if (((HttpException) throwable).response() != null) {
                        switch (((HttpException) throwable).code()) {
                            case 404:
                                return Observable.error(buildError("J110"));
                            case 400:
                                return Observable.error(buildError("J110"));
                        }
                    }
                    if (throwable.getCause() instanceof ConnectException)
                        return Observable.error(buildError("J110"));
                }

                if (throwable instanceof ConnectException)
                    return Observable.error(buildError("J110"));

                return Observable.error(genericError());
            }
        };
    }


    /**
     * Status 503 or 404 with a response maps to P101, FileNotFoundException maps to P101 and
     * ConnectException maps to P102. Anything unmatched becomes the generic U113 error.
     */
    private Func1<Throwable, Observable<OAuthToken>> authErrorHandler(final String clientId) {
        return new Func1<Throwable, Observable<OAuthToken>>() {
            @Override
            public Observable<OAuthToken> call(Throwable throwable) {

                if (throwable instanceof HttpException) {
                    if (((HttpException) throwable).response() != null) {
                        switch (((HttpException) throwable).code()) {
                            case 503:
                                return Observable.error(buildError("P101"));
                            case 404:
                                return Observable.error(buildError("P101"));
                            case 400:
                                // Status 400 gives a message with no error code: the
                                // SIM-not-accepted text for the mobile client id and the
                                // invalid-credentials text otherwise.
                                return Observable.error(new Exception(Wfs.getInstance().getString(clientId.equals("YOUR_MOBILE_CLIENT_ID") ? R.string.alert_sim_not_accepted : R.string.invalid_credentials)));
                        }
                    }
                }

                if (throwable instanceof ConnectException)
                    return Observable.error(buildError("P102"));

                if (throwable instanceof FileNotFoundException)
                    return Observable.error(buildError("P101"));

                return Observable.error(genericError());
            }
        };
    }

}

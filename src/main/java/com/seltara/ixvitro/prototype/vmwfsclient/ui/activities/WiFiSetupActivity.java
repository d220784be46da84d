/*
 * Mobile set-up screen that shows an animation while WfsApi.loginWithKey runs on the API's
 * scheduler, with results delivered on the main thread. Returned profiles are stored in Wfs, and
 * InstallProfileActivity is started in a cleared task. A reply with a null profile list, or an
 * error, opens AuthenticationUnsuccessfulActivity with a message. The subscription is kept so
 * onDestroy can cancel it.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.DiagnoseResponse;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.ProfilesResponse;
import com.virginmedia.simplewifi.R;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Mobile (partner SIM) set-up: identifies the SIM, looks up its subscriber and logs in with
 * WfsApi.loginWithKey, then installs the returned profiles through InstallProfileActivity.
 */
public class WiFiSetupActivity extends BaseActivity {

    private static final String TAG = "WiFi Setup Activity";
    /**
     * The mobile identity is the subscriber's number as stored by the login, with no prefix.
     */
    private static final String MOBILE_USERNAME_PREFIX = "";

    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setup);
        EventLogger.logScreenView(this, "WiFi Setup Screen");
        setupToolbar();

        ImageView animationView = (ImageView) findViewById(R.id.vm_amim);
        // The cast to AnimationDrawable on the next line only holds because vm_animation is set as
        // the background here.
        animationView.setBackgroundResource(R.drawable.vm_animation);
        ((AnimationDrawable) animationView.getBackground()).start();

        // Recorded before the login starts, so later steps see the MOBILE type.
        DeviceSetup.getInstance().setConnectionType(this, DeviceSetup.ConnectionType.MOBILE);

        // subscribeOn runs the login on the WfsApi scheduler, and observeOn moves onNext and
        // onError to the main thread, where they can work with this activity's UI.
        subscription = Wfs.getInstance().getWfsApi().loginWithKey()
                .subscribeOn(Wfs.getInstance().getWfsApi().getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ProfilesResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        EventLogger.logCrashlyticsEvent(WiFiSetupActivity.this, TAG, "Error authenticating: " + e.toString());
                        showAuthError(e.getLocalizedMessage());
                    }

                    @Override
                    public void onNext(ProfilesResponse profilesResponse) {
                        if (profilesResponse.profiles != null) {
                            // The intent below carries only the prefix, so the profiles reach the
                            // install screen through this static Wfs field.
                            Wfs.setProfiles(profilesResponse.profiles);
                            Intent intent = new Intent(WiFiSetupActivity.this, InstallProfileActivity.class);
                            // NEW_TASK with CLEAR_TASK removes every screen in the task, so Back
                            // from the install screen cannot return to set-up.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("wifi_profile_username_prefix", MOBILE_USERNAME_PREFIX);
                            startActivity(intent);
                        } else {
                            StringBuilder errorMessages = new StringBuilder();
                            // Each return code's message is followed by ". ", so codes "Unknown
                            // SIM" and "Try later" give "Unknown SIM. Try later. ".
                            for (DiagnoseResponse.ReturnCode returnCode : profilesResponse.returnCodes) {
                                errorMessages.append(returnCode.message).append(". ");
                            }
                            EventLogger.logCrashlyticsEvent(WiFiSetupActivity.this, TAG, "No WiFi profiles returned, error message: " + errorMessages);
                            showAuthError(errorMessages.toString());
                        }
                    }
                });
    }

    private void showAuthError(String message) {
        Intent intent = new Intent(this, AuthenticationUnsuccessfulActivity.class);
        // On the error path the message is the throwable's localized message, which can be null.
        intent.putExtra("message", message);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            // Cancels a login still in flight, so its callbacks do not start screens after this
            // one is gone.
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}

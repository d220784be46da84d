/*
 * Shows the failed-setup screen and sends the user on from it. onCreate reads an error message and
 * a profile flag from the launching intent. onStart shows the message and, when the flag is set, a
 * dialog chosen by lock-screen state, Android version and connection type. onResume stores the
 * connection type from the carrier check. Okay or an accepted START_ACTIVITY result leads to a
 * carrier-based setup screen; decline or any other result leads to MainActivity, each replacing
 * the current task.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.seltara.ixvitro.prototype.vmwfsclient.EventListener;
import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.services.ConnectivityWatcher;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.UiHelper;
import com.virginmedia.simplewifi.R;

public class AuthenticationUnsuccessfulActivity extends BaseActivity implements EventListener, ConnectivityWatcher.Listener {

    private ConnectivityWatcher connectivityWatcher;
    private boolean hasProfileError;
    private String profileErrorMessage;


    @Bind(R.id.profile_install_body1) TextView mProfileInstallBody1;

    @OnClick({R.id.profile_install_okay_btn, R.id.profile_install_decline_btn})
    public void onClick(View view) {
        // Ids other than the two bound buttons match no case and do nothing.
        switch (view.getId()) {
            case R.id.profile_install_okay_btn:
                launchCarrierSetup();
                break;
            case R.id.profile_install_decline_btn:
                launchMainScreen();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_unsuccessful);
        ButterKnife.bind(this);
        // Uses the connection type stored before this screen's first onResume updates it. Wi-Fi is
        // enabled only once Wfs reports ready.
        if (DeviceSetup.getInstance().getConnectionType(this) == DeviceSetup.ConnectionType.MOBILE) {
            connectivityWatcher = new ConnectivityWatcher(this);
            if (Wfs.isReady()) {
                connectivityWatcher.enableWifi();
            }
        }
        initScreen();
        Bundle extras = getIntent().getExtras();
        // With no extras, the message stays null and the flag false, so onStart changes nothing
        // and logSetupFailure receives null.
        if (extras != null){
            profileErrorMessage = extras.getString("message");
            hasProfileError = extras.getBoolean("profileError", false);
        }

        EventLogger.logSetupFailure(this, profileErrorMessage);


    }

    @Override
    public void onPause()
    {
        if (connectivityWatcher != null) {
            connectivityWatcher.unregisterReceivers();
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

                // re-register the existing watcher or create a new one
                if (connectivityWatcher != null) {
                    connectivityWatcher.registerReceivers();
                } else {
                    connectivityWatcher = new ConnectivityWatcher(this);
                }

                // check if this is the mobile pathway or media
                if (HotspotRadioControl.isCarrierAllowed(this)) {
                    DeviceSetup.getInstance().setConnectionType(this, DeviceSetup.ConnectionType.MOBILE);
                } else {
                    DeviceSetup.getInstance().setConnectionType(this, DeviceSetup.ConnectionType.MEDIA);
                }

    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreate has read the extras. The dialog is shown again on every
        // later start, such as a return from the background.
        if(profileErrorMessage != null) {
            mProfileInstallBody1.setText(profileErrorMessage);
        }
        if(hasProfileError) {
            showProfileInstallError();
        }


    }



    @Override
    public void onNetworkChange(NetworkInfo info) {
    }

    @Override
    public void handle(Action action, Result result) {
        EventLogger.logDebug("startup proc",  "UserMessageListener called");

        // An accepted START_ACTIVITY goes to the same carrier-based screens as launchCarrierSetup,
        // but without logging or storing the connection type; every other action and result pair
        // goes to MainActivity.
        if (action == Action.START_ACTIVITY && result == Result.ACCEPTED) {

            Intent intent;

            if (HotspotRadioControl.isCarrierAllowed(this)) {

                intent = new Intent(this, WiFiSetupActivity.class);

            } else {

                intent = new Intent(this, VmBroadbandCustomerLogin.class);
            }

            // NEW_TASK with CLEAR_TASK clears the existing task, so the started screen becomes its
            // root and back does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Replaces the default window animation for this transition with a fade.
            overridePendingTransition(co.ixvitro.om.R.anim.abc_fade_in, co.ixvitro.om.R.anim.abc_fade_out);

        }else{
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(co.ixvitro.om.R.anim.abc_fade_in, co.ixvitro.om.R.anim.abc_fade_out);
        }
    }

    @Override
    public void onWifiStateChange(ConnectivityWatcher.WifiState wifiState) {
    }

    /**
     * Picks the next step from the carrier check. An allowed carrier is logged, stored as MOBILE
     * and sent to WiFiSetupActivity; any other is logged, stored as MEDIA and sent to the
     * broadband login screen.
     */
    private void launchCarrierSetup() {
        Intent intent;
        if (HotspotRadioControl.isCarrierAllowed(this)) {
            EventLogger.logCrashlyticsEvent(this, "Authentication Unsuccessful Activity", "Sim is Virgin Mobile");
            DeviceSetup.getInstance().setConnectionType(this, DeviceSetup.ConnectionType.MOBILE);
            intent = new Intent(this, WiFiSetupActivity.class);
        } else {
            EventLogger.logCrashlyticsEvent(this, "Authentication Unsuccessful Activity", "broadband User");
            DeviceSetup.getInstance().setConnectionType(this, DeviceSetup.ConnectionType.MEDIA);
            intent = new Intent(this, VmBroadbandCustomerLogin.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        overridePendingTransition(co.ixvitro.om.R.anim.abc_fade_in, co.ixvitro.om.R.anim.abc_fade_out);
    }

    private void launchMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(co.ixvitro.om.R.anim.abc_fade_in, co.ixvitro.om.R.anim.abc_fade_out);
    }

    /**
     * Reads the stored type, which onResume and launchCarrierSetup set from the carrier check.
     */
    private boolean isMobileSim() {
        return DeviceSetup.getInstance().getConnectionType(this) == DeviceSetup.ConnectionType.MOBILE;
    }

    private void showProfileInstallError() {
        EventLogger.logWarning("Authentication Unsuccessful Activity", "Profiles failed to install");
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // With a secure lock screen, the dialog depends on the Android version: Marshmallow (API
        // 23) or later gets one body text, older versions a different title and body. Without one,
        // the dialog depends on isMobileSim, and non-mobile devices also log a "Media No Lock"
        // setup failure. Every branch passes Action.START_ACTIVITY, the action handle checks for.
        if (km.isKeyguardSecure()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                UiHelper.showConfirmDialog(this ,
                        getString(R.string.unable_to_install_profiles_message) ,
                        getString(R.string.marshmallow_profiles_installed_message_body),
                        Action.START_ACTIVITY);
            }
            else {
                UiHelper.showConfirmDialog(this ,
                        getString(R.string.certificate_installation_failure_message_title) ,
                        getString(R.string.unknown_profile_failure_message_body),
                        Action.START_ACTIVITY);

            }
        }
        else {
            if(!isMobileSim()) {
                EventLogger.logSetupFailure(getApplicationContext(), "Media No Lock");
            }
            if(!isMobileSim()) {
                UiHelper.showConfirmDialog(this ,
                        getString(R.string.unable_to_install_profiles_message) ,
                        getString(R.string.no_lockscreen_media_message_body),
                        Action.START_ACTIVITY);
            } else {
                UiHelper.showConfirmDialog(this ,
                        getString(R.string.unable_to_install_profiles_message) ,
                        getString(R.string.no_lockscreen_message_body),
                        Action.START_ACTIVITY);
            }
        }

    }
}

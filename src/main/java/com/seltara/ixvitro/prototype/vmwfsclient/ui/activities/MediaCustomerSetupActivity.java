/*
 * Shows an animation while it requests the customer's hotspot profiles with the username and
 * password passed in the intent extras "user" and "pass". The request runs on the API's scheduler
 * and its result is handled on the main thread. A response with profiles stores them in Wfs and
 * opens InstallProfileActivity in a fresh task with the "vmedwifi/" prefix. An error, or a
 * response without profiles, opens the authentication error screen. The subscription is cancelled
 * in onDestroy.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ImageView;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.services.ConnectivityWatcher;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.DiagnoseResponse;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.ProfilesResponse;
import com.virginmedia.simplewifi.R;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Activity which automatically authenticates a media customer and installs the downloaded profiles
 */
public class MediaCustomerSetupActivity extends BaseActivity implements ConnectivityWatcher.Listener {

	/**
	 * Held so the profile request can be cancelled when the screen is destroyed.
	 */
	private Subscription subscription;

	@Override
	public void onWifiStateChange(ConnectivityWatcher.WifiState state) {
	}

	@Override
	public void onNetworkChange(NetworkInfo info) {
	}

	private void showAuthError(String message) {
		// This screen is not finished, so it stays beneath the error screen.
		Intent intent = new Intent(MediaCustomerSetupActivity.this, AuthenticationUnsuccessfulActivity.class);
		intent.putExtra("message", message);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_customer_setup);

		setupToolbar();

		final ImageView mTut2Image = (ImageView) this.findViewById(R.id.vm_amim);
		mTut2Image.setBackgroundResource(R.drawable.vm_animation);

		// getBackground returns the drawable set just above, so vm_animation must be an animation
		// list for this cast to work.
		final AnimationDrawable mAnimation = (AnimationDrawable)mTut2Image.getBackground();
		mAnimation.start();

		Bundle extras = getIntent().getExtras();
		String username = extras.getString("user");
        String password = extras.getString("pass");

		// The intent must carry extras. If either value is missing or empty, no request is made
		// and only the animation runs.
		if (username != null && !username.contentEquals("") && password != null && !password.contentEquals("")) {
			subscription = Wfs.getInstance().getWfsApi().fetchProfiles(username, password)
							.subscribeOn(Wfs.getInstance().getWfsApi().getScheduler())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Subscriber<ProfilesResponse>(){

								@Override
								public void onCompleted() {
								}

								@Override
								public void onError(Throwable e) {
									EventLogger.logCrashlyticsEvent(MediaCustomerSetupActivity.this, "MediaCustomerSetupActivity", "Error authenticating: " + e.toString());

									// The error screen receives the throwable's localized message,
									// which can be null.
									showAuthError(e.getLocalizedMessage());
								}

								@Override
								public void onNext(ProfilesResponse profilesResponse) {

									// A null list is the only failure signal here. An empty list
									// still opens the install screen, where the loop adds nothing
									// and no error is shown.
									if (profilesResponse.profiles != null) {

										Wfs.setProfiles(profilesResponse.profiles);
										Intent intent = new Intent(MediaCustomerSetupActivity.this, InstallProfileActivity.class);
										// Clearing the task removes this screen, so only the error
										// paths leave it on the back stack.
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										intent.putExtra("wifi_profile_username_prefix", "vmedwifi/");
										startActivity(intent);

									} else {
                                        StringBuilder errorMessages = new StringBuilder();
                                        // Each message is followed by ". ", so the codes "Bad
                                        // login" and "Locked" give "Bad login. Locked. ".
                                        for (DiagnoseResponse.ReturnCode returnCode : profilesResponse.returnCodes) errorMessages.append(returnCode.message).append(". ");
										showAuthError(errorMessages.toString());
										EventLogger.logCrashlyticsEvent(MediaCustomerSetupActivity.this, "MediaCustomerSetupActivity", "No WiFi profiles returned, error message: " + errorMessages.toString());
									}
								}
							});
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After unsubscribing, a late result or error is dropped. A pause alone keeps the request,
		// since nothing would start it again.
		if (subscription != null) subscription.unsubscribe();
	}

	@Override
	public void onResume() {
		// Only calls super; the request started in onCreate is not restarted here.
		super.onResume();
	}
}

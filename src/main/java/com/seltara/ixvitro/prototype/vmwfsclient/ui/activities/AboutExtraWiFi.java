/*
 * Terms screen for the extra Wi-Fi feature. If the terms were already accepted, it goes straight
 * on to MainActivity. Otherwise the accept button needs the checkbox ticked, then coarse location
 * permission, before EulaManager.acceptTerms runs with this activity as the response callback.
 * Declining tells HotspotEulaActions and opens MainActivity, while back and the home arrow go to
 * SettingsActivity.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixvirio.hotspot.actions.HotspotEulaActions;
import com.ixvirio.hotspot.responses.HotspotEulaResponses;
import com.seltara.ixvitro.devicescapeservicelibrary.terms.DisplayGlobalEULAActivity;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.EulaManager;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.UiHelper;
import com.virginmedia.simplewifi.R;

public class AboutExtraWiFi extends BaseActivity implements HotspotEulaResponses
{

	/**
	 * Package-private so the binder in the same package can assign these fields directly.
	 */
	@Bind(R.id.tandc_checkBox) CheckBox mTandcCheckBox;
	@Bind(R.id.linkify_tandc) TextView          mLinkifyTandc;
	@Bind(R.id.accept_tandcs) AppCompatButton mAcceptTandcs;
	@Bind(R.id.button_no_thanks) AppCompatButton mButtonNoThanks;

	private boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * If the permission is already held, the terms are accepted at once; otherwise the answer
	 * arrives in onRequestPermissionsResult.
	 */
	private void requestLocationPermission() {
		String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
		if (hasPermission(permission)) {
			EulaManager.acceptTerms(this, this);
		} else {
			// The 7 must match the case in onRequestPermissionsResult, or the grant is never acted
			// on.
			ActivityCompat.requestPermissions(this, new String[]{permission},
					7);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		EventLogger.logDebug("About Extra WiFi", "permission request response " + requestCode);
		switch (requestCode) {
			case 7:
				// An empty result array, as when the request is interrupted, counts as a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					EulaManager.acceptTerms(this,this);

				} else {
					UiHelper.showAlertDialog(this, getString(R.string.more_wifi_permissions_denied), getString(R.string.more_wifi_permissions_message));
				}
				break;
		}

	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_about_extra_wi_fi);
		// Must follow setContentView, since binding looks up views in the inflated layout.
		ButterKnife.bind(this);

		// Forwarding here means a user who already accepted does not see the terms again.
		if (AppStorage.isTandcAccepted(this))
		{
			Intent intent = new Intent(AboutExtraWiFi.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		setupToolbar();


	}

	@OnClick({R.id.accept_tandcs, R.id.button_no_thanks})
	public void onClick(View view) {
		switch (view.getId())
		{
			case R.id.accept_tandcs:
				terms_and_conditions_accepted();
				break;
			case R.id.button_no_thanks:
				declineTerms();
				break;
		}
	}

	@Override
	public void finishActivity()
	{
		// Calls finish only once, even if the callback arrives while the activity is already
		// closing.
		if (!this.isFinishing())
		{
			this.finish();
		}
	}

	public void declineTerms()
	{
		// The decline is reported first, then MainActivity replaces this screen.
		HotspotEulaActions.getInstance().doDeclineTerms();

		Intent intent = new Intent(AboutExtraWiFi.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	public void terms_and_conditions_accepted() {

		// An unchecked box only shows a prompt and changes nothing.
		if (mTandcCheckBox.isChecked())
		{
			requestLocationPermission();
		}
		else
		{
			UiHelper.showAlertDialog(this, getString(R.string.terms_and_conditions_prompt_title),
					getString(R.string.terms_and_conditions_prompt));
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home arrow goes through onBackPressed, so both lead to SettingsActivity.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		// CLEAR_TOP removes any activities above an existing SettingsActivity, and the extra marks
		// that the user arrived from this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("from_ixvirio", true);
		startActivity(intent);
		finish();
	}

	@Override
	public void closeAllDialogs() {
		//NOOP
	}

	public void showTermsAndConditions(View view)
	{
		// Opens the global EULA text on top of this screen, which stays underneath.
		startActivity(new Intent(AboutExtraWiFi.this, DisplayGlobalEULAActivity.class));
	}
}

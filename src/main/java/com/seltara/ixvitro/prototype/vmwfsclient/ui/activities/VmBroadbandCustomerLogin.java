/*
 * Collects the broadband account's credentials and checks only that neither is empty. It then
 * records the MEDIA connection type on DeviceSetup and passes the credentials to the next screen
 * as extras. This screen makes no request itself and stays on the back stack, so the user can
 * return to it.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.virginmedia.simplewifi.R;

/**
 * Broadband customer set-up: the account's user name and password go on to
 * MediaCustomerSetupActivity (extras "user" and "pass"), which logs in and installs the profiles.
 */
public class VmBroadbandCustomerLogin extends BaseActivity {

    private EditText usernameField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vm_broadband_customer_login);
        EventLogger.logScreenView(this, "Broadband Login Screen");
        setupToolbar();

        usernameField = (EditText) findViewById(R.id.broadband_username);
        passwordField = (EditText) findViewById(R.id.broadband_password);
    }

    /**
     * MediaCustomerSetupActivity makes no request for an empty user or password, so both are
     * required here.
     */
    public void loginBtn(View view) {
        // The user name is trimmed, so "  name " is sent as "name" and a name of only spaces
        // counts as empty.
        String username = usernameField.getText().toString().trim();
        // The password is not trimmed, so a password of only spaces passes the check below and is
        // sent as typed.
        String password = passwordField.getText().toString();

        if (username.isEmpty()) {
            // Only the first missing field is flagged, because each check returns at once.
            usernameField.setError(getString(R.string.broadband_login_missing_fields));
            return;
        }
        if (password.isEmpty()) {
            passwordField.setError(getString(R.string.broadband_login_missing_fields));
            return;
        }

        // Stored before the next screen starts, so that screen already sees the MEDIA type.
        DeviceSetup.getInstance().setConnectionType(this, DeviceSetup.ConnectionType.MEDIA);
        EventLogger.logCrashlyticsEvent(this, "Broadband Login", "Login button tapped");

        Intent intent = new Intent(this, MediaCustomerSetupActivity.class);
        intent.putExtra("user", username);
        intent.putExtra("pass", password);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

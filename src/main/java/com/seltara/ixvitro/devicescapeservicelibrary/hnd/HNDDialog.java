/*
 * Shows a two-step home network prompt: first a dialog asking whether the user knows the password
 * of the network named by the launching intent's "ssid" and "bssid" extras, then, on yes, a
 * password dialog that checks the entry and asks HotspotHNDActions to add the network. Each
 * button, back press and lifecycle exit is reported to the HotspotHNDActions singleton with the
 * same ssid and bssid, which onCreate stores in fields that the listeners share. onCreate hands
 * this activity to doStart only after the first dialog is shown, and the actions object can call
 * back through closeAllDialogs and finishActivity; onDestroy calls doStop. When the screen is off,
 * no dialog is shown and finishUp runs at once.
 */
package com.seltara.ixvitro.devicescapeservicelibrary.hnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixvirio.hotspot.actions.HotspotHNDActions;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.responses.HotspotHNDResponses;
import com.ixvirio.hotspot.service.HND;
import com.ixvirio.hotspot.service.HotspotHNDReport;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HotspotUtil;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Asks the user whether they have the password of a detected home network and lets them enter it.
 * Hands the user's answers to HotspotHNDActions.
 */
public class HNDDialog extends Activity implements HotspotHNDResponses {
    /**
     * Log tag for every Hotspot.hotspotLog call here, taken from the simple class name.
     */
    private final static String TAG = HNDDialog.class.getSimpleName();
    /**
     * Held like initialDialog, so closeAllDialogs can reach it; it holds the most recently
     * created password dialog.
     */
    private AlertDialog passwordDialog = null;
    /**
     * Reference to the current dialog, so that it can be closed from closeAllDialogs
     */
    private AlertDialog initialDialog = null;
    /**
     * Set in onCreate from the "ssid" and "bssid" extras and read by every listener; setupDialog
     * calls toString on it, so it must be set before the first dialog is built.
     */
    private SSID ssid = null;
    /**
     * Holds this activity and is set first in onCreate; the ResourceHelper lookups in setupDialog,
     * showAlert and the listeners read it, so they depend on onCreate having run.
     */
    private Context context = null;
    private String bssid;
    /**
     * Reference to allow callback from the HND Actions
     */
    private final HotspotHNDResponses responses = this;

    /**
     * Starts this activity with the extras of the given intent.
     */
    public static void launch(Context context, Intent intent) {
        // Copies the extras of the incoming intent, so "ssid" and "bssid" reach onCreate through
        // getIntent.
        Intent i = new Intent(context, HNDDialog.class);
        i.putExtras(intent);
        // NEW_TASK lets callers such as a BroadcastReceiver start this activity from a
        // non-Activity context; MULTIPLE_TASK with EXCLUDE_FROM_RECENTS gives it a task of its own
        // that stays out of the recents list.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(i);
    }

    /**
     * Shows a one-button message over the current dialog; the OK button has no listener, so
     * tapping it only closes the message and leaves the password dialog open for another try.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder (this);
        alert.setIcon (ResourceHelper.getId(this, "easywifi"));
        alert.setTitle (title);
        alert.setMessage (message);
        alert.setPositiveButton (ResourceHelper.getString(context, "ok"), null);
        alert.create ().show ();
    }

    /**
     * Sets the icon, title and message of the first dialog. The title is set here only in dialog
     * popup mode, and because this runs after onCreate's policy-based title, its title wins when
     * both apply. The message is the prompt text, a space, the SSID and a question mark. Builds
     * above Gingerbread get the plain strings and older ones get the "old_" variants.
     */
    protected void setupDialog(AlertDialog.Builder builder) {
        builder.setIcon(ResourceHelper.getId(context, "easywifi"));

        if (HND.popupMode() == HND.BY_DIALOG) {
            builder.setTitle(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ?
                    ResourceHelper.getString(context, "home_wifi_found") :  ResourceHelper.getString(context, "old_home_wifi_found"));
        }
        builder.setMessage((Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ?
                ResourceHelper.getString(context, "do_you_have_wifi_password") : ResourceHelper.getString(context, "old_do_you_have_wifi_password")) +
                " " +
                ssid.toString() +
                "?");
    }

    @Override
    public void closeAllDialogs() {
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
        if (initialDialog != null) {
            initialDialog.dismiss();
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        HotspotHNDReport.incCounter(context, "notification-tapped");
        Intent intent = getIntent();
        String rawSSID = intent.getStringExtra("ssid");
        bssid = intent.getStringExtra("bssid");
        ssid = new SSID(rawSSID, bssid);
        if (!HotspotUtil.isScreenOn(context)) {
            /*
             * The screen is off, so don't show the HND dialog; dismiss the flow right away.
             */
            HotspotHNDActions.getInstance().finishUp(true, true, ssid, bssid);
        } else {
            AlertDialog.Builder initialAlert = new AlertDialog.Builder (this);
            initialAlert.setIcon(ResourceHelper.getId(this, "easywifi"));

            // HotspotService may not be running, so its instance is checked before the
            // "net-detect-direct-popup" policy is read; only the value 1 sets a title here.
            if(HotspotService.getInstance() != null &&
                    HotspotService.getInstance().getHotspotPolicy().getValueInteger("net-detect-direct-popup") == 1) {
                initialAlert.setTitle(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ?
                        ResourceHelper.getString(context, "home_wifi_found") : ResourceHelper.getString(context, "old_home_wifi_found"));
            }

            setupDialog(initialAlert);

            initialAlert.setPositiveButton (ResourceHelper.getString(context, "yes"),
                    new DialogInterface.OnClickListener () {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The accept is reported before the password dialog is built, so doAccept runs
                    // even when no security level comes back and no dialog follows.
                    HotspotHNDActions.getInstance().doAccept(ssid, bssid);

                    AlertDialog.Builder passwordAlert = new AlertDialog.Builder (HNDDialog.this);
                    passwordAlert.setIcon(ResourceHelper.getId(context, "easywifi"));
                    passwordAlert.setTitle (ssid.toString());
                    passwordAlert.setMessage (ResourceHelper.getString(context, "please_enter_password"));
                    LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View textEntryView = factory.inflate(ResourceHelper.getId(context, "hotspot_showpassword_dialog"), null);
                    final EditText passwordEntry = (EditText) textEntryView.findViewById(ResourceHelper.getId(context, "hotspot_etEnterPassword"));
                    final CheckBox checkPwdEntry = (CheckBox) textEntryView.findViewById(ResourceHelper.getId(context, "hotspot_cbShowPwd"));
                    // The field starts hidden: the password variation is OR'ed into the existing
                    // input type, and the transformation method masks the text.
                    passwordEntry.setInputType(passwordEntry.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    passwordEntry.setTransformationMethod(new PasswordTransformationMethod());
                    checkPwdEntry.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // When checked, removing the transformation shows the text. The input
                            // type bits are only ever OR'ed in, so whether the text shows depends
                            // on the transformation method. Both branches move the selection to
                            // the end so the cursor stays after the last character.
                            if(((CheckBox) arg0).isChecked()) {
                                passwordEntry.setInputType(passwordEntry.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                passwordEntry.setTransformationMethod(null);
                                passwordEntry.setSelection(passwordEntry.getText().length());
                            }
                            else {
                                passwordEntry.setInputType(passwordEntry.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                passwordEntry.setTransformationMethod(new PasswordTransformationMethod());
                                passwordEntry.setSelection(passwordEntry.getText().length());
                            }
                        }
                    });
                    passwordAlert.setView (textEntryView);

                    // The positive button gets no listener here; the Connect logic is attached to
                    // a view that is looked up after show, and the dialog is dismissed only after
                    // addNetwork succeeds.
                    passwordAlert.setPositiveButton(ResourceHelper.getString(context, "connect"), null);
                    passwordAlert.setNegativeButton(ResourceHelper.getString(context, "cancel"),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The Cancel button reports doCancel, while a back press reports
                            // doBackOnPassword through the cancel listener, so the two exits are
                            // kept apart.
                            HotspotHNDActions.getInstance().doCancel(ssid, bssid);
                        }
                    });
                    passwordAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            HotspotHNDActions.getInstance().doBackOnPassword(ssid, bssid);
                        }
                    });

                    // A null security level means no password dialog is created or shown, and
                    // passwordDialog keeps whatever value it had before.
                    final Integer securityLevel = HotspotHNDActions.getInstance().getSecurityLevel(ssid, bssid);
                    if (securityLevel != null) {
                        passwordDialog = passwordAlert.create ();
                        passwordDialog.setCanceledOnTouchOutside(false);
                        passwordDialog.show();
                        // A dialog's views exist only after show has created them, so this lookup
                        // has to come after show.
                        View connectButton = passwordDialog.findViewById(ResourceHelper.getId(context, "hotspot_password_entry_button"));

                        connectButton.setOnClickListener(new View.OnClickListener()
                                {
                            @Override
                            public void onClick(View v)
                            {
                                Hotspot.hotspotLog(TAG, "Hit Connect on the password entry dialog");
                                // Surrounding spaces are trimmed before any check, so an entry
                                // made only of spaces counts as empty.
                                String password = passwordEntry.getText().toString().trim();
                                String title_pwd_too_short =
                                        ResourceHelper.getString(context, "hotspot_too_short");
                                String msg_pwd_try_again =
                                        ResourceHelper.getString(context, "hotspot_please_try_again");
                                String msg_pwd_please_enter =
                                        ResourceHelper.getString(context, "hotspot_please_make_entry");
                                String msg_pwd_too_short =
                                        ResourceHelper.getString(context, "hotspot_password_must_be_8_chars");

                                // For example, at level 2, "abc1234" (7 characters) gets the
                                // 8-character message and "abc12345" passes; at any other level a
                                // single character is enough.
                                if (password.length() == 0) {
                                    Hotspot.hotspotLog(TAG, "Password too short: 0 length");
                                    showAlert (title_pwd_too_short, msg_pwd_please_enter);
                                    return;
                                }
                                // security level 2 requires a password of at least 8 characters
                                if (securityLevel.intValue() == 2 && password.length() < 8) {
                                    Hotspot.hotspotLog(TAG, "Password too short: < 8");
                                    showAlert (title_pwd_too_short, msg_pwd_too_short);
                                    return;
                                }
                                // With Wi-Fi off, no network is added; the user sees a message and
                                // the password dialog stays open. A null WifiManager skips this
                                // check.
                                WifiManager mgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                                if (null != mgr && !mgr.isWifiEnabled()) {
                                    Hotspot.hotspotLog(TAG, "WiFi disabled");
                                    showAlert (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ?
                                            ResourceHelper.getString(context, "wifi_disabled") :
                                            ResourceHelper.getString(context, "old_wifi_disabled"),
                                            Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ?
                                            ResourceHelper.getString(context, "cant_add_wifi_radio_disabled"):
                                            ResourceHelper.getString(context, "old_cant_add_wifi_radio_disabled"));
                                    return;
                                }
                                // A false return is treated as a wrong password and keeps the
                                // dialog open; on true, the dialog is dismissed before
                                // doSetupComplete is reported.
                                if (!HotspotHNDActions.getInstance().addNetwork(ssid, bssid, password)) {
                                    Hotspot.hotspotLog(TAG, "Incorrect password");
                                    showAlert(ResourceHelper.getString(context, "incorrect_password"),
                                            msg_pwd_try_again);
                                    return;
                                }
                                else {
                                    passwordDialog.dismiss();
                                    HotspotHNDActions.getInstance().doSetupComplete(ssid, bssid);
                                }

                            }
                                });
                    }
                }
                    });
            // At most one negative button is set: "no" with doIgnore when that flag is on,
            // otherwise "help" when it is enabled, otherwise none.
            if (ResourceHelper.getBoolean(getBaseContext(), "hnd_no_response_available")) {
                initialAlert.setNegativeButton (ResourceHelper.getString(context, "no"),
                        new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        HotspotHNDActions.getInstance().doIgnore(ssid, bssid);
                    }
                });
            } else if (ResourceHelper.getBoolean(context, "help_setting_visible")) {
                initialAlert.setNegativeButton (ResourceHelper.getString(context, "help"),
                        new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Hotspot.hotspotLog(TAG, "Hit help on the initial dialog");
                        Intent helpIntent = new Intent();
                        // The help screen's class name comes from resources, and the activity is
                        // started by that name within this package.
                        helpIntent.setClassName(getPackageName(), ResourceHelper.getString(context, "hnd_help_screen_class"));
                        startActivity(helpIntent);
                        // user has hit help button, so close activity
                        HotspotHNDActions.getInstance().finishUp(true, true, ssid, bssid);
                    }
                });
            }
            initialAlert.setNeutralButton (ResourceHelper.getString(context, "later"),
                    new DialogInterface.OnClickListener () {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Later reports doLater, separate from the back press handled by the cancel
                    // listener below.
                    HotspotHNDActions.getInstance().doLater(ssid, bssid);
                }
            });

            // A back press on the first dialog reports doBackOnInitial; tapping outside does
            // nothing because setCanceledOnTouchOutside is false.
            initialAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    HotspotHNDActions.getInstance().doBackOnInitial(ssid, bssid);
                }
            });
            initialDialog = initialAlert.create();
            initialDialog.setCanceledOnTouchOutside(false);
            initialDialog.show();
            // doStart runs after show and gives the actions object this activity as the callback
            // for closeAllDialogs and finishActivity.
            HotspotHNDActions.getInstance().doStart(context, responses);
        }
    }

    @Override
    public void onDestroy() {
        // doStop is called before the superclass teardown.
        HotspotHNDActions.getInstance().doStop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Hotspot.hotspotLog(TAG, "onPause");
        // When finish has already been called, the flow is ending anyway, so finishUp runs here
        // only for a pause with another cause, such as another window coming to the front.
        if (!this.isFinishing()) {
            HotspotHNDActions.getInstance().finishUp(true, true, ssid, bssid);
        }
    }

    @Override
    public void onUserLeaveHint() {
        Hotspot.hotspotLog(TAG, "onUserLeaveHint");
        // Passes false as the second argument to finishUp, unlike onPause and the dark-screen
        // path; onPause follows, and its own finishUp call runs only if the activity is not
        // already finishing.
        HotspotHNDActions.getInstance().finishUp(true, false, ssid, bssid);
    }
}

/*
 * Registers the app's resources with ResourceHelper under fixed string keys, in one static method
 * with no branching. Each call pairs a key with a value from a Resources2 group (Booleans,
 * Drawables, Ids, Layouts, Strings, Styles, Colors, Integers), from android.R.id.button1, or, for
 * two activity class names, a literal string stored under an id from ResourceHelper.generateId().
 * The helper method chosen per call (insertBoolean, insertId, insertString, insertInteger) sets
 * the entry's kind, not the Resources2 group the value comes from. Every insert runs before the
 * single closing ResourceHelper.saveIds(context) call, so a new registration belongs above that
 * call. The class keeps no state of its own.
 */
package com.seltara.ixvitro.devicescapeservicelibrary;

import android.content.Context;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * This class registers resources with the ResourceContentProvider.
 */
public class ResourceRegistrar {

    /**
     * Takes the Context that every ResourceHelper call receives and returns nothing; it makes no
     * checks, so a null context is passed straight through to the helper. Several Resources2
     * values are registered under more than one key, for example Ids.tc_webview as both tc_webview
     * and hotspot_tc_webview, so changing one of those fields changes every key that points at it.
     */
    public static void registerResources(Context context) {
        // Register the boolean resources.
        ResourceHelper.insertBoolean(context, "external_db_enabled", Resources2.Booleans.external_db_enabled);

        // Register the drawable resources.
        ResourceHelper.insertId(context, "easywifi", Resources2.Drawables.ic_launcher);
        // Keys and Resources2 fields need not share a name: the line above registers
        // Drawables.ic_launcher as easywifi, and this one registers hotspot_post_login_icon as
        // post_login_icon. The key string, not the field name, is what is passed to the helper, so
        // renaming a field leaves its key unchanged.
        ResourceHelper.insertId(context, "post_login_icon", Resources2.Drawables.hotspot_post_login_icon);
        ResourceHelper.insertId(context, "status_alert", Resources2.Drawables.status_alert);
        // status_anim_updating is backed by Drawables.vm_notification_infinity_anim, whose name
        // does not match the key, while the other status_ keys map to fields of the same name.
        ResourceHelper.insertId(context, "status_anim_updating", Resources2.Drawables.vm_notification_infinity_anim);
        ResourceHelper.insertId(context, "status_offline", Resources2.Drawables.status_offline);
        ResourceHelper.insertId(context, "status_online", Resources2.Drawables.status_online);
        ResourceHelper.insertId(context, "status_broken_target", Resources2.Drawables.status_broken_target);
        ResourceHelper.insertId(context, "status_full_moon", Resources2.Drawables.status_full_moon);
        // terms_icon reuses Drawables.vm_notification, so searching Resources2 for terms_icon
        // finds nothing; the mapping lives only in this line.
        ResourceHelper.insertId(context, "terms_icon", Resources2.Drawables.vm_notification);

        // Register the id resources.
        ResourceHelper.insertId(context, "eula_webview", Resources2.Ids.eula_webview);
        ResourceHelper.insertId(context, "tc_read_terms_msg", Resources2.Ids.tc_read_terms_msg);
        // Ids.tc_webview is registered again near the end under hotspot_tc_webview, so this one
        // view id is stored under two keys.
        ResourceHelper.insertId(context, "tc_webview", Resources2.Ids.tc_webview);

        // Register the layout resources.
        ResourceHelper.insertId(context, "tc_dialog", Resources2.Layouts.tc_dialog);

        // Register the string resources.
        ResourceHelper.insertString(context, "accept", Resources2.Strings.accept);
        // String values go through insertString, while drawables, ids, layouts, styles and colors
        // all share insertId, so the helper method, not the Resources2 group, decides how the
        // entry is recorded.
        ResourceHelper.insertString(context, "app_name", Resources2.Strings.app_name);
        ResourceHelper.insertString(context, "blackhole_message", Resources2.Strings.blackhole_message);
        ResourceHelper.insertString(context, "blackhole_title", Resources2.Strings.blackhole_title);
        ResourceHelper.insertString(context, "cancel", Resources2.Strings.cancel);
        ResourceHelper.insertString(context, "connect", Resources2.Strings.connect);
        ResourceHelper.insertString(context, "decline", Resources2.Strings.decline);
        ResourceHelper.insertString(context, "default_tos", Resources2.Strings.default_tos);
        ResourceHelper.insertString(context, "do_you_have_wifi_password", Resources2.Strings.do_you_have_wifi_password);
        ResourceHelper.insertString(context, "global_tc_app_name", Resources2.Strings.global_tc_app_name);
        ResourceHelper.insertString(context, "global_tc_notify_text", Resources2.Strings.global_tc_notify_text);
        ResourceHelper.insertString(context, "help", Resources2.Strings.help);
        ResourceHelper.insertString(context, "hotspot_tc_notification",
                Resources2.Strings.hotspot_tc_notification);
        // home_wifi_found has an old_home_wifi_found counterpart registered later from its own
        // Resources2 field, so both texts are registered side by side.
        ResourceHelper.insertString(context, "home_wifi_found", Resources2.Strings.home_wifi_found);
        ResourceHelper
                .insertString(context, "incorrect_password", Resources2.Strings.incorrect_password);
        ResourceHelper.insertString(context, "later", Resources2.Strings.later);
        ResourceHelper.insertString(context, "no", Resources2.Strings.no);
        ResourceHelper.insertString(context, "notification_activity_override",
                Resources2.Strings.ok);
        ResourceHelper.insertString(context, "ok", Resources2.Strings.ok);
        ResourceHelper.insertString(context, "please_enter_password",
                Resources2.Strings.please_enter_password);
        ResourceHelper.insertString(context, "wifi_available_check_notice",
                Resources2.Strings.wifi_available_check_notice);
        ResourceHelper.insertString(context, "wifi_available_here",
                Resources2.Strings.wifi_available_here);
        ResourceHelper.insertString(context, "wifi_connected", Resources2.Strings.wifi_connected);
        ResourceHelper.insertString(context, "wifi_disabled", Resources2.Strings.wifi_disabled);
        ResourceHelper.insertString(context, "wifi_limited_connectivity",
                Resources2.Strings.wifi_limited_connectivity);
        ResourceHelper.insertString(context, "wifi_logged_in", Resources2.Strings.wifi_logged_in);
        // The cvn and non_cvn suffixes are separate Strings fields registered under matching keys;
        // nothing in this method chooses between them.
        ResourceHelper.insertString(context, "wifi_logged_in_cvn_suffix",
                Resources2.Strings.wifi_logged_in_cvn_suffix);
        ResourceHelper.insertString(context, "wifi_logged_in_non_cvn_suffix",
                Resources2.Strings.wifi_logged_in_non_cvn_suffix);
        ResourceHelper.insertString(context, "wifi_logged_out", Resources2.Strings.wifi_logged_out);
        ResourceHelper.insertString(context, "wifi_logging_in", Resources2.Strings.wifi_logging_in);
        ResourceHelper.insertString(context, "wifi_logging_out",
                Resources2.Strings.wifi_logging_out);
        ResourceHelper
                .insertString(context, "wifi_login_failed", Resources2.Strings.wifi_login_failed);
        ResourceHelper.insertString(context, "wifi_login_failed_no_ssid",
                Resources2.Strings.wifi_login_failed_no_ssid);
        ResourceHelper.insertString(context, "wifi_login_failed_suffix_no_ssid",
                Resources2.Strings.wifi_login_failed_suffix_no_ssid);
        ResourceHelper.insertString(context, "wifi_logout_failed",
                Resources2.Strings.wifi_logout_failed);
        ResourceHelper.insertString(context, "wifi_no_account", Resources2.Strings.wifi_no_account);
        ResourceHelper
                .insertString(context, "wifi_not_connected", Resources2.Strings.wifi_not_connected);
        ResourceHelper.insertString(context, "wifi_tap_to_login",
                Resources2.Strings.wifi_tap_to_login);
        ResourceHelper.insertString(context, "yes", Resources2.Strings.yes);

        // Register the style resources.
        ResourceHelper.insertId(context, "SimpleProgressDialog",
                Resources2.Styles.SimpleProgressDialog);

        // One of three old_ prefixed strings, with old_wifi_disabled and
        // old_cant_add_wifi_radio_disabled, each registered from its own old_ field alongside, not
        // instead of, the unprefixed key.
        ResourceHelper.insertString(context, "old_home_wifi_found",
                Resources2.Strings.old_home_wifi_found);

        // Register the layout resources (secondary registration).
        ResourceHelper.insertId(context, "hotspot_notification",
                Resources2.Layouts.notification);

        // Register the id resources (secondary registration).
        ResourceHelper.insertId(context, "notification_icon", Resources2.Ids.notification_icon);
        // These three plain keys and the three hotspot_ keys that follow point at the same Ids
        // fields (notification_title, notification_text, notification_icon), so each of these ids
        // is registered twice under different names.
        ResourceHelper.insertId(context, "notification_text", Resources2.Ids.notification_text);
        ResourceHelper.insertId(context, "notification_title", Resources2.Ids.notification_title);
        ResourceHelper.insertId(context, "hotspot_notification_title",
                Resources2.Ids.notification_title);
        ResourceHelper.insertId(context, "hotspot_notification_text",
                Resources2.Ids.notification_text);
        ResourceHelper.insertId(context, "hotspot_notification_icon",
                Resources2.Ids.notification_icon);

        // Register the color resources.
        ResourceHelper.insertId(context, "hotspot_menu", Resources2.Colors.hotspot_menu);

        // Register the string resources (secondary registration).
        ResourceHelper.insertString(context, "global_eula_class",
                Resources2.Strings.global_eula_class);

        // Register the boolean resources (secondary registration).
        ResourceHelper.insertBoolean(context, "hotspot_display_app_logo_in_title_all_platforms",
                Resources2.Booleans.display_app_logo_in_title_all_platforms);

        // Id of the password entry button, mapped to android.R.id.button1.
        ResourceHelper.insertId(context, "hotspot_password_entry_button", android.R.id.button1);
        // Password entry dialog fields
        ResourceHelper.insertId(context, "hotspot_showpassword_dialog",
                Resources2.Layouts.hotspot_showpassword_dialog);
        // The password dialog's layout and view ids use keys formed by putting hotspot_ in front
        // of the Resources2 field name, e.g. Ids.etEnterPassword is registered as
        // hotspot_etEnterPassword.
        ResourceHelper.insertId(context, "hotspot_etEnterPassword",
                Resources2.Ids.etEnterPassword);
        ResourceHelper.insertId(context, "hotspot_cbShowPwd", Resources2.Ids.cbShowPwd);

        ResourceHelper.insertId(context, "hotspot_showpassword_dialog",
                Resources2.Layouts.hotspot_showpassword_dialog);
        ResourceHelper.insertId(context, "hotspot_etEnterPassword",
                Resources2.Ids.etEnterPassword);
        ResourceHelper.insertId(context, "hotspot_cbShowPwd", Resources2.Ids.cbShowPwd);

        // Register the string resources (secondary registration).
        ResourceHelper.insertString(context, "hotspot_too_short", Resources2.Strings.too_short);
        // These keys likewise add hotspot_ in front of the Strings field name, so
        // Strings.too_short is registered as hotspot_too_short.
        ResourceHelper.insertString(context, "hotspot_please_try_again",
                Resources2.Strings.please_try_again);
        ResourceHelper.insertString(context, "hotspot_please_make_entry",
                Resources2.Strings.please_make_entry);
        ResourceHelper.insertString(context, "hotspot_string.password_must_be_8_chars",
                Resources2.Strings.password_must_be_8_chars);

        // Register the boolean resources (secondary registration).
        ResourceHelper.insertBoolean(context, "check_logout", Resources2.Booleans.check_logout);

        // Boolean keys match their Resources2 field names, with one exception earlier on:
        // Booleans.display_app_logo_in_title_all_platforms is registered as
        // hotspot_display_app_logo_in_title_all_platforms.
        ResourceHelper.insertBoolean(context, "wifi_manual_login_for_no_account",
                Resources2.Booleans.wifi_manual_login_for_no_account);

        ResourceHelper.insertBoolean(context, "passive_mode_default",
                Resources2.Booleans.passive_mode_default);

        ResourceHelper.insertString(context, "cant_add_wifi_radio_disabled",
                Resources2.Strings.cant_add_wifi_radio_disabled);

        ResourceHelper.insertString(context, "eula_display_activity_class",
                Resources2.Strings.eula_display_activity_class);

        ResourceHelper.insertBoolean(context, "store_personal_creds_locally",
                Resources2.Booleans.store_personal_creds_locally);

        ResourceHelper.insertBoolean(context, "eula_notification_clearable",
                Resources2.Booleans.eula_notification_clearable);

        // Registers Strings.password_must_be_8_chars under a second key; the first,
        // hotspot_string.password_must_be_8_chars, was inserted above, so both keys carry the same
        // string value.
        ResourceHelper.insertString(context, "hotspot_password_must_be_8_chars",
                Resources2.Strings.password_must_be_8_chars);

        // Register the string resources (secondary registration).
        ResourceHelper.insertString(context, "old_wifi_disabled",
                Resources2.Strings.old_wifi_disabled);

        ResourceHelper
                .insertString(context, "wifi_manual_login_url",
                        Resources2.Strings.wifi_manual_login_url);

        // Register the boolean resources (secondary registration).
        ResourceHelper.insertBoolean(context, "use_adaptive_auto_connect_setting",
                Resources2.Booleans.use_adaptive_auto_connect_setting);

        ResourceHelper.insertString(context, "wifi_manager_class",
                Resources2.Strings.wifi_manager_class);

        ResourceHelper.insertString(context, "eula_accept_terms_activity",
                Resources2.Strings.eula_accept_terms_activity);

        // Register the boolean resources (secondary registration).
        ResourceHelper.insertBoolean(context, "require_phone_number",
                Resources2.Booleans.require_phone_number);

        // Webview id for the portal T&C.
        ResourceHelper.insertId(context, "hotspot_tc_webview", Resources2.Ids.tc_webview);

        ResourceHelper.insertString(context, "hnd_help_screen_class",
                Resources2.Strings.hnd_help_screen_class);

        // Register the drawable resources (secondary registration).
        ResourceHelper.insertId(context, "safetynet_notification",
                Resources2.Drawables.safetynet_notification);
        // Register the string resources (secondary registration).
        ResourceHelper.insertString(context, "hotspot_analytics_class",
                Resources2.Strings.hotspot_analytics_class);

        // Register the boolean resources (secondary registration).
        ResourceHelper.insertBoolean(context, "auto_connect_default",
                Resources2.Booleans.auto_connect_default);

        // Register the boolean resources (secondary registration).
        ResourceHelper.insertBoolean(context, "hnd_no_response_available",
                Resources2.Booleans.hnd_no_response_available);

        // Register the string resources (secondary registration).
        ResourceHelper.insertString(context, "regional_profile_selector",
                Resources2.Strings.regional_profile_selector);

        // Register the boolean resources (secondary registration).
        ResourceHelper.insertBoolean(context, "help_setting_visible",
                Resources2.Booleans.help_setting_visible);

        // Register the boolean resources (secondary registration).
        ResourceHelper.insertBoolean(context, "auto_signup", Resources2.Booleans.auto_signup);

        ResourceHelper.insertBoolean(context, "global_tc_required",
                Resources2.Booleans.global_tc_required);

        ResourceHelper.insertString(context, "auto_signup_username_suffix",
                Resources2.Strings.auto_signup_username_suffix);

        ResourceHelper.insertString(context, "intro_sequence_activity_class",
                Resources2.Strings.intro_sequence_activity_class);

        // statically_blacklisted_ssids is registered as one string value; nothing in this method
        // splits it into separate entries.
        ResourceHelper.insertString(context, "statically_blacklisted_ssids",
                Resources2.Strings.statically_blacklisted_ssids);

        // notification_activity_nothing is inserted as a string; the integer entry
        // eula_notify_frequency follows a few lines below and is the one insertInteger call in
        // this method.
        ResourceHelper.insertString(context, "notification_activity_nothing",
                Resources2.Strings.notification_activity_nothing);

        // Register the boolean resources (secondary registration).
        ResourceHelper.insertBoolean(context, "scanner_behavior",
                Resources2.Booleans.scanner_behavior);

        // Register the integer resources.
        ResourceHelper.insertInteger(context, "eula_notify_frequency",
                Resources2.Integers.eula_notify_frequency);

        // Register the string resources (secondary registration).
        ResourceHelper.insertString(context, "old_cant_add_wifi_radio_disabled",
                Resources2.Strings.old_cant_add_wifi_radio_disabled);

        // Activity class names registered under freshly generated ids.
        ResourceHelper.insertString(context, "eula_accept_activity_class", ResourceHelper.generateId(), "com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.MainActivity");

        // Like the call just above, this uses the four-argument insertString, with an id from
        // ResourceHelper.generateId() and a literal class name instead of a Resources2 field.
        // Because the class name is only a string, moving or renaming that class still compiles,
        // and the literal has to be edited by hand to match.
        ResourceHelper.insertString(context, "DISPLAY_TC_CLASS_DEFAULT", ResourceHelper.generateId(), "com.example.hellohotspot.standardDialogs.portalTnC.HotspotDisplayTCActivity");

        // UUID 'copied to clipboard' message.
        ResourceHelper.insertString(context, "uuid_copied_to_clipboard",
                Resources2.Strings.toast_msg_when_copy_uuid);

        // Black hole avoidance dialog (BlackholeActivity).
        ResourceHelper.insertId(context, "hotspot_black_hole_dialog", Resources2.Layouts.hotspot_black_hole_dialog);
        // The layout key above equals its field name, which already starts with hotspot_, while
        // these three view keys add hotspot_ in front of the Ids field names blackHoleCheckBox,
        // buttonLater and buttonForgetHotspot.
        ResourceHelper.insertId(context, "hotspot_blackHoleCheckBox", Resources2.Ids.blackHoleCheckBox);
        ResourceHelper.insertId(context, "hotspot_buttonLater", Resources2.Ids.buttonLater);
        ResourceHelper.insertId(context, "hotspot_buttonForgetHotspot", Resources2.Ids.buttonForgetHotspot);

        // Wi-Fi calling prompt (WiFiCalling reads the button text by id).
        ResourceHelper.insertId(context, "wifi_calling_dialog", Resources2.Layouts.wifi_calling_dialog);
        // The layout key matches its field, but the checkbox key
        // wifi_calling_do_not_remind_checkbox maps to Ids.wifiCallingDoNotRemind, so the two names
        // have to be kept in step by hand.
        ResourceHelper.insertId(context, "wifi_calling_do_not_remind_checkbox", Resources2.Ids.wifiCallingDoNotRemind);
        ResourceHelper.insertId(context, "dismiss", Resources2.Strings.dismiss);

        // VPN progress notifications (VpnControllerPwf).
        ResourceHelper.insertString(context, "notif_vpn_connected", Resources2.Strings.notif_vpn_connected);
        // The three VPN notification strings keep their Strings field names as keys and are the
        // last inserts before the closing saveIds call.
        ResourceHelper.insertString(context, "notif_vpn_connecting", Resources2.Strings.notif_vpn_connecting);
        ResourceHelper.insertString(context, "notif_vpn_connection_failed", Resources2.Strings.notif_vpn_connection_failed);

        // Save the ids inserted above.
        ResourceHelper.saveIds(context);

    }
}

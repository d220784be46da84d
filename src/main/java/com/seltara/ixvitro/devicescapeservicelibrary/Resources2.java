/*
 * Gathers resource ids under fixed names as holder classes of public static final int fields.
 * Every member is static, and each holder copies its ids once, when that holder class is first
 * initialised. Nothing here loads, reads or checks a resource: each field holds only the int id,
 * and the value behind it comes from whatever reads that id through the platform's resources.
 */
package com.seltara.ixvitro.devicescapeservicelibrary;

import com.virginmedia.simplewifi.R;

/**
 * The hotspot library's resources under the names ResourceRegistrar and the library screens use:
 * one nested class per resource type, each field the id of the app resource of the same name
 * (res/values/strings_lib.xml, values_lib.xml, layout/, menu/, drawable/). "ok" is the platform's.
 */
public final class Resources2 {
    /**
     * The class is final and cannot be created, so the nested holders' static fields are the only
     * way to use it.
     */
    private Resources2() {
    }

    /**
     * Each field is the id of a boolean resource, not the boolean itself. The true or false value
     * lives in the resource file, so changing that file changes the flag without touching this
     * class.
     */
    public static final class Booleans {
        public static final int external_db_enabled = R.bool.external_db_enabled;
        public static final int display_app_logo_in_title_all_platforms = R.bool.display_app_logo_in_title_all_platforms;
        public static final int check_logout = R.bool.check_logout;
        public static final int wifi_manual_login_for_no_account = R.bool.wifi_manual_login_for_no_account;
        public static final int passive_mode_default = R.bool.passive_mode_default;
        public static final int store_personal_creds_locally = R.bool.store_personal_creds_locally;
        public static final int eula_notification_clearable = R.bool.eula_notification_clearable;
        public static final int use_adaptive_auto_connect_setting = R.bool.use_adaptive_auto_connect_setting;
        public static final int require_phone_number = R.bool.require_phone_number;
        public static final int auto_connect_default = R.bool.auto_connect_default;
        public static final int hnd_no_response_available = R.bool.hnd_no_response_available;
        public static final int help_setting_visible = R.bool.help_setting_visible;
        public static final int auto_signup = R.bool.auto_signup;
        public static final int global_tc_required = R.bool.global_tc_required;
        /**
         * Every field here must match a resource of the same name and type, or this class does not
         * compile; renaming a field here breaks each caller that uses the old name.
         */
        public static final int scanner_behavior = R.bool.scanner_behavior;
    }

    /**
     * Drawable ids are ints whatever the file behind them holds, whether a bitmap, a vector or an
     * animation list; the resource file decides which.
     */
    public static final class Drawables {
        public static final int ic_launcher = R.drawable.ic_launcher;
        public static final int hotspot_post_login_icon = R.drawable.hotspot_post_login_icon;
        public static final int status_alert = R.drawable.status_alert;
        public static final int vm_notification_infinity_anim = R.drawable.vm_notification_infinity_anim;
        public static final int status_offline = R.drawable.status_offline;
        public static final int status_online = R.drawable.status_online;
        public static final int status_broken_target = R.drawable.status_broken_target;
        public static final int status_full_moon = R.drawable.status_full_moon;
        public static final int vm_notification = R.drawable.vm_notification;
        public static final int safetynet_notification = R.drawable.safetynet_notification;
    }

    /**
     * Id entries, unlike the other holders, name no resource file; the holder keeps no record of
     * which layout or menu declares each one.
     */
    public static final class Ids {
        public static final int eula_webview = R.id.eula_webview;
        public static final int eula_close = R.id.eula_close;
        public static final int tc_read_terms_msg = R.id.tc_read_terms_msg;
        public static final int tc_webview = R.id.tc_webview;
        public static final int notification_icon = R.id.notification_icon;
        public static final int notification_text = R.id.notification_text;
        public static final int notification_title = R.id.notification_title;
        public static final int etEnterPassword = R.id.etEnterPassword;
        public static final int cbShowPwd = R.id.cbShowPwd;
        public static final int action_settings = R.id.action_settings;
        public static final int blackHoleCheckBox = R.id.blackHoleCheckBox;
        public static final int buttonLater = R.id.buttonLater;
        public static final int buttonForgetHotspot = R.id.buttonForgetHotspot;
        public static final int wifiCallingDoNotRemind = R.id.wifiCallingDoNotRemind;
    }

    /**
     * The field name has to equal the layout file's name without its extension, because the
     * platform builds the layout id from that file name.
     */
    public static final class Layouts {
        public static final int tc_dialog = R.layout.tc_dialog;
        public static final int global_eula = R.layout.global_eula;
        public static final int notification = R.layout.notification;
        public static final int hotspot_showpassword_dialog = R.layout.hotspot_showpassword_dialog;
        public static final int activity_ixvirio_service = R.layout.activity_ixvirio_service;
        public static final int hotspot_black_hole_dialog = R.layout.hotspot_black_hole_dialog;
        public static final int wifi_calling_dialog = R.layout.wifi_calling_dialog;
    }

    /**
     * Mixes text shown to the user with configuration strings such as wifi_manager_class. To this
     * holder they are all plain ids, and nothing here tells the two kinds apart.
     */
    public static final class Strings {
        public static final int accept = R.string.accept;
        public static final int app_name = R.string.app_name;
        public static final int blackhole_message = R.string.blackhole_message;
        public static final int blackhole_title = R.string.blackhole_title;
        public static final int cancel = R.string.cancel;
        public static final int connect = R.string.connect;
        public static final int decline = R.string.decline;
        public static final int default_tos = R.string.default_tos;
        public static final int do_you_have_wifi_password = R.string.do_you_have_wifi_password;
        public static final int help = R.string.help;
        public static final int home_wifi_found = R.string.home_wifi_found;
        public static final int incorrect_password = R.string.incorrect_password;
        public static final int later = R.string.later;
        public static final int no = R.string.no;
        /**
         * Because this id is the platform's, an app string named ok would not replace it, unlike
         * every other entry in this holder.
         */
        public static final int ok = android.R.string.ok;
        public static final int please_enter_password = R.string.please_enter_password;
        public static final int yes = R.string.yes;
        public static final int too_short = R.string.too_short;
        public static final int please_try_again = R.string.please_try_again;
        public static final int please_make_entry = R.string.please_make_entry;
        public static final int password_must_be_8_chars = R.string.password_must_be_8_chars;
        public static final int toast_msg_when_copy_uuid = R.string.toast_msg_when_copy_uuid;
        public static final int global_tc_app_name = R.string.global_tc_app_name;
        public static final int global_tc_notify_text = R.string.global_tc_notify_text;
        public static final int hotspot_tc_notification = R.string.hotspot_tc_notification;
        public static final int wifi_available_check_notice = R.string.wifi_available_check_notice;
        public static final int wifi_available_here = R.string.wifi_available_here;
        public static final int wifi_connected = R.string.wifi_connected;
        public static final int wifi_disabled = R.string.wifi_disabled;
        public static final int wifi_limited_connectivity = R.string.wifi_limited_connectivity;
        public static final int wifi_logged_in = R.string.wifi_logged_in;
        public static final int wifi_logged_in_cvn_suffix = R.string.wifi_logged_in_cvn_suffix;
        public static final int wifi_logged_in_non_cvn_suffix = R.string.wifi_logged_in_non_cvn_suffix;
        public static final int wifi_logged_out = R.string.wifi_logged_out;
        public static final int wifi_logging_in = R.string.wifi_logging_in;
        public static final int wifi_logging_out = R.string.wifi_logging_out;
        public static final int wifi_login_failed = R.string.wifi_login_failed;
        public static final int wifi_login_failed_suffix_no_ssid = R.string.wifi_login_failed_suffix_no_ssid;
        public static final int wifi_login_failed_no_ssid = R.string.wifi_login_failed_no_ssid;
        public static final int wifi_logout_failed = R.string.wifi_logout_failed;
        public static final int wifi_no_account = R.string.wifi_no_account;
        public static final int wifi_not_connected = R.string.wifi_not_connected;
        public static final int wifi_tap_to_login = R.string.wifi_tap_to_login;
        public static final int wifi_manual_login_url = R.string.wifi_manual_login_url;
        public static final int old_home_wifi_found = R.string.old_home_wifi_found;
        public static final int old_wifi_disabled = R.string.old_wifi_disabled;
        public static final int old_cant_add_wifi_radio_disabled = R.string.old_cant_add_wifi_radio_disabled;
        public static final int cant_add_wifi_radio_disabled = R.string.cant_add_wifi_radio_disabled;
        public static final int global_eula_class = R.string.global_eula_class;
        public static final int eula_display_activity_class = R.string.eula_display_activity_class;
        /**
         * Per WiFiManager, the text of this string names the class that
         * HotspotRadioControl.selectWiFiManager creates by reflection, so a mistyped class name
         * there is not caught by the compiler.
         */
        public static final int wifi_manager_class = R.string.wifi_manager_class;
        public static final int eula_accept_terms_activity = R.string.eula_accept_terms_activity;
        public static final int hnd_help_screen_class = R.string.hnd_help_screen_class;
        public static final int hotspot_analytics_class = R.string.hotspot_analytics_class;
        public static final int regional_profile_selector = R.string.regional_profile_selector;
        public static final int auto_signup_username_suffix = R.string.auto_signup_username_suffix;
        public static final int intro_sequence_activity_class = R.string.intro_sequence_activity_class;
        public static final int statically_blacklisted_ssids = R.string.statically_blacklisted_ssids;
        public static final int notification_activity_nothing = R.string.notification_activity_nothing;
        public static final int notif_vpn_connected = R.string.notif_vpn_connected;
        public static final int notif_vpn_connecting = R.string.notif_vpn_connecting;
        public static final int notif_vpn_connection_failed = R.string.notif_vpn_connection_failed;
        public static final int dismiss = R.string.dismiss;
    }

    /**
     * Holds a single style id; the style's attributes are set in the resource file, not here.
     */
    public static final class Styles {
        public static final int SimpleProgressDialog = R.style.SimpleProgressDialog;
    }

    /**
     * The field is a color resource id, not a color value, so it must be resolved through the
     * resources before use as one.
     */
    public static final class Colors {
        public static final int hotspot_menu = R.color.hotspot_menu;
    }

    /**
     * Holds the id of an integer resource, not the frequency number; the number must be read
     * through the resources using this id.
     */
    public static final class Integers {
        public static final int eula_notify_frequency = R.integer.eula_notify_frequency;
    }

    /**
     * Holds a single menu resource id; the items inside that menu are defined by the menu file.
     */
    public static final class Menus {
        public static final int menu_ixvirio = R.menu.menu_ixvirio;
    }
}

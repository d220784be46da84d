/*
 * Shows dialogs, toasts, the map loading image and the map message bar for activities, often on
 * behalf of background threads. Most methods post their view work with runOnUiThread. The
 * MainActivity methods first check that the activity is not null, finishing or destroyed, so no
 * view is touched on a closing screen. Confirm dialogs report the user's choice back through
 * EventListener.handle, along with the action that was passed in.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.seltara.ixvitro.prototype.vmwfsclient.EventListener;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.MainActivity;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.widget.MapMessageBar;
import com.virginmedia.simplewifi.R;

public class UiHelper {

    /**
     * The positive button has an empty handler, so pressing it only closes the dialog; the dialog
     * is already showing when it is returned.
     */
    public static AlertDialog showAlertDialog(Activity activity, String title, String body) {
        AlertDialog builtDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
        return builtDialog;
    }

    /**
     * Posts the lookup and hide to the UI thread; the bar is found by id in the activity's layout
     * each time.
     */
    public static void dismissMessageBar(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getMessageBar(activity).hide();
            }
        });

    }

    /**
     * Lets a background thread show a long toast by posting it to the activity's UI thread.
     */
    public static void showToastOnUiThread(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showToast(activity, text);
            }
        });
    }

    /**
     * Toasts need a thread with a Looper, normally the UI thread; other threads should use
     * showToastOnUiThread.
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Yes reports ACCEPTED and No reports DECLINED for the given action. Closing the dialog any
     * other way, such as with the back button, reports nothing, since no cancel listener is set.
     */
    public static void showConfirmDialog(final EventListener listener, Activity activity,
                                         String title, String body, final EventListener.Action action) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body
                )
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.handle(action, EventListener.Result.ACCEPTED);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.handle(action, EventListener.Result.DECLINED);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Builds the same dialog, but casts the listener itself to Activity to use as the dialog's
     * context, so the listener must be an Activity or a ClassCastException is thrown.
     */
    public static void showConfirmDialog(final EventListener listener,
                                         String title, String body, final EventListener.Action action) {
        new AlertDialog.Builder((Activity) listener)
                .setTitle(title)
                .setMessage(body
                )
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.handle(action, EventListener.Result.ACCEPTED);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.handle(action, EventListener.Result.DECLINED);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Makes the loading image visible and sets its text drawable on the UI thread; hideMapLoading
     * sets the same view to GONE.
     */
    public static void showMapLoading(MainActivity activity) {
        if (isActivityAlive(activity)) {
            final Activity theActivity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView refreshIndicator =
                            (ImageView) theActivity.findViewById(R.id.vm_map_loading);
                    refreshIndicator.setVisibility(View.VISIBLE);
                    refreshIndicator.setImageResource(R.drawable.vm_loading_with_text);

                }
            });
        }

    }

    /**
     * A null message is ignored rather than posted.
     */
    public static void showMapMessage(MainActivity activity, final String message) {
        if (isActivityAlive(activity) && message != null) {
            final Activity theActivity = activity;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    getMessageBar(theActivity).showMessage(message);
                }
            });
        }

    }

    /**
     * Logs the request first, then drops it with a warning if the activity is finishing or
     * destroyed. isDestroyed is checked only from API 17, where that method exists.
     */
    public static void showAlertFromBackground(final Activity activity, final String title, final String message) {
        EventLogger.logCrashlyticsEvent(activity, "Inform User", "Alert message has been triggered from a background thread");
        if (activity.isFinishing()
                || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (activity.isDestroyed()))) {
            EventLogger.logWarning("Inform User", "Tried to show an alert, but the activity is either finishing or destroyed");
            return;
        }

        final Activity theActivity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlertDialog(theActivity, title, message);
            }
        });
    }

    public static void hideMapLoading(MainActivity activity) {
        if (isActivityAlive(activity)) {
            final Activity theActivity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView refreshIndicator =
                            (ImageView) theActivity.findViewById(R.id.vm_map_loading);
                    refreshIndicator.setVisibility(View.GONE);

                }
            });
        }
    }

    private static MapMessageBar getMessageBar(Activity activity) {
        return (MapMessageBar) activity.findViewById(R.id.map_message_bar);
    }

    /**
     * Combines the null, destroyed and finishing checks that the map methods run before posting
     * work.
     */
    private static boolean isActivityAlive(MainActivity activity) {
        return !(activity == null || activity.isDestroyed() || activity.isFinishing());
    }
}

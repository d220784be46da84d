/*
 * Turns a Message into an AlertDialog whose actions become its buttons, each button opening its
 * URL when one is given. A non-dismissible message makes closing the dialog also finish the
 * hosting activity.
 */
package co.ixvitro.om.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import co.ixvitro.om.data.model.Message;

public class DialogFactory {

    public static AlertDialog createMessageDialog(final Context context,
                                                  Message message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context).setTitle(message.title).setMessage(message.message);
        // Each type maps to one dialog slot, so a later action of the same type replaces the
        // earlier button; actions must not be null.
        for (Message.Action action : message.actions) {
            if (action.type.equals(Message.Action.TYPE_DEFAULT)) {
                dialogBuilder.setPositiveButton(action.title, getButtonClickListener(context, action.actionURL));
            } else if (action.type.equals(Message.Action.TYPE_DESTRUCTIVE)) {
                dialogBuilder.setNegativeButton(action.title, getButtonClickListener(context, action.actionURL));
            } else if (action.type.equals(Message.Action.TYPE_CANCEL)) {
                dialogBuilder.setNeutralButton(action.title, getButtonClickListener(context, action.actionURL));
            }
        }
        // Back press and outside touches do not close it, so only a button does.
        dialogBuilder.setCancelable(false);
        if (!message.dismissible) {
            // Finishing the activity applies only when the context is one; otherwise closing the
            // dialog just closes it.
            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
        }
        return dialogBuilder.create();
    }


    private static DialogInterface.OnClickListener getButtonClickListener(final Context context,
                                                                         final String url) {
        // A null or empty URL gives a null listener, so that button only closes the dialog.
        return url == null || url.length() <= 0
                ? null
                : new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse(url);
                        // ACTION_VIEW lets the system choose which app handles the URL.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                };
    }
}

package co.ixvitro.om;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.support.v7.app.AlertDialog;

import co.ixvitro.om.data.DataManager;
import co.ixvitro.om.data.model.Message;
import co.ixvitro.om.util.DialogFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Entry point of the message library: fetches this app's message from the message API and shows
 * it as a dialog when a screen is ready for it.
 */
public class Om {

    private static Om instance;

    private final Context context;
    private final boolean loggingEnabled;
    private DataManager dataManager;
    private Subscription subscription;
    private AlertDialog dialog;

    private Om(Context context, boolean loggingEnabled) {
        this.context = context;
        this.loggingEnabled = loggingEnabled;
    }

    /**
     * Called once from the Application. The message API base URL is the om_endpoint setting.
     */
    public static synchronized Om init(Context context, boolean loggingEnabled) {
        instance = new Om(context.getApplicationContext(), loggingEnabled);
        // RetrofitHelper reads the logging flag from the instance, so it is built after it.
        instance.dataManager = new DataManager(instance.context, Schedulers.io());
        return instance;
    }

    public static Om getInstance() {
        return instance;
    }

    public boolean getLoggingEnabled() {
        return loggingEnabled;
    }

    public String getEndpoint() {
        return context.getString(R.string.om_endpoint);
    }

    /**
     * Syncs the message, then shows the stored one if it is due. A failed sync still shows a due
     * message stored earlier.
     */
    public void onReadyToShowMessage(final Activity activity) {
        cancelShowingMessage();
        subscription = Observable.concat(
                dataManager.syncMessage().ignoreElements()
                        .onErrorResumeNext(Observable.<Message>empty()),
                dataManager.getMessageToDisplay())
                .subscribeOn(dataManager.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Message>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.w("Om", "No message shown", e);
                    }

                    @Override
                    public void onNext(Message message) {
                        if (!activity.isFinishing()) {
                            dialog = DialogFactory.createMessageDialog(activity, message);
                            dialog.show();
                        }
                    }
                });
    }

    public void cancelShowingMessage() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}

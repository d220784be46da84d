/*
 * Fetches a remote message for the host app, caches it in shared preferences and decides when the
 * cached copy is due to be shown. syncMessage reads the app's package data, requests the message
 * for it and stores each response. getMessageToDisplay later reads that same stored copy, emits it
 * once its time has come and, if it is dismissible, pushes its next display time forward. The two
 * methods share no state except the stored message.
 */
package co.ixvitro.om.data;

import android.content.Context;

import co.ixvitro.om.data.local.PackageHelper;
import co.ixvitro.om.data.local.PreferencesHelper;
import co.ixvitro.om.data.model.AppPackageInfo;
import co.ixvitro.om.data.model.Message;
import co.ixvitro.om.data.remote.OmApiService;
import co.ixvitro.om.data.remote.RetrofitHelper;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

public class DataManager {

    private OmApiService mApiService;
    private PreferencesHelper mPreferencesHelper;
    private PackageHelper mPackageHelper;
    private Scheduler mScheduler;

    public DataManager(Context context, Scheduler scheduler) {
        mApiService = new RetrofitHelper().setupService();
        mPreferencesHelper = new PreferencesHelper(context);
        mScheduler = scheduler;
        mPackageHelper = new PackageHelper(context);
    }

    public Observable<Message> getMessageToDisplay() {
        return Observable.create(new Observable.OnSubscribe<Message>() {
            @Override
            public void call(Subscriber<? super Message> subscriber) {
                Message message = mPreferencesHelper.getMessage();
                // A message is due once the clock reaches nextDisplayTimeMillis; a fetched message
                // whose JSON lacks that field keeps the long default 0 and is due at once.
                if (message != null && System.currentTimeMillis() >= message.nextDisplayTimeMillis) {
                    subscriber.onNext(message);
                    // A non-dismissible message is never rescheduled, so it is emitted again on
                    // every subscription.
                    if (message.dismissible) {
                        // The copy constructor leaves nextDisplayTimeMillis at 0, so it is set on
                        // the next line before saving.
                        Message nextMessageToDisplay = new Message(message);
                        // repeat is in seconds; for example repeat 3600 gives now plus 3,600,000
                        // ms.
                        nextMessageToDisplay.nextDisplayTimeMillis =
                                System.currentTimeMillis() + (message.repeat * 1000);
                        mPreferencesHelper.setMessage(nextMessageToDisplay);
                    }
                }
                // Completion always follows, so a subscriber gets zero or one message and never an
                // error.
                subscriber.onCompleted();
            }
        });
    }

    protected PreferencesHelper getPreferencesHelper() {
        return mPreferencesHelper;
    }

    public Scheduler getScheduler() {
        return mScheduler;
    }

    /**
     * Replaces the service built in the constructor; it is read inside concatMap, when package
     * data arrives.
     */
    protected void setApiService(OmApiService apiService) {
        mApiService = apiService;
    }

    protected void setPackageHelper(PackageHelper packageHelper) {
        mPackageHelper = packageHelper;
    }

    public Observable<Message> syncMessage() {
        return mPackageHelper.getAppPackageInfo()
                .concatMap(new Func1<AppPackageInfo, Observable<Message>>() {
                    @Override
                    public Observable<Message> call(AppPackageInfo appPackageInfo) {
                        return mApiService.getMessage(appPackageInfo.clientKey,
                                appPackageInfo.packageName,
                                appPackageInfo.versionCode);
                    }
                })
                .doOnNext(new Action1<Message>() {
                    @Override
                    public void call(Message message) {
                        Message storedMessage = mPreferencesHelper.getMessage();
                        // Same id means the same message, so its pending display time survives the
                        // sync instead of resetting to the fetched value.
                        if (storedMessage != null && message.id == storedMessage.id) {
                            message.nextDisplayTimeMillis = storedMessage.nextDisplayTimeMillis;
                        }
                        // Stored in every case, replacing whatever message was cached before.
                        mPreferencesHelper.setMessage(message);
                    }
                });
    }
}

/*
 * Gathers the values the message request needs: the client key from manifest meta-data, the
 * package name and the version code. The work runs lazily on each subscription and either emits
 * one AppPackageInfo and completes or, when the package manager cannot find this app's own
 * package, passes that exception to onError.
 */
package co.ixvitro.om.data.local;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import co.ixvitro.om.data.model.AppPackageInfo;

import rx.Observable;
import rx.Subscriber;

public class PackageHelper {

    private Context mContext;

    public PackageHelper(Context context) {
        mContext = context;
    }

    public Observable<AppPackageInfo> getAppPackageInfo() {
        return Observable.create(new Observable.OnSubscribe<AppPackageInfo>() {
            @Override
            public void call(Subscriber<? super AppPackageInfo> subscriber) {
                try {
                    // GET_META_DATA is needed or ai.metaData would not hold the manifest entries
                    // read below.
                    ApplicationInfo ai =
                            mContext.getPackageManager()
                                    .getApplicationInfo(mContext.getPackageName(),
                                            PackageManager.GET_META_DATA);
                    AppPackageInfo appPackageInfo = new AppPackageInfo();
                    // The key comes from the manifest meta-data entry co.ixvitro.om.ApiKey; a
                    // missing entry gives null.
                    appPackageInfo.clientKey = ai.metaData.getString("co.ixvitro.om.ApiKey");
                    appPackageInfo.packageName = mContext.getPackageName();
                    // Converted to a string because it fills a path segment in the request URL.
                    appPackageInfo.versionCode =
                            String.valueOf(
                                    mContext.getPackageManager()
                                            .getPackageInfo(mContext.getPackageName(), 0).versionCode);
                    subscriber.onNext(appPackageInfo);
                    subscriber.onCompleted();
                } catch (PackageManager.NameNotFoundException nnfe) {
                    subscriber.onError(nnfe);
                }
            }
        });
    }
}

/*
 * Runs one account diagnosis call at a time and shows its outcome as an alert. runDiagnosis checks
 * that setup is complete, picks the mobile or media diagnose call from the device's connection
 * type, and holds running until a response, an error or stop clears it. Taps during a running call
 * show an in-progress toast once. The request runs on the API's scheduler and results arrive on
 * the main thread, where the flags are cleared.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.services;

import android.app.Activity;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.DiagnoseResponse;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.UiHelper;
import com.virginmedia.simplewifi.R;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Provide access to the diagnosis API
 * Prevent overlapping calls if the API call takes a long time
 */
public class DiagnosisTool {

    /**
     * True from the start of a call until clearRunning; blocks overlapping calls.
     */
    private boolean running = false;
    /**
     * Only suppresses repeated in-progress toasts; it is reset together with running.
     */
    private boolean pending = false;
    /**
     * Kept so stop can cancel the call in flight.
     */
    private Subscription sub;
    private final Activity activity;

    public DiagnosisTool(Activity activity) {
        this.activity = activity;
    }

    private void clearRunning() {
        running = false;
        pending = false;
    }

    public void runDiagnosis() {
        if (AppStorage.isSetupComplete(activity)) {
            if (!running) {
                // Set before the connection type is known, so the null-observable branch below
                // must clear it again.
                running = true;
                Observable<DiagnoseResponse> obsResponse = null;

                // Only MOBILE and MEDIA have a diagnose call; any other type leaves obsResponse
                // null.
                switch (DeviceSetup.getInstance().getConnectionType(activity)) {
                case MOBILE:
                    obsResponse = Wfs.getInstance().getWfsApi().diagnoseMobile();
                    break;
                case MEDIA:
                    obsResponse = Wfs.getInstance().getWfsApi().diagnoseMedia();
                    break;
                default:
                    break;
                }

                if (obsResponse != null) {
                    // subscribeOn runs the request on the API scheduler; observeOn delivers
                    // callbacks on the main thread, where alerts are shown and the flags changed.
                    sub = obsResponse
                            .subscribeOn(Wfs.getInstance().getWfsApi().getScheduler())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<DiagnoseResponse>() {
                                public void handleResponse(DiagnoseResponse diagnoseResponse) {
                                    StringBuilder s = new StringBuilder();
                                    // Joins every return code message with a period and space;
                                    // codes Line down and Reboot give Line down. Reboot. with a
                                    // trailing space.
                                    for (DiagnoseResponse.ReturnCode rc : diagnoseResponse.returnCodes.returnCode) {
                                        s.append(rc.message).append(". ");
                                    }
                                    UiHelper.showAlertFromBackground(activity, activity.getString(R.string.alert_account_diagnostic_results_title), s.toString());
                                    EventLogger.logDiagnosticCall(activity, s.toString());
                                    // Clearing here rather than in onCompleted frees the tool as
                                    // soon as the first response is handled.
                                    clearRunning();
                                }

                                // Nothing to do on completion, because onNext has already cleared
                                // the flags.
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    UiHelper.showAlertFromBackground(activity, activity.getString(R.string.alert_generic_error_title),
                                            activity.getString(R.string.alert_unable_to_access_your_account));
                                    // Logs the error's localized message, which can be null.
                                    EventLogger.logDiagnosticCall(activity, e.getLocalizedMessage());
                                    clearRunning();
                                }

                                @Override
                                public void onNext(DiagnoseResponse diagnoseResponse) {
                                    handleResponse(diagnoseResponse);
                                }
                            });
                } else {
                    UiHelper.showAlertFromBackground(activity, activity.getString(R.string.alert_generic_error_title),
                            activity.getString(R.string.alert_unable_to_access_your_account));
                    clearRunning();
                    // Returning here skips the tap event logged at the end of the method, which
                    // every other path records.
                    return;
                }

            } else {
                if (!pending) {
                    UiHelper.showToast(activity, activity.getString(R.string.alert_diagnostic_in_progress));
                }
                // pending stays true until the running call ends, so later taps stay silent.
                pending = true;
            }

        } else {
            UiHelper.showAlertDialog(activity, activity.getString(R.string.alert_must_run_account_setup_title),
                    activity.getString(R.string.alert_must_run_account_setup_message));
        }

        EventLogger.logCrashlyticsEvent(activity, "Diagnosis Tool", "Troubleshoot button tapped");
    }

    /**
     * Unsubscribing stops all callbacks, so the flags must be cleared here or running would stay
     * true and block every later diagnosis.
     */
    public void stop() {
        if (sub != null) {
            sub.unsubscribe();
        }
        clearRunning();
    }
}

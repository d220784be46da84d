package com.seltara.ixvitro.prototype.vmwfsclient;

/**
 * Receives the answer to a confirm dialog (see UiHelper.showConfirmDialog).
 */
public interface EventListener {

    enum Action {
        ENABLE_WIFI,
        LEAVE_APP,
        START_ACTIVITY
    }

    enum Result {
        ACCEPTED,
        DECLINED
    }

    void handle(Action action, Result result);
}

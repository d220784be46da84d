/*
 * A dismissible bar that inflates its own layout and shows text on a button. Tapping the bar group
 * calls cancel, which hides it and sets dismissed; after that, showMessage does nothing until hide
 * clears the flag.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.virginmedia.simplewifi.R;

/**
 * A simple message bar used to show user dismissible alerts
 */
public class MapMessageBar extends FrameLayout {

    @Bind(R.id.button_message_bar)
    Button mMessageView;

    /**
     * Set only by cancel and cleared only by hide; while true, showMessage is a no-op.
     */
    private boolean dismissed = false;

    public MapMessageBar(Context context) {
        super(context);
        initView();
    }

    public MapMessageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MapMessageBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MapMessageBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Inflation must come before bind, since bind looks up required views inside this layout.
        inflate(getContext(), R.layout.widget_map_message_bar, this);
        ButterKnife.bind(this);
    }

    public void hide() {
        setVisibility(GONE);
        // Clearing the flag lets the next showMessage display again: cancel, then showMessage is
        // ignored, then hide, then showMessage shows.
        dismissed = false;
    }

    public void showMessage(String message) {
        if (!dismissed) {
            setVisibility(View.VISIBLE);
            mMessageView.setText(message);
        }
    }

    @OnClick(R.id.group_message_bar)
    protected void cancel() {
        // The user has cancelled this warning. Don't show it again.
        setVisibility(View.GONE);
        dismissed = true;
    }

}

/*
 * A toolbar that inflates its own layout into itself and has one icon whose taps are logged as a
 * Crashlytics event. Every constructor calls initView, so virginIcon is set before any outside
 * call such as setVirginIconVisibility can reach it.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.virginmedia.simplewifi.R;

public class VirginToolbar extends Toolbar {

    private View virginIcon;

    public VirginToolbar(Context context) {
        super(context);
        initView();
    }

    public VirginToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VirginToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void initView() {
        // Passing this as the root attaches the layout's views inside the toolbar, which lets
        // findViewById find the icon on the next line.
        inflate(getContext(), R.layout.widget_vm_toolbar_view, this);
        virginIcon = findViewById(R.id.toolbar_icon);
        virginIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logCrashlyticsEvent(getContext(),"VirginToolbar","Toolbar icon clicked");
            }
        });

    }

    public void setVirginIconVisibility(int visibility){
        // Takes View.VISIBLE, View.INVISIBLE or View.GONE.
        virginIcon.setVisibility(visibility);
    }


}

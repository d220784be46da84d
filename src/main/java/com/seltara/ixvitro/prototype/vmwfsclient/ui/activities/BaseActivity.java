package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.graphics.Typeface;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.seltara.ixvitro.prototype.vmwfsclient.typography.FontLoader;
import com.virginmedia.simplewifi.R;

/**
 * Base of the app's screens: the toolbar as the action bar, and the app's fonts.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Call after setContentView: makes the layout's toolbar the action bar with an Up button
     * (the screens handle android.R.id.home).
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }
    }

    /**
     * Screen set-up after setContentView for screens without their own: the toolbar.
     */
    protected void initScreen() {
        setupToolbar();
    }

    protected String getAboutText() {
        return getString(R.string.about_text);
    }

    protected Typeface getTitleTypeface() {
        return FontLoader.loadBoldFont(this);
    }

    protected Typeface getButtonTypeface() {
        return FontLoader.loadBoldFont(this);
    }

    protected Typeface getDefaultTypeface() {
        return FontLoader.loadRegularFont(this);
    }

    protected Typeface getTypeface() {
        return FontLoader.loadRegularFont(this);
    }

    /**
     * One of Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    protected int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }
}

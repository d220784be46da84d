/*
 * Binds the install-profile screen's three text views and its okay button onto an
 * InstallProfileActivity, and sends the button's clicks to the activity's onClick. Each lookup
 * fails when its id is missing and casts the view to the field's type. Unbind clears the four
 * fields but does not remove the click listener from the button view.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.virginmedia.simplewifi.R;

public class InstallProfileActivity$$ViewBinder<T extends InstallProfileActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.profile_install_welcome, "field 'mProfileInstallWelcome'");
    target.mProfileInstallWelcome = finder.castView(view, R.id.profile_install_welcome, "field 'mProfileInstallWelcome'");
    view = finder.findRequiredView(source, R.id.profile_install_body1, "field 'mProfileInstallBody1'");
    target.mProfileInstallBody1 = finder.castView(view, R.id.profile_install_body1, "field 'mProfileInstallBody1'");
    view = finder.findRequiredView(source, R.id.profile_install_body2, "field 'mProfileInstallBody2'");
    target.mProfileInstallBody2 = finder.castView(view, R.id.profile_install_body2, "field 'mProfileInstallBody2'");
    // The description names both the field and the method, so a missing view is reported against
    // both bindings.
    view = finder.findRequiredView(source, R.id.profile_install_okay_btn, "field 'mProfileInstallOkayBtn' and method 'onClick'");
    target.mProfileInstallOkayBtn = finder.castView(view, R.id.profile_install_okay_btn, "field 'mProfileInstallOkayBtn'");
    // DebouncingOnClickListener drops a click that follows another too closely, so a fast double
    // tap calls onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View clicked) {
        // target is final so the anonymous listener can reach it; onClick takes no view, so the
        // clicked view is not passed on.
        target.onClick();
      }
    });
  }

  /**
   * Only the fields are cleared; the listener still holds target until the button view is gone.
   */
  @Override public void unbind(T target) {
    target.mProfileInstallWelcome = null;
    target.mProfileInstallBody1 = null;
    target.mProfileInstallBody2 = null;
    target.mProfileInstallOkayBtn = null;
  }
}

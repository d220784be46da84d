/*
 * Binds the layout of AuthenticationUnsuccessfulActivity. The body text view goes into its field.
 * Both the okay and decline buttons call the same onClick with the clicked view, which tells them
 * apart by id. unbind clears only the text field and leaves the button listeners in place.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.virginmedia.simplewifi.R;

public class AuthenticationUnsuccessfulActivity$$ViewBinder<T extends AuthenticationUnsuccessfulActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Binding stops with an exception naming the quoted member if any of these ids is missing from
    // source.
    view = finder.findRequiredView(source, R.id.profile_install_body1, "field 'mProfileInstallBody1'");
    target.mProfileInstallBody1 = finder.castView(view, R.id.profile_install_body1, "field 'mProfileInstallBody1'");
    view = finder.findRequiredView(source, R.id.profile_install_okay_btn, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.profile_install_decline_btn, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.onClick(clickedView);
      }
    });
  }

  @Override public void unbind(T target) {
    target.mProfileInstallBody1 = null;
  }
}

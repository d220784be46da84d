/*
 * Binds the three help-screen text views onto a HelpActivity through ButterKnife's finder and
 * clears them on unbind. findRequiredView fails when an id is missing from the source, and
 * castView checks that the view fits the field's type.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.virginmedia.simplewifi.R;

public class HelpActivity$$ViewBinder<T extends HelpActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.contact_button, "field 'mContactUs'");
    target.mContactUs = finder.castView(view, R.id.contact_button, "field 'mContactUs'");
    view = finder.findRequiredView(source, R.id.help_status, "field 'mHelpStatus'");
    target.mHelpStatus = finder.castView(view, R.id.help_status, "field 'mHelpStatus'");
    view = finder.findRequiredView(source, R.id.help_subtitle, "field 'mStatusText'");
    target.mStatusText = finder.castView(view, R.id.help_subtitle, "field 'mStatusText'");
  }

  /**
   * Nulls each field that bind set, so the activity keeps no view references after unbinding.
   */
  @Override public void unbind(T target) {
    target.mContactUs = null;
    target.mHelpStatus = null;
    target.mStatusText = null;
  }
}

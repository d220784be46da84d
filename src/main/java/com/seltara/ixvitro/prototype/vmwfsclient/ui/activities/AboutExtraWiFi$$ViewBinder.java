/*
 * Binds AboutExtraWiFi's four annotated fields to views found by id in the given source, and sends
 * clicks on the accept and decline buttons to the activity's onClick. bind must run after the
 * layout is set, because each lookup is required and fails when the id is missing; unbind clears
 * the same four fields.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.virginmedia.simplewifi.R;

public class AboutExtraWiFi$$ViewBinder<T extends com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.AboutExtraWiFi> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field, so a missing view is reported against it.
    view = finder.findRequiredView(source, R.id.tandc_checkBox, "field 'mTandcCheckBox'");
    target.mTandcCheckBox = finder.castView(view, R.id.tandc_checkBox, "field 'mTandcCheckBox'");
    view = finder.findRequiredView(source, R.id.linkify_tandc, "field 'mLinkifyTandc'");
    target.mLinkifyTandc = finder.castView(view, R.id.linkify_tandc, "field 'mLinkifyTandc'");
    view = finder.findRequiredView(source, R.id.accept_tandcs, "field 'mAcceptTandcs' and method 'onClick'");
    target.mAcceptTandcs = finder.castView(view, R.id.accept_tandcs, "field 'mAcceptTandcs'");
    // The debouncing listener drops repeat clicks that come in quick succession, so one tap cannot
    // run accept or decline twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_no_thanks, "field 'mButtonNoThanks' and method 'onClick'");
    target.mButtonNoThanks = finder.castView(view, R.id.button_no_thanks, "field 'mButtonNoThanks'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * After unbind these fields are null, so the activity must not touch them.
   */
  @Override public void unbind(T target) {
    target.mTandcCheckBox = null;
    target.mLinkifyTandc = null;
    target.mAcceptTandcs = null;
    target.mButtonNoThanks = null;
  }
}

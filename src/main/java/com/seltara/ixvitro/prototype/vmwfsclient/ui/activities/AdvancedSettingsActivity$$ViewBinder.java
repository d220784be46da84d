/*
 * Binds the views of AdvancedSettingsActivity. bind looks up four required views in source and
 * casts them into the target's switch and text fields. It also wires two clickable views to the
 * target's terms and UUID methods. unbind later clears the four field references.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.virginmedia.simplewifi.R;

public class AdvancedSettingsActivity$$ViewBinder<T extends AdvancedSettingsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws an exception naming the quoted field when the id is missing from
    // source, so a layout without any of these ids stops binding at that point.
    view = finder.findRequiredView(source, R.id.more_wifi_message, "field 'moreWiFiMessage'");
    target.moreWiFiMessage = finder.castView(view, R.id.more_wifi_message, "field 'moreWiFiMessage'");
    view = finder.findRequiredView(source, R.id.ixvirio_settings_connect, "field 'masterSwitch'");
    target.masterSwitch = finder.castView(view, R.id.ixvirio_settings_connect, "field 'masterSwitch'");
    view = finder.findRequiredView(source, R.id.ixvirio_settings_locations, "field 'locationSwitch'");
    target.locationSwitch = finder.castView(view, R.id.ixvirio_settings_locations, "field 'locationSwitch'");
    view = finder.findRequiredView(source, R.id.ixvirio_enable_wifi, "field 'autoEnableSwitch'");
    target.autoEnableSwitch = finder.castView(view, R.id.ixvirio_enable_wifi, "field 'autoEnableSwitch'");
    view = finder.findRequiredView(source, R.id.t_and_c, "method 'goToTermsScreen'");
    // The debouncing listener ignores further clicks that arrive right after one is handled, so a
    // quick double tap calls goToTermsScreen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.goToTermsScreen();
      }
    });
    view = finder.findRequiredView(source, R.id.copy_uuid, "method 'getIxvirioUUID'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.getIxvirioUUID();
      }
    });
  }

  /**
   * Only the four fields are nulled; the click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.moreWiFiMessage = null;
    target.masterSwitch = null;
    target.locationSwitch = null;
    target.autoEnableSwitch = null;
  }
}

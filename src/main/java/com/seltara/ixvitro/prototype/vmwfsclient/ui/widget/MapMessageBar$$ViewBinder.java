/*
 * Connects a MapMessageBar to its inflated views: bind stores the button in mMessageView and makes
 * clicks on the group view call cancel, and unbind clears the field.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.widget;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.virginmedia.simplewifi.R;

public class MapMessageBar$$ViewBinder<T extends MapMessageBar> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Required lookups fail if the id is absent, and the quoted text names the member in that
    // error.
    view = finder.findRequiredView(source, R.id.button_message_bar, "field 'mMessageView'");
    target.mMessageView = finder.castView(view, R.id.button_message_bar, "field 'mMessageView'");
    view = finder.findRequiredView(source, R.id.group_message_bar, "method 'cancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.cancel();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mMessageView = null;
  }
}

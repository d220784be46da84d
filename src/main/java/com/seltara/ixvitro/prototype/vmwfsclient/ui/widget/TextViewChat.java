/*
 * A text view that replaces its typeface with FontLoader's regular font in every constructor; the
 * call comes after super, so it overrides any typeface set from XML attributes.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.seltara.ixvitro.prototype.vmwfsclient.typography.FontLoader;

public class TextViewChat extends AppCompatTextView {

    public TextViewChat(Context context) {
        super(context);
        applyFont();
    }

    public TextViewChat(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public TextViewChat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    private void applyFont() {
        setTypeface(FontLoader.loadRegularFont(getContext()));
    }
}

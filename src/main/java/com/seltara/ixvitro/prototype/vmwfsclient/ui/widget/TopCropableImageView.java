/*
 * An ImageView that scales its drawable evenly from the top-left corner until it covers the view,
 * cropping any overflow at the right or bottom. Every constructor selects the MATRIX scale type,
 * so the view uses the matrix that setFrame rebuilds each time its bounds are set.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropableImageView extends ImageView {

    public TopCropableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public TopCropableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public TopCropableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Matrix matrix = getImageMatrix();
        float scaleFactor;
        float scaleFactorHeight;
        float scaleFactorWidth;

        if (getDrawable() == null) {
            return super.setFrame(l, t, r, b);
        }

        scaleFactorWidth = (float) (r - l) / (float) getDrawable().getIntrinsicWidth();
        scaleFactorHeight = (float) (b - t) / (float) getDrawable().getIntrinsicHeight();

        // The larger factor makes both sides cover: a 200x100 view and a 100x100 drawable give 2
        // and 1, so scale 2 yields 200x200 with the bottom half cropped.
        scaleFactor = scaleFactorHeight > scaleFactorWidth ? scaleFactorHeight : scaleFactorWidth;
        matrix.setScale(scaleFactor, scaleFactor, 0, 0);
        setImageMatrix(matrix);

        return super.setFrame(l, t, r, b);
    }
}

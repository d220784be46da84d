/*
 * Draws text on a small red circle into a bitmap and wraps it as a Drawable for use as a count
 * badge.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BadgeDrawable {

    /**
     * The bitmap is a square whose side is the text line height (minus ascent plus descent,
     * rounded), with heightAddition extra rows below it. The circle fills that square, and the
     * text starts a quarter of the width in from the left, on the baseline. All of the halving and
     * quartering uses integer division.
     */
    private static Bitmap createTextBitmap(String text, float size, int color, int heightAddition) {
        float baseline;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(size);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.LEFT);
        baseline = -textPaint.ascent(); // ascent() is negative
        int width = (int) (baseline + textPaint.descent() + 0.5f); // round
        Bitmap image = Bitmap.createBitmap(width, width + heightAddition, Bitmap.Config.ARGB_8888);


        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.RED);

        Canvas canvas = new Canvas(image);
        canvas.drawCircle(width/2, width/2, width/2, backgroundPaint);

        canvas.drawText(text, width / 4, baseline, textPaint);

        return image;
    }

    public static Drawable createCountBadge(Context context, int userCount, int heightAdjustment) {
        // Counts below 10 are drawn as the number; 10 or more are drawn as " !". The text is
        // always white at 40px.
        String desc = userCount < 10 ? String.valueOf(userCount) : " !";
        Bitmap bitmap = createTextBitmap(desc, 40f, Color.WHITE, heightAdjustment);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}

/*
 * Creates typefaces from font files in the app's assets. loadRegularFont builds a new Typeface on
 * every call and stores it in regularTypeface. loadBoldFont hands boldTypeface to
 * loadFontOrCached, which builds from the asset path when the value it receives is null.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {
    private static Typeface regularTypeface;
    private static Typeface boldTypeface;


    public static Typeface loadRegularFont(Context context) {
        regularTypeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/vm_chat.otf");

        return regularTypeface;
    }

    private static Typeface loadFontOrCached(Context context, String path, Typeface cachedFont) {
        if (cachedFont == null) {
            cachedFont = Typeface.createFromAsset(context.getAssets(),
                    path);
        }

        return cachedFont;
    }

    public static Typeface loadBoldFont(Context context) {
        return loadFontOrCached(context, "fonts/wmcircular_shout_bold.ttf", boldTypeface);
    }

}

/*
 * Loads a drawable by its resource name, with a fallback image for names that do not exist.
 */
package com.bravalio.platform.android.utility;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class XinydPictureUtils {

    /* 按名字取 drawable 资源; 没有这个名字时给一个纯色的占位图 */
    public static Drawable getDrawableFromResource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has this name, so the fixed solid colour is
        // returned instead of an exception.
        if (id == 0) {
            return new ColorDrawable(0xFF3D8BFD);
        }
        return context.getResources().getDrawable(id);
    }
}

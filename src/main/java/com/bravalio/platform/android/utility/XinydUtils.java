/*
 * Holds the one process-wide Context that the other helpers use to read string resources by name
 * and to open the order database. It also builds a modal loading dialog, made of an image and a
 * message, for an activity.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class XinydUtils {
    /**
     * Static and shared by every caller. It stays null until init is called, so getWords throws
     * before then.
     */
    private static Context mContext;

    /* 启动时设置应用的 Context, 供按名字读资源和数据库使用 */
    public static void init(Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    public static String getWords(String key) {
        // getIdentifier gives 0 for a key with no string resource, and getString(0) then throws
        // Resources.NotFoundException.
        return mContext.getString(mContext.getResources().getIdentifier(key, "string", mContext.getPackageName()));
    }

    public static Dialog createLoadingDialog(Activity activity, String message, String imageName) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Padding values are raw pixels, not density-independent units, so the dialog looks
        // smaller on dense screens.
        layout.setPadding(30, 30, 30, 30);
        ImageView image = new ImageView(activity);
        image.setImageDrawable(XinydPictureUtils.getDrawableFromResource(activity, imageName));
        TextView text = new TextView(activity);
        text.setText(message);
        text.setPadding(20, 0, 0, 0);
        layout.addView(image);
        layout.addView(text);

        Dialog dialog = new Dialog(activity);
        // requestWindowFeature must be called before setContentView; Android throws if it is
        // called after the content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches cannot dismiss the dialog, so the caller must dismiss it when
        // its work ends.
        dialog.setCancelable(false);
        dialog.setContentView(layout);
        return dialog;
    }
}

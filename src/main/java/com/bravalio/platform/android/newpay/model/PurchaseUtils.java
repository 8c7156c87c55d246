/*
 * Scales lengths from a 1920 x 1080 landscape layout to this screen in integer pixels, multiplying
 * before dividing. For example, 960 on a screen 1280 pixels wide gives 960 * 1280 / 1920 = 640.
 */
package com.bravalio.platform.android.newpay.model;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.bravalio.platform.android.utility.XinydUtils;

/* 按 1920 x 1080 的横屏设计稿换算到屏幕上的像素 */
public class PurchaseUtils {

    public static int getPXWidth(Activity activity, int width) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return width * dm.widthPixels / 1920;
    }

    public static int getPXHeight(Activity activity, int height) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return height * dm.heightPixels / 1080;
    }

    public static String getWords(String key) {
        return XinydUtils.getWords(key);
    }
}

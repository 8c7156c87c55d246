/*
 * Opens the virtual-account pay page for the order passed in the launching intent, and puts the
 * page directly into the activity's WindowManager instead of calling setContentView.
 */
package com.bravalio.platform.android.newpay.horizontal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.bravalio.platform.android.newpay.horizontal.widget.VirtualBankModel;
import com.bravalio.platform.android.newpay.model.PayMethod;
import com.bravalio.platform.android.utility.XinydUtils;

/* 横屏支付页: 按 Intent 里的订单打开虚拟账户支付页 */
public class HorizontalPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // XinydUtils must hold a context before any string is read by name or the order database
        // is opened, so init runs first.
        XinydUtils.init(getApplicationContext());
        Intent intent = getIntent();
        // getStringExtra gives null for an extra that was not supplied, and these values are
        // passed on without checks.
        VirtualBankModel model = new VirtualBankModel(this, new PayMethod(intent.getStringExtra("pay_method")),
                intent.getStringExtra("currency_id"), intent.getStringExtra("currency_name"),
                intent.getStringExtra("pay_amount"), intent.getStringExtra("server_id"), intent.getStringExtra("giftbag_id"));
        // Default WindowManager.LayoutParams make a full-screen application window, so the page
        // covers the activity's own window.
        getWindowManager().addView(model.getView(), new WindowManager.LayoutParams());
    }
}

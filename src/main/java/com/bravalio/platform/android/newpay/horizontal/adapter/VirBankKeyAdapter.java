/*
 * Supplies the left column of the virtual-account table: the vir_bank_keys string array, found by
 * name, with one simple_list_item_1 row per entry.
 */
package com.bravalio.platform.android.newpay.horizontal.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

/* 虚拟账户表格的左列 */
public class VirBankKeyAdapter extends ArrayAdapter<String> {

    public VirBankKeyAdapter(Activity activity) {
        super(activity, android.R.layout.simple_list_item_1, activity.getResources().getStringArray(
                activity.getResources().getIdentifier("vir_bank_keys", "array", activity.getPackageName())));
    }
}

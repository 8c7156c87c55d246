/*
 * Supplies the right column of the virtual-account table: the vir_bank_values string array, found
 * by name, with one simple_list_item_1 row per entry.
 */
package com.bravalio.platform.android.newpay.horizontal.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

/* 虚拟账户表格的右列 */
public class VirBankValueAdapter extends ArrayAdapter<String> {

    public VirBankValueAdapter(Activity activity) {
        super(activity, android.R.layout.simple_list_item_1, activity.getResources().getStringArray(
                activity.getResources().getIdentifier("vir_bank_values", "array", activity.getPackageName())));
    }
}

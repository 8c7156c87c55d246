/*
 * Builds a virtual bank transfer payment screen entirely in code: a scrollable area of
 * instructions, a two-column table and an invoice form, with a fixed pay button below it. The
 * constructor stores the order parameters and builds the view tree once, and callers then fetch it
 * through getView. Pressing pay sends a PayOrder made from the stored parameters. A successful
 * reply saves the returned order serial in mOrderSn, records it locally and fills the account
 * field with the digits of the reply text. The invoice confirm button reads that saved serial and
 * refuses to submit until pay has succeeded; after a successful submit it removes the whole
 * window.
 */
package com.bravalio.platform.android.newpay.horizontal.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravalio.platform.android.newpay.horizontal.adapter.VirBankKeyAdapter;
import com.bravalio.platform.android.newpay.horizontal.adapter.VirBankValueAdapter;
import com.bravalio.platform.android.newpay.model.Invoice;
import com.bravalio.platform.android.newpay.model.PayMethod;
import com.bravalio.platform.android.newpay.model.PayOrder;
import com.bravalio.platform.android.newpay.model.PurchaseUtils;
import com.bravalio.platform.android.newpay.request.PurchaseRequest;
import com.bravalio.platform.android.newpay.request.PurchaseRequest.OnInitialPayOrderListener;
import com.bravalio.platform.android.newpay.request.PurchaseRequest.OnRecordInvoiceInfoListener;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class VirtualBankModel {
    /**
     * Used to create every view, to post server callbacks back to the UI thread and to reach the
     * window manager when the invoice step finishes.
     */
    private Activity mActivity;
    /**
     * Stays null until initView finishes, so the guard in initView builds the tree only once per
     * instance.
     */
    private View mView;
    private EditText zipCodeEdit;
    private EditText addressEdit;
    private EditText realNameEdit;
    /**
     * Two checkboxes that act as one radio choice: their click handlers keep exactly one of them
     * checked, and charitable starts checked.
     */
    private CheckBox charitable;
    private CheckBox invoice;
    /**
     * Shown while charitable is selected; invoiceLL is shown instead while invoice is selected.
     */
    private TextView text5;
    private LinearLayout invoiceLL;
    /**
     * One loading dialog shared by the pay request and the invoice request; both show it before
     * their call and dismiss it in their callbacks.
     */
    private Dialog loadingDialog;
    /**
     * Empty until a pay reply carries a non-empty order_sn; the confirm handler reads it to decide
     * whether invoice details may be sent.
     */
    private String mOrderSn;
    /**
     * Kept as a field because it starts blank and is only filled once the pay reply arrives.
     */
    private TextView accountContent;
    /**
     * This field and the five after it are copied unchanged into a new PayOrder on every pay
     * click.
     */
    private PayMethod mPayMethod;
    private String mServerId;
    private String mGiftbagId;
    private String mPayAmount;
    private String mCurrencyId;
    private String mCurrencyName;


    /**
     * Builds the views right away, so getView returns a complete view as soon as the constructor
     * returns.
     */
    public VirtualBankModel(Activity activity, PayMethod payMethod, String currencyId, String currencyName, String payAmount, String serverId, String giftbagId) {
        mActivity = activity;
        mPayMethod = payMethod;
        mCurrencyId = currencyId;
        mCurrencyName = currencyName;
        mPayAmount = payAmount;
        mServerId = serverId;
        mGiftbagId = giftbagId;

        initView();
    }


    private void initView() {
        // Makes a repeated call a no-op, because mView is assigned only as the last step of a full
        // build.
        if (mView == null) {
            // Created once here and reused by both network flows, so neither flow needs to create
            // its own dialog.
            loadingDialog = XinydUtils.createLoadingDialog(mActivity, XinydUtils.getWords("loading"), "pay_loading");

            // The root stacks the scroll area on top and the pay button beneath it, so pay stays
            // visible however far the content is scrolled.
            LinearLayout mainLL = new LinearLayout(mActivity);
            mainLL.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mainLL.setBackgroundColor(Color.WHITE);
            mainLL.setOrientation(LinearLayout.VERTICAL);

            ScrollView payMethodSV = new ScrollView(mActivity);
            // Sizes throughout are design units converted by PurchaseUtils.getPXWidth and
            // getPXHeight; the 470-unit height limits the scroll area so the pay button below it
            // still fits.
            LayoutParams payMethodSVLp = new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 1080), PurchaseUtils.getPXHeight(mActivity, 470));
            payMethodSV.setLayoutParams(payMethodSVLp);
            payMethodSV.setHorizontalScrollBarEnabled(false);

            LinearLayout main = new LinearLayout(mActivity);
            main.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            main.setBackgroundColor(Color.WHITE);
            main.setOrientation(LinearLayout.VERTICAL);

            /* 第一段文字 */
            TextView text1 = new TextView(mActivity);
            LayoutParams text1Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            text1.setLayoutParams(text1Lp);
            text1.setTextColor(Color.rgb(49, 49, 49));
            // The converted sizes are pixel counts, so text sizes are set with COMPLEX_UNIT_PX to
            // keep them from being scaled a second time as sp.
            text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            Drawable tip = XinydPictureUtils.getDrawableFromResource(mActivity, "");
            // setCompoundDrawables draws a drawable at its own bounds, so without this call the
            // icon would have zero size and not appear.
            tip.setBounds(0, 0, PurchaseUtils.getPXHeight(mActivity, 42), PurchaseUtils.getPXHeight(mActivity, 42));
            text1.setCompoundDrawables(tip, null, null, null);
            text1.setText(PurchaseUtils.getWords("bank_text1"));
            text1.setCompoundDrawablePadding(PurchaseUtils.getPXWidth(mActivity, 10));
            text1.setGravity(Gravity.CENTER_VERTICAL);


            // Rows ll1 to ll4 share one pattern: a 300-unit grey label followed by an orange
            // value, so the values line up in one column.
            LinearLayout ll1 = new LinearLayout(mActivity);
            LayoutParams ll1Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ll1Lp.setMargins(PurchaseUtils.getPXWidth(mActivity, 52), PurchaseUtils.getPXHeight(mActivity, 25), 0, 0);
            ll1.setLayoutParams(ll1Lp);
            ll1.setOrientation(LinearLayout.HORIZONTAL);
            TextView account = new TextView(mActivity);
            account.setLayoutParams(new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 300), LayoutParams.WRAP_CONTENT));
            account.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            account.setTextColor(Color.rgb(150, 150, 150));
            account.setText("");
            accountContent = new TextView(mActivity);
            // Fixed 580 by 80 units with centred text, so the account number sits inside the
            // background image whatever its length.
            accountContent.setLayoutParams(new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 580), PurchaseUtils.getPXHeight(mActivity, 80)));
            accountContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            accountContent.setTextColor(Color.rgb(49, 49, 49));
            accountContent.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity, "virtual_pay_account"));
            accountContent.setGravity(Gravity.CENTER);
            ll1.addView(account);
            ll1.addView(accountContent);

            LinearLayout ll2 = new LinearLayout(mActivity);
            LayoutParams ll2Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Unlike ll1, this row and the next two have no top margin, so rows ll2 to ll4 sit
            // directly under each other.
            ll2Lp.setMargins(PurchaseUtils.getPXWidth(mActivity, 52), 0, 0, 0);
            ll2.setLayoutParams(ll2Lp);
            ll2.setOrientation(LinearLayout.HORIZONTAL);
            TextView bank = new TextView(mActivity);
            bank.setLayoutParams(new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 300), LayoutParams.WRAP_CONTENT));
            bank.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            bank.setTextColor(Color.rgb(150, 150, 150));
            bank.setText("");
            TextView bankContent = new TextView(mActivity);
            bankContent.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            bankContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            bankContent.setTextColor(0xFFF77B39);
            bankContent.setText("\ufffd\ufffd\u027d\ufffdy\ufffd\ufffd-\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            ll2.addView(bank);
            ll2.addView(bankContent);


            LinearLayout ll3 = new LinearLayout(mActivity);
            LayoutParams ll3Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ll3Lp.setMargins(PurchaseUtils.getPXWidth(mActivity, 52), 0, 0, 0);
            ll3.setLayoutParams(ll3Lp);
            ll3.setOrientation(LinearLayout.HORIZONTAL);
            TextView bankCode = new TextView(mActivity);
            bankCode.setLayoutParams(new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 300), LayoutParams.WRAP_CONTENT));
            bankCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            bankCode.setTextColor(Color.rgb(150, 150, 150));
            bankCode.setText("");
            TextView bankCodeContent = new TextView(mActivity);
            bankCodeContent.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            bankCodeContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            bankCodeContent.setTextColor(0xFFF77B39);
            bankCodeContent.setText("808");
            ll3.addView(bankCode);
            ll3.addView(bankCodeContent);

            LinearLayout ll4 = new LinearLayout(mActivity);
            LayoutParams ll4Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ll4Lp.setMargins(PurchaseUtils.getPXWidth(mActivity, 52), 0, 0, 0);
            ll4.setLayoutParams(ll4Lp);
            ll4.setOrientation(LinearLayout.HORIZONTAL);
            TextView time = new TextView(mActivity);
            time.setLayoutParams(new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 300), LayoutParams.WRAP_CONTENT));
            time.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            time.setTextColor(Color.rgb(150, 150, 150));
            time.setText("");
            TextView timeContent = new TextView(mActivity);
            timeContent.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            timeContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            timeContent.setTextColor(0xFFF77B39);
            timeContent.setText("");
            ll4.addView(time);
            ll4.addView(timeContent);


            TextView account4 = new TextView(mActivity);
            LayoutParams account4Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            account4Lp.setMargins(PurchaseUtils.getPXWidth(mActivity, 52), 0, 0, 0);
            account4.setLayoutParams(account4Lp);
            account4.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            account4.setTextColor(Color.rgb(150, 150, 150));
            account4.setText("");

            /* 第二段文字 */
            TextView text2 = new TextView(mActivity);
            LayoutParams text2Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Only a top margin and no left margin, so this heading lines up with text1 at the
            // left edge rather than with the indented rows.
            text2Lp.setMargins(0, PurchaseUtils.getPXHeight(mActivity, 25), 0, 0);
            text2.setLayoutParams(text2Lp);
            text2.setTextColor(Color.rgb(49, 49, 49));
            text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            Drawable tip2 = XinydPictureUtils.getDrawableFromResource(mActivity, "");
            tip2.setBounds(0, 0, PurchaseUtils.getPXHeight(mActivity, 42), PurchaseUtils.getPXHeight(mActivity, 42));
            text2.setCompoundDrawables(tip2, null, null, null);
            text2.setText("");
            text2.setCompoundDrawablePadding(PurchaseUtils.getPXWidth(mActivity, 10));
            text2.setGravity(Gravity.CENTER_VERTICAL);

            /* 第三段文字 */
            TextView text3 = new TextView(mActivity);
            LayoutParams text3Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            text3Lp.setMargins(PurchaseUtils.getPXWidth(mActivity, 52), PurchaseUtils.getPXHeight(mActivity, 25), 0, 0);
            text3.setLayoutParams(text3Lp);
            text3.setTextColor(Color.rgb(150, 150, 150));
            text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            text3.setText("");

            // Lays the key list and the value list side by side so that together they read as one
            // two-column table.
            LinearLayout tableLL = new LinearLayout(mActivity);
            LayoutParams tableLLLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tableLLLp.setMargins(PurchaseUtils.getPXWidth(mActivity, 52), PurchaseUtils.getPXHeight(mActivity, 25), 0, 0);
            tableLL.setLayoutParams(tableLLLp);
            tableLL.setOrientation(LinearLayout.HORIZONTAL);

            ListView keyLV = new ListView(mActivity);
            keyLV.setLayoutParams(new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 580), PurchaseUtils.getPXHeight(mActivity, 320)));
            // Dividers are removed because the vir_bank_table background image draws the table
            // lines.
            keyLV.setDivider(null);
            keyLV.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity, "vir_bank_table"));
            // consume all touches so the table cannot be scrolled
            keyLV.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            VirBankKeyAdapter vbkadapter = new VirBankKeyAdapter(mActivity);
            keyLV.setAdapter(vbkadapter);

            ListView valueLV = new ListView(mActivity);
            valueLV.setLayoutParams(new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 448), PurchaseUtils.getPXHeight(mActivity, 320)));
            valueLV.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity, "vir_bank_table"));
            valueLV.setDivider(null);

            // Returning true consumes every touch, so this list, like the key list, neither
            // scrolls nor reacts to taps; the 320-unit height therefore has to fit every row of
            // both adapters.
            valueLV.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            VirBankValueAdapter vbvAdapter = new VirBankValueAdapter(mActivity);
            valueLV.setAdapter(vbvAdapter);


            tableLL.addView(keyLV);
            tableLL.addView(valueLV);


            /* 第四段文字 */
            TextView text4 = new TextView(mActivity);
            LayoutParams text4Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            text4Lp.setMargins(PurchaseUtils.getPXWidth(mActivity, 52), PurchaseUtils.getPXHeight(mActivity, 25), 0, 0);
            text4.setLayoutParams(text4Lp);
            text4.setTextColor(Color.rgb(150, 150, 150));
            text4.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            text4.setText("");

            LinearLayout checkboxLL = new LinearLayout(mActivity);
            // Reuses text4's LayoutParams object, so changing its margins later would move both
            // text4 and this row.
            checkboxLL.setLayoutParams(text4Lp);
            checkboxLL.setOrientation(LinearLayout.HORIZONTAL);
            charitable = new CheckBox(mActivity);
            charitable.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            charitable.setTextColor(Color.rgb(150, 150, 150));
            charitable.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            charitable.setText("");
            // Starting checked matches the initial visibility: text5 shown and invoiceLL set to
            // GONE further down.
            charitable.setChecked(true);
            charitable.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A CheckBox toggles itself before its click listener runs, so forcing true
                    // here undoes the uncheck when the user taps an option that is already
                    // selected.
                    charitable.setChecked(true);
                    invoice.setChecked(false);
                    // The visibility checks keep the handler idempotent; tapping charitable again
                    // leaves text5 shown and the form hidden.
                    if (text5.getVisibility() == View.GONE) {
                        text5.setVisibility(View.VISIBLE);
                    }
                    if (invoiceLL.getVisibility() == View.VISIBLE) {
                        invoiceLL.setVisibility(View.GONE);
                    }
                }
            });
            invoice = new CheckBox(mActivity);
            LayoutParams invoiceLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            invoiceLp.setMargins(PurchaseUtils.getPXWidth(mActivity, 50), 0, 0, 0);
            invoice.setLayoutParams(invoiceLp);
            invoice.setTextColor(Color.rgb(150, 150, 150));
            invoice.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            invoice.setText("");
            invoice.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirror of the charitable handler: it selects invoice, hides text5 and shows
                    // the invoice form.
                    charitable.setChecked(false);
                    invoice.setChecked(true);
                    if (text5.getVisibility() == View.VISIBLE) {
                        text5.setVisibility(View.GONE);
                    }
                    if (invoiceLL.getVisibility() == View.GONE) {
                        invoiceLL.setVisibility(View.VISIBLE);
                    }
                }
            });


            text5 = new TextView(mActivity);
            LayoutParams text5Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            text5Lp.setMargins(PurchaseUtils.getPXWidth(mActivity, 52), PurchaseUtils.getPXHeight(mActivity, 25), 0, 0);
            text5.setLayoutParams(text5Lp);
            text5.setTextColor(Color.rgb(150, 150, 150));
            text5.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            text5.setText("");

            checkboxLL.addView(charitable);
            checkboxLL.addView(invoice);

            invoiceLL = new LinearLayout(mActivity);
            // Shares text5's LayoutParams object, so the form gets the same indent and top margin
            // as text5, which it replaces on screen.
            invoiceLL.setLayoutParams(text5Lp);
            invoiceLL.setOrientation(LinearLayout.VERTICAL);
            // The three edit fields are read only by the confirm handler, which takes their text
            // exactly as typed.
            realNameEdit = new EditText(mActivity);
            LayoutParams realNameEditLp = new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 1080), PurchaseUtils.getPXHeight(mActivity, 120));
            realNameEditLp.setMargins(0, PurchaseUtils.getPXHeight(mActivity, 25), 0, 0);
            realNameEdit.setLayoutParams(realNameEditLp);
            realNameEdit.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity, "edittext_bg"));
            realNameEdit.setHint(PurchaseUtils.getWords("enter_real_name"));
            realNameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            realNameEdit.setPadding(PurchaseUtils.getPXWidth(mActivity, 25), 0, 0, 0);
            realNameEdit.setSingleLine(true);

            addressEdit = new EditText(mActivity);
            LayoutParams addressEditLp = new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 1080), PurchaseUtils.getPXHeight(mActivity, 120));
            addressEditLp.setMargins(0, PurchaseUtils.getPXHeight(mActivity, 25), 0, 0);
            addressEdit.setLayoutParams(addressEditLp);
            addressEdit.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity, "edittext_bg"));
            addressEdit.setHint(PurchaseUtils.getWords("enter_mail_address"));
            addressEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            addressEdit.setPadding(PurchaseUtils.getPXWidth(mActivity, 25), 0, 0, 0);
            addressEdit.setSingleLine(true);

            zipCodeEdit = new EditText(mActivity);
            LayoutParams zipCodeEditLp = new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 1080), PurchaseUtils.getPXHeight(mActivity, 120));
            zipCodeEditLp.setMargins(0, PurchaseUtils.getPXHeight(mActivity, 25), 0, 0);
            zipCodeEdit.setLayoutParams(zipCodeEditLp);
            zipCodeEdit.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity, "edittext_bg"));
            zipCodeEdit.setHint(PurchaseUtils.getWords("enter_zip_code"));
            zipCodeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 42));
            zipCodeEdit.setPadding(PurchaseUtils.getPXWidth(mActivity, 25), 0, 0, 0);
            zipCodeEdit.setSingleLine(true);

            Button confirm = new Button(mActivity);
            LayoutParams confirmLp = new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 520), PurchaseUtils.getPXHeight(mActivity, 140));
            confirmLp.setMargins(0, PurchaseUtils.getPXHeight(mActivity, 25), 0, 0);
            confirm.setLayoutParams(confirmLp);
            confirm.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity, "invoice_button_bg"));
            confirm.setText("");
            confirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 50));
            confirm.setTextColor(Color.rgb(255, 68, 0));
            confirm.setPadding(0, 0, 0, 0);
            confirm.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No order serial means pay has not yet succeeded, so a toast is shown and no
                    // request is sent.
                    if (TextUtils.isEmpty(mOrderSn)) {
                        XinydToastUtil.showMessage(mActivity, "");
                    } else {
                        String realName = realNameEdit.getText().toString();
                        String address = addressEdit.getText().toString();
                        String areaCode = zipCodeEdit.getText().toString();
                        // Fields are checked in order and only the first empty one produces a
                        // toast; a request goes out only when all three contain text.
                        if (TextUtils.isEmpty(realName)) {
                            XinydToastUtil.showMessage(mActivity, "");
                        } else if (TextUtils.isEmpty(address)) {
                            XinydToastUtil.showMessage(mActivity, "");
                        } else if (TextUtils.isEmpty(areaCode)) {
                            XinydToastUtil.showMessage(mActivity, "\ufffd]\ufffd\ufffd\ufffd\ufffd\ufffd\u025e\ufffd\ufffd");
                        } else {
                            // This local Invoice shadows the invoice CheckBox field inside the
                            // else block, so the name here means the request object.
                            Invoice invoice = new Invoice();
                            invoice.setOrderSn(mOrderSn);
                            // The invoice type is sent as the fixed string "2" along with the
                            // typed details.
                            invoice.setInvoiceType("2");
                            invoice.setRealName(realName);
                            invoice.setAddress(address);
                            invoice.setAreaCode(areaCode);
                            // Shown only when not already showing, so a second tap while a request
                            // is pending does not show it twice.
                            if (loadingDialog != null && !loadingDialog.isShowing()) {
                                loadingDialog.show();
                            }
                            PurchaseRequest.recordInvoiceInfo(invoice, new OnRecordInvoiceInfoListener() {
                                @Override
                                public void onSuccess() {
                                    // Both callbacks post to the UI thread before touching the
                                    // dialog or the window, because views must be changed on that
                                    // thread.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                            // Removes the root of the whole hierarchy holding
                                            // mView, which closes the entire window; this requires
                                            // that the root was added through the activity's
                                            // window manager.
                                            mActivity.getWindowManager().removeView(mView.getRootView());
                                        }
                                    });
                                }

                                @Override
                                public void onFailed(int errorCode, final String errorMsg) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                            // On failure the server's message is shown and the
                                            // form stays open, and mOrderSn is kept, so the user
                                            // can correct the details and submit again.
                                            XinydToastUtil.showMessage(mActivity, errorMsg);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            });

            invoiceLL.addView(realNameEdit);
            invoiceLL.addView(addressEdit);
            invoiceLL.addView(zipCodeEdit);
            invoiceLL.addView(confirm);
            // The form starts hidden to match charitable being checked; only the invoice checkbox
            // handler reveals it.
            invoiceLL.setVisibility(View.GONE);

            // The order of these addView calls is the top-to-bottom order of the sections on
            // screen.
            main.addView(text1);
            main.addView(ll1);
            main.addView(ll2);
            main.addView(ll3);
            main.addView(ll4);

            main.addView(account4);
            main.addView(text2);
            main.addView(text3);
            main.addView(tableLL);
            main.addView(text4);
            main.addView(checkboxLL);
            main.addView(text5);
            main.addView(invoiceLL);

            // A ScrollView accepts only one direct child, so every section is placed in main first
            // and main is added here.
            payMethodSV.addView(main);

            Button pay = new Button(mActivity);
            LayoutParams payLp = new LayoutParams(PurchaseUtils.getPXWidth(mActivity, 1080), PurchaseUtils.getPXHeight(mActivity, 150));
            payLp.setMargins(0, PurchaseUtils.getPXHeight(mActivity, 25), 0, 0);
            pay.setLayoutParams(payLp);
            pay.setBackgroundDrawable(XinydPictureUtils.getDrawableFromResource(mActivity, "pay_button_background"));
            pay.setText("");
            pay.setTextSize(TypedValue.COMPLEX_UNIT_PX, PurchaseUtils.getPXHeight(mActivity, 50));
            pay.setTextColor(Color.WHITE);
            pay.setPadding(0, 0, 0, 0);
            pay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The dialog is shown before the request and dismissed at the end of
                        // onComplete, whatever the outcome.
                        if (loadingDialog != null && !loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                        // A new PayOrder is built on every click, so pressing pay again asks for a
                        // new order and may replace mOrderSn and the shown account.
                        PayOrder payOrder = new PayOrder();
                        payOrder.setPayMethod(mPayMethod);
                        payOrder.setServerId(mServerId);
                        payOrder.setGiftbagId(mGiftbagId);
                        payOrder.setPayAmount(mPayAmount);
                        payOrder.setCurrencyId(mCurrencyId);
                        payOrder.setCurrencyName(mCurrencyName);

                        PurchaseRequest.initialPayOrder(payOrder, new OnInitialPayOrderListener() {
                            @Override
                            public void onComplete(String res) {
                                try {
                                    JSONObject json = new JSONObject(res);
                                    // A reply without error_code falls back to -1 and is treated
                                    // as a failure, so only an explicit 0 counts as success.
                                    final int errorCode = json.optInt("error_code", -1);
                                    final String errorMsg = json.optString("error_msg", "");
                                    if (errorCode == 0) {
                                        // getJSONObject throws when data is missing; the catch
                                        // below then shows the exception message as a long toast.
                                        JSONObject data = json.getJSONObject("data");
                                        final String initialRes = data.optString("initial_res", "");
                                        final String orderSn = data.optString("order_sn", "");
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // An empty order_sn leaves any earlier mOrderSn in
                                                // place and stores nothing locally.
                                                if (!TextUtils.isEmpty(orderSn)) {
                                                    mOrderSn = orderSn;//获取order_sn
                                                    // The serial is recorded locally as soon as it
                                                    // arrives, before any invoice details are sent for
                                                    // it.
                                                    ExtraOrderDBManager.insertExtraOrder(orderSn);
                                                }

                                                XinydToastUtil.showMessage(mActivity, initialRes);
                                                // For example, an initial_res of "ACC 1234-5678"
                                                // shows as "12345678"; the full reply text is also
                                                // shown as a toast just above.
                                                accountContent.setText(getVirtualAccount(initialRes));
                                            }
                                        });
                                    } else {
                                        XinydToastUtil.showMessage(mActivity, errorMsg, Toast.LENGTH_LONG);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    XinydToastUtil.showMessage(mActivity, e.getMessage(), Toast.LENGTH_LONG);
                                }
                                // Runs after the success, error-code and exception paths alike, so
                                // the loading dialog is dismissed on every reply.
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            mainLL.addView(payMethodSV);
            mainLL.addView(pay);

            // Assigned only after the whole tree is built, which marks the build as done for the
            // guard at the top.
            mView = mainLL;
        }
    }

    /**
     * Returns the same root instance on every call; it is the vertical layout holding the scroll
     * area and the pay button.
     */
    public View getView() {
        return mView;
    }

    // keeps only the digits of the initial result as the virtual account number
    private String getVirtualAccount(String initial_res) {
        // Every character outside 0 to 9 is deleted, so "No. 12 34" becomes "1234" and text with
        // no digits becomes an empty string; the pay reply path always passes a non-null string,
        // since optString falls back to "".
        String regEx = "[^0-9]";
        Pattern p = Pattern.compile(regEx);
        return p.matcher(initial_res).replaceAll("").trim();
    }
}

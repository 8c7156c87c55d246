/*
 * Tests the horizontal virtual-account pay page end to end under Robolectric, against a local
 * PaymentServer. Each test opens HorizontalPayActivity with a fixed order in the intent and takes
 * the page from the views the activity added to its WindowManager. Widgets are reached by child
 * index or by a depth-first search for a widget class. pay and confirm click through the page,
 * then waitUntil runs the main looper until the loading dialog closes, because the HTTP answer
 * arrives on another thread. Checks then read the server's recorded orders and invoices, the
 * latest toast and the on-device order database.
 */
package com.bravalio.platform.android.newpay.horizontal.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalio.platform.android.newpay.horizontal.HorizontalPayActivity;
import com.bravalio.platform.android.utility.XinydUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import paystub.PaymentServer;

/**
 * Robolectric gives each test a fresh application and resets the shadow toasts and dialogs, so
 * database and toast checks see only that test's work.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualBankModelTest {
    private PaymentServer server;
    private Activity activity;
    private ViewGroup page;

    @Before
    public void startServer() throws Exception {
        // getWords reads through XinydUtils' context, so init must come before the port lookup.
        XinydUtils.init(RuntimeEnvironment.getApplication());
        // The server listens on the port taken from pay_server_url, so the app's own requests
        // reach it.
        server = new PaymentServer(URI.create(XinydUtils.getWords("pay_server_url")).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pageOpensInTheWindow() {
        open("9");
        // Many lookups here address the view tree by child index, so reordering the page's
        // children breaks these tests even if the page still works.
        assertEquals("808", ((TextView) ((ViewGroup) main().getChildAt(3)).getChildAt(1)).getText().toString());
        // find walks the tree depth-first in layout order, so index 0 to 2 are the name, address
        // and zip fields as they appear on the page.
        List<EditText> edits = find(page, EditText.class);
        assertEquals(XinydUtils.getWords("enter_real_name"), edits.get(0).getHint().toString());
        assertEquals(XinydUtils.getWords("enter_mail_address"), edits.get(1).getHint().toString());
        assertEquals(XinydUtils.getWords("enter_zip_code"), edits.get(2).getHint().toString());
        List<ListView> table = find(page, ListView.class);
        assertArrayEquals(array("vir_bank_keys"), items(table.get(0)));
        assertArrayEquals(array("vir_bank_values"), items(table.get(1)));
        TextView text1 = (TextView) main().getChildAt(0);
        assertEquals(XinydUtils.getWords("bank_text1"), text1.getText().toString());
        assertNotNull(text1.getCompoundDrawables()[0]);
        assertNotNull(((TextView) main().getChildAt(6)).getCompoundDrawables()[0]);
    }

    @Test
    public void invoiceChoiceSwitchesTheForm() {
        open("9");
        List<CheckBox> boxes = find(page, CheckBox.class);
        CheckBox charitable = boxes.get(0);
        CheckBox invoice = boxes.get(1);
        View invoiceForm = invoiceForm();
        // The text shown only for the charitable choice is expected to be the sibling directly
        // before the invoice form.
        View text5 = main().getChildAt(main().indexOfChild(invoiceForm) - 1);
        assertTrue(charitable.isChecked());
        assertEquals(View.GONE, invoiceForm.getVisibility());

        // The two boxes are expected to act as a mutually exclusive pair: checking one unchecks
        // the other and switches which block is visible.
        invoice.performClick();
        assertTrue(invoice.isChecked());
        assertFalse(charitable.isChecked());
        assertEquals(View.GONE, text5.getVisibility());
        assertEquals(View.VISIBLE, invoiceForm.getVisibility());

        charitable.performClick();
        assertTrue(charitable.isChecked());
        assertFalse(invoice.isChecked());
        assertEquals(View.VISIBLE, text5.getVisibility());
        assertEquals(View.GONE, invoiceForm.getVisibility());
    }

    @Test
    public void payCreatesTheOrderAndShowsTheAccount() {
        open("9");
        pay();
        // Exactly one order shows that a single click sent a single initial_pay_order request.
        assertEquals(1, server.orders.size());
        String orderSn = server.orders.keySet().iterator().next();
        Map<String, String> order = server.orders.get(orderSn);
        assertEquals("virtual_bank", order.get("pay_method"));
        assertEquals("7", order.get("server_id"));
        assertEquals("9", order.get("giftbag_id"));
        assertEquals("150", order.get("pay_amount"));
        assertEquals("1", order.get("currency_id"));
        assertEquals("TWD", order.get("currency_name"));

        String initialRes = ShadowToast.getTextOfLatestToast();
        assertTrue(initialRes.contains("virtual account"));
        // The account number is the run of digits in the toast. With the server's first order, the
        // format 62%012d gives 62000000000001, and that must be the text of the account view.
        assertEquals(initialRes.replaceAll("[^0-9]", ""), account().getText().toString());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("extra_order.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor rows = db.rawQuery("SELECT order_sn FROM extra_order", null);
        assertTrue(rows.moveToFirst());
        assertEquals(orderSn, rows.getString(0));
        // Checked after moveToFirst so that a duplicate insert of the same order number would also
        // fail this test.
        assertEquals(1, rows.getCount());
        rows.close();
        db.close();
    }

    @Test
    public void refusedOrderIsToastedAndNotKept() {
        // putExtra with a null String stores null, so getStringExtra returns null and post leaves
        // giftbag_id out of the body. The server checks fields in a fixed order and names the
        // first one missing.
        open(null);
        pay();
        assertEquals("missing giftbag_id", ShadowToast.getTextOfLatestToast());
        assertTrue(server.orders.isEmpty());
        assertEquals("", account().getText().toString());
        // The database file must not exist at all, which shows that a refused order never reaches
        // the insert.
        assertFalse(activity.getDatabasePath("extra_order.db").exists());
    }

    @Test
    public void paperInvoiceIsRecordedForTheOrderAndThePageCloses() {
        open("9");
        pay();
        String orderSn = server.orders.keySet().iterator().next();
        fillInvoice("Lin Mei", "12 Harbor Road", "806");
        // The click shows a loading dialog. The test waits for it to close, which happens only
        // after the invoice answer has been handled.
        confirm().performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        Map<String, String> invoice = server.invoices.get(orderSn);
        assertEquals("2", invoice.get("invoice_type"));
        assertEquals("Lin Mei", invoice.get("real_name"));
        assertEquals("12 Harbor Road", invoice.get("address"));
        assertEquals("806", invoice.get("area_code"));
        // After a successful invoice the page view is removed from the window.
        assertFalse(windowViews().contains(page));
    }

    @Test
    public void confirmChecksTheOrderAndFieldsBeforeSending() {
        open("9");
        fillInvoice("Lin Mei", "12 Harbor Road", "806");
        // Before pay there is no order number, so the confirm click must stop with a toast and
        // never open a loading dialog.
        confirm().performClick();
        assertNotNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        pay();
        // Clears the pay toast so the next assertNotNull proves that confirm made a new one.
        ShadowToast.reset();
        fillInvoice("Lin Mei", "12 Harbor Road", "");
        confirm().performClick();
        assertNotNull(ShadowToast.getLatestToast());
        // The latest dialog is still the closed one from pay, which shows that the empty zip code
        // stopped confirm before any new dialog stayed open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.invoices.isEmpty());
    }

    @Test
    public void unreachableServerIsToastedAndThePageKept() {
        open("9");
        pay();
        fillInvoice("Lin Mei", "12 Harbor Road", "806");
        // With the server stopped, the connection fails. The ConnectException text reaches the
        // toast through the error JSON that send builds.
        server.stop();
        confirm().performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connect"));
        assertTrue(windowViews().contains(page));
    }

    private void open(String giftbagId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HorizontalPayActivity.class)
                .putExtra("pay_method", "virtual_bank").putExtra("currency_id", "1").putExtra("currency_name", "TWD")
                .putExtra("pay_amount", "150").putExtra("server_id", "7").putExtra("giftbag_id", giftbagId);
        // setup drives the activity through create, start and resume, so onCreate has already
        // added the page.
        activity = Robolectric.buildActivity(HorizontalPayActivity.class, intent).setup().get();
        // the page is added in onCreate, before the activity's own window
        page = (ViewGroup) windowViews().get(0);
        // Confirms that the page really is a separate window view and not the activity's content.
        assertTrue(page != activity.getWindow().getDecorView());
    }

    private void pay() {
        // The pay control is expected to be the page's second child.
        page.getChildAt(1).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog must carry the loading string as its first text.
        assertEquals(XinydUtils.getWords("loading"), find(loading.getWindow().getDecorView(), TextView.class).get(0).getText().toString());
        waitUntil(() -> !loading.isShowing());
    }

    private void fillInvoice(String realName, String address, String zipCode) {
        List<EditText> edits = find(page, EditText.class);
        edits.get(0).setText(realName);
        edits.get(1).setText(address);
        edits.get(2).setText(zipCode);
    }

    private ViewGroup main() {
        // The main column is the first child of the page's first child; the checks below index
        // into it.
        return (ViewGroup) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
    }

    private ViewGroup invoiceForm() {
        // The invoice form is found as the parent of the first text field, so it must contain all
        // three fields directly.
        return (ViewGroup) find(page, EditText.class).get(0).getParent();
    }

    private Button confirm() {
        // The confirm button is the fourth child of the form, right after the three text fields.
        return (Button) invoiceForm().getChildAt(3);
    }

    private TextView account() {
        return (TextView) ((ViewGroup) main().getChildAt(1)).getChildAt(1);
    }

    private List<View> windowViews() {
        // The shadow window manager lists the views added through addView, in the order they were
        // added.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    private String[] array(String name) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(name, "array", activity.getPackageName()));
    }

    private static String[] items(ListView list) {
        String[] items = new String[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            // Reads items through the adapter, so the check covers the rows supplied even if the
            // ListView has not laid them all out.
            items[i] = (String) list.getAdapter().getItem(i);
        }
        return items;
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The view itself is checked before its children, which gives pre-order results.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    // the requests answer on their own thread and post back to the main looper
    private static void waitUntil(BooleanSupplier done) {
        // Gives each wait up to 10 seconds, enough to cover the 15-second timeouts only when the
        // server answers or refuses quickly.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling the main looper runs callbacks posted from the worker thread, such as
            // dismissing the dialog, which would otherwise never run in a paused-looper test.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with a plain assertion when the deadline passes and the condition still does not
        // hold.
        assertTrue(done.getAsBoolean());
    }
}

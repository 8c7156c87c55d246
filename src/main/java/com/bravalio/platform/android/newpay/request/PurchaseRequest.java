/*
 * Sends form-encoded POST requests to the payment server and hands the raw answers to listeners.
 * initialPayOrder and recordInvoiceInfo each flatten a model into an ordered key map. For each
 * call, send starts a new thread that builds the URL from the pay_server_url string and runs the
 * blocking post. The listener runs on that worker thread, so callers must move back to the UI
 * thread before touching views. recordInvoiceInfo adds a JSON step that turns the answer into
 * either success or a numbered failure.
 */
package com.bravalio.platform.android.newpay.request;

import com.bravalio.platform.android.newpay.model.Invoice;
import com.bravalio.platform.android.newpay.model.PayOrder;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/* 支付服务器的请求, 在后台线程里发送, 结果在同一线程回调 */
public class PurchaseRequest {

    /**
     * Receives the whole response body, or the error JSON that send builds. initialPayOrder passes
     * this on unparsed for the caller to read.
     */
    public interface OnInitialPayOrderListener {
        void onComplete(String res);
    }

    public interface OnRecordInvoiceInfoListener {
        void onSuccess();

        void onFailed(int errorCode, String errorMsg);
    }

    public static void initialPayOrder(PayOrder payOrder, OnInitialPayOrderListener listener) {
        // LinkedHashMap keeps insertion order, so the body fields go out in the order they are put
        // here.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("pay_method", payOrder.getPayMethod().getId());
        params.put("server_id", payOrder.getServerId());
        params.put("giftbag_id", payOrder.getGiftbagId());
        params.put("pay_amount", payOrder.getPayAmount());
        params.put("currency_id", payOrder.getCurrencyId());
        params.put("currency_name", payOrder.getCurrencyName());
        send("initial_pay_order", params, listener);
    }

    public static void recordInvoiceInfo(Invoice invoice, final OnRecordInvoiceInfoListener listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("order_sn", invoice.getOrderSn());
        params.put("invoice_type", invoice.getInvoiceType());
        params.put("real_name", invoice.getRealName());
        params.put("address", invoice.getAddress());
        params.put("area_code", invoice.getAreaCode());
        // Wraps the caller's listener so that the raw answer is parsed into onSuccess or onFailed
        // on the worker thread.
        send("record_invoice_info", params, new OnInitialPayOrderListener() {
            @Override
            public void onComplete(String res) {
                try {
                    JSONObject json = new JSONObject(res);
                    // Only error_code 0 counts as success. A body with no error_code reads as -1
                    // and fails; for example, {"error_code":1,"error_msg":"missing area_code"}
                    // gives onFailed(1, "missing area_code").
                    int errorCode = json.optInt("error_code", -1);
                    if (errorCode == 0) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed(errorCode, json.optString("error_msg", ""));
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON object, such as an HTML error page, is reported as
                    // code -1 with the exception text.
                    listener.onFailed(-1, e.toString());
                }
            }
        });
    }

    /* 把服务器的 JSON 回答交给 listener; 网络出错时回答一个带 error_msg 的 JSON */
    private static void send(String path, final Map<String, String> params, final OnInitialPayOrderListener listener) {
        // The path is appended directly, so the resource value must end with any separating slash.
        final String url = XinydUtils.getWords("pay_server_url") + path;
        // Each call gets its own thread, so answers from two calls made close together can arrive
        // in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String res;
                try {
                    res = post(url, params);
                } catch (IOException e) {
                    // JSONObject.quote escapes the exception text so the result stays valid JSON.
                    // recordInvoiceInfo then turns it into onFailed(-1, message).
                    res = "{\"error_code\":-1,\"error_msg\":" + JSONObject.quote(e.toString()) + "}";
                }
                // Runs exactly once on this worker thread, after post returns or throws an
                // IOException.
                listener.onComplete(res);
            }
        }).start();
    }

    private static String post(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A null value drops the whole pair, and '&' is written only between pairs that were
            // written. For example, {pay_method=virtual_bank, giftbag_id=null, pay_amount=150}
            // gives pay_method=virtual_bank&pay_amount=150.
            if (param.getValue() != null) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Only values are URL-encoded; keys are written as they are, which works because
                // every key here is a plain constant.
                body.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // A connect or read that takes longer than 15 seconds throws SocketTimeoutException,
            // an IOException, and so becomes the error JSON in send.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws an IOException here for an HTTP status of 400 or above, so
            // server error statuses also reach the listener as error JSON.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) != -1) {
                res.write(buffer, 0, n);
            }
            in.close();
            // Always decoded as UTF-8, whatever charset the response headers name.
            return res.toString("UTF-8");
        } finally {
            // Runs on both the success path and the exception path, which releases the connection
            // either way.
            conn.disconnect();
        }
    }
}

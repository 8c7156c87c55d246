/*
 * Stand-in for the payment (billing) server, which is not rebuilt here: a plain HTTP server on the
 * JDK's com.sun.net.httpserver that creates unpaid orders and records paper invoices for them.
 * Start it alone with: java stubs/paystub/PaymentServer.java 8086
 */
package paystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PaymentServer {
    private static final String[] ORDER_FIELDS = {"pay_method", "server_id", "giftbag_id", "pay_amount", "currency_id", "currency_name"};
    private static final String[] INVOICE_FIELDS = {"invoice_type", "real_name", "address", "area_code"};

    /** order number -> the order's fields */
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    /** order number -> the invoice's fields */
    public final Map<String, Map<String, String>> invoices = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final HttpServer server;

    public PaymentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/initial_pay_order", exchange -> answer(exchange, initialPayOrder(form(exchange))));
        server.createContext("/record_invoice_info", exchange -> answer(exchange, recordInvoiceInfo(form(exchange))));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String initialPayOrder(Map<String, String> order) {
        String missing = missing(order, ORDER_FIELDS);
        if (missing != null) {
            return json(1, "missing " + missing, null, null);
        }
        int n = counter.incrementAndGet();
        String orderSn = String.format("VB%08d", n);
        String account = String.format("62%012d", n);
        orders.put(orderSn, order);
        return json(0, "", orderSn, "Unpaid order: transfer to virtual account " + account);
    }

    private String recordInvoiceInfo(Map<String, String> invoice) {
        String orderSn = invoice.get("order_sn");
        if (orderSn == null || !orders.containsKey(orderSn)) {
            return json(2, "unknown order", null, null);
        }
        String missing = missing(invoice, INVOICE_FIELDS);
        if (missing != null) {
            return json(1, "missing " + missing, null, null);
        }
        invoices.put(orderSn, invoice);
        return json(0, "", null, null);
    }

    private static String missing(Map<String, String> fields, String[] names) {
        for (String name : names) {
            if (fields.get(name) == null || fields.get(name).isEmpty()) {
                return name;
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String json(int errorCode, String errorMsg, String orderSn, String initialRes) {
        String data = orderSn == null ? "{}" : "{\"order_sn\":" + quote(orderSn) + ",\"initial_res\":" + quote(initialRes) + "}";
        return "{\"error_code\":" + errorCode + ",\"error_msg\":" + quote(errorMsg) + ",\"data\":" + data + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new PaymentServer(Integer.parseInt(args[0]));
        System.out.println("payment stand-in listening on 127.0.0.1:" + args[0]);
    }
}

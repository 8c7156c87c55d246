/*
 * Holds the pay method id that PurchaseRequest sends as pay_method.
 */
package com.bravalio.platform.android.newpay.model;

/* 订单所用的支付方式 */
public class PayMethod {
    private String id;

    public PayMethod(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

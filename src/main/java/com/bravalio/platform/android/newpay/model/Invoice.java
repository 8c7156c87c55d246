/*
 * Holds the invoice details that PurchaseRequest.recordInvoiceInfo sends, each field under its own
 * form key. A field left null is dropped from the request rather than sent empty.
 */
package com.bravalio.platform.android.newpay.model;

/* 一个订单的发票信息 */
public class Invoice {
    /**
     * Sent as order_sn; ties the invoice to an order number already returned for an initial pay
     * order.
     */
    private String orderSn;
    private String invoiceType;
    private String realName;
    private String address;
    private String areaCode;

    public String getOrderSn() {
        return orderSn;
    }

    public void setOrderSn(String orderSn) {
        this.orderSn = orderSn;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }
}

/*
 * Holds the order that PurchaseRequest.initialPayOrder sends. Each field goes out under its own
 * form key, in a fixed order, and null fields are left out of the body.
 */
package com.bravalio.platform.android.newpay.model;

/* 发往支付服务器的订单 */
public class PayOrder {
    /**
     * Must be set before initialPayOrder, which calls getId on it without a null check.
     */
    private PayMethod payMethod;
    private String serverId;
    private String giftbagId;
    private String payAmount;
    private String currencyId;
    private String currencyName;

    public PayMethod getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getGiftbagId() {
        return giftbagId;
    }

    public void setGiftbagId(String giftbagId) {
        this.giftbagId = giftbagId;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }
}

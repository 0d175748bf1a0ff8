/*
 * A mutable holder with no checks on its values, so fields start as null, 0 or false until set. It
 * has no equals or hashCode of its own, so two orders compare by identity.
 */
package com.ey.sdk.base.model;

/**
 * One purchase: what the game asked for and what the store answered.
 */
public class EasyOrder {
    private String productID;
    /**
     * Write-only here: it can be set, but this class has no getter for it.
     */
    private String productName;
    /**
     * Also write-only, like productName.
     */
    private String productDesc;
    /**
     * A whole int, so a fractional amount cannot be held as is.
     */
    private int price;
    private String cpOrderID;
    private String chOrderID;
    private String offerToken;
    private String token;
    /**
     * Kept as text, not as a number.
     */
    private String code;
    private String msg;
    /**
     * Free text; nothing here checks its format.
     */
    private String currency;
    private String productType;
    /**
     * False on a new order until setState(true) is called.
     */
    private boolean state;

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getCpOrderID() {
        return cpOrderID;
    }

    public void setCpOrderID(String cpOrderID) {
        this.cpOrderID = cpOrderID;
    }

    public String getChOrderID() {
        return chOrderID;
    }

    public void setChOrderID(String chOrderID) {
        this.chOrderID = chOrderID;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public void setOfferToken(String offerToken) {
        this.offerToken = offerToken;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}

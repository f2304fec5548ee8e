/*
 * A plain data holder that joins a user's identity with one redemption entry, so one row of the
 * owner's pending list can be drawn and acted on from a single object. It has an empty constructor
 * and a getter and setter per field for reflection-based mapping. Every value, amounts and coin
 * counts included, is kept as a String.
 */
package com.rennoto.calculateandearn.entity;

/**
 * One redemption awaiting the owner's payout: the user's details with their history entry.
 */
public class AdminProcessing {
    private String uid;
    private String receiptId;
    private String time;
    private String phoneNumber;
    private String status;
    /**
     * The amount is already formatted text, such as 950.00 in the owner's table, so no arithmetic
     * is done on it here.
     */
    private String money;
    private String type;
    private String redeemedCoins;
    private String name;

    public AdminProcessing() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRedeemedCoins() {
        return redeemedCoins;
    }

    public void setRedeemedCoins(String redeemedCoins) {
        this.redeemedCoins = redeemedCoins;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

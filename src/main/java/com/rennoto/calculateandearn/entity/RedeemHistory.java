/*
 * Records one redemption as a mutable bean built empty and filled through setters: receipt id,
 * date, coin count, money, payment mode, a processing flag and a cycle start and end. Equality and
 * hashing use only the cycle start and end, so two redemptions with different receipt ids but the
 * same cycle count as the same entry.
 */
package com.rennoto.calculateandearn.entity;

import java.util.Objects;

public class RedeemHistory {
   private String receiptId;
   private String redeemDate;
   private int redeemedCoin;
   private String money;
   private String paymentMode;
   private boolean underProcess;
   private String cycleStart;
   private String cycleEnd;

    public String getMoney() {
        return money;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public int getRedeemedCoin() {
        return redeemedCoin;
    }

    public void setRedeemedCoin(int redeemedCoin) {
        this.redeemedCoin = redeemedCoin;
    }

    public String getRedeemDate() {
        return redeemDate;
    }

    public void setRedeemDate(String redeemDate) {
        this.redeemDate = redeemDate;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public boolean isUnderProcess() {
        return underProcess;
    }

    public void setUnderProcess(boolean underProcess) {
        this.underProcess = underProcess;
    }

    public String getCycleStart() {
        return cycleStart;
    }

    public void setCycleStart(String cycleStart) {
        this.cycleStart = cycleStart;
    }

    public String getCycleEnd() {
        return cycleEnd;
    }

    public void setCycleEnd(String cycleEnd) {
        this.cycleEnd = cycleEnd;
    }

    /**
     * Calls equals on this object's cycleStart and cycleEnd directly, so both must be non-null on
     * the left-hand object or a NullPointerException is thrown. The other object's fields may be
     * null.
     */
    @Override
    public boolean equals(Object o) {
        if(this==o)return true;
        if(o==null || getClass()!=o.getClass())return false;
        RedeemHistory that = (RedeemHistory) o;
        return cycleStart.equals(that.cycleStart) && cycleEnd.equals(that.cycleEnd);
    }

    /**
     * Objects.hash accepts null fields, so hashing works before the cycle is set.
     */
    @Override
    public int hashCode() {
        return Objects.hash(cycleStart,cycleEnd);
    }
}

/*
 * Holds one entry of a user's history as a mutable bean with getters and setters. It has two
 * filling constructors that set different fields: one sets an earned coin count, type, time and
 * receipt id, and the other sets redemption details and a cycle. Equality and hash code depend
 * only on receiptId.
 */
package com.rennoto.calculateandearn.entity;

import java.util.Objects;

public class History {

        private String reason;
        private String receiptId;
        private int earnedCoin;
        private String type;
        private String time;
        /**
         * Redeemed coins and money are strings here, unlike the int earnedCoin.
         */
        private String redeemedCoins, status,money, cycleStart, cycleEnd;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public History() {
    }


    /**
     * Two entries are equal when their receipt ids are equal, including when both are null, so any
     * two entries built with the redemption constructor compare equal until receiptId is set. The
     * getClass() check keeps a subclass instance from ever equalling a plain History.
     */
    @Override
    public boolean equals(Object o) {
       if(this==o)return true;
       if(o==null || getClass() != o.getClass())return false;
        History history = (History) o;
        return Objects.equals(receiptId, history.receiptId);
    }

    /**
     * Hashes the single field that equals uses, which keeps the two consistent. Changing receiptId
     * while an entry sits in a hash-based collection leaves it under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(receiptId);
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
     * Leaves redeemedCoins, status, money, reason and both cycle fields null.
     */
    public History(int earnedCoin, String type, String time,String receiptId) {

            this.earnedCoin = earnedCoin;
            this.type = type;
            this.time = time;
            this.receiptId =receiptId;

        }
        /**
         * Parameter order differs from field order: money comes before status, and startCycle and
         * endCycle go to cycleStart and cycleEnd. earnedCoin stays 0 and receiptId stays null.
         */
        public History(String redeemedCoins, String money, String status, String time, String type,String startCycle,String endCycle) {
            this.redeemedCoins = redeemedCoins;
            this.status = status;
            this.money = money;
            this.time = time;
            this.type = type;
            this.cycleStart =startCycle;
            this.cycleEnd =endCycle;
        }

    /**
     * reason is not part of the printed text.
     */
    @Override
    public String toString() {
        return "History{" +
                "receiptId='" + receiptId + '\'' +
                ", earnedCoin=" + earnedCoin +
                ", type='" + type + '\'' +
                ", time='" + time + '\'' +
                ", redeemedCoins='" + redeemedCoins + '\'' +
                ", status='" + status + '\'' +
                ", money='" + money + '\'' +
                ", cycleStart='" + cycleStart + '\'' +
                ", cycleEnd='" + cycleEnd + '\'' +
                '}';
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getMoney() {
            return money;
        }

        public void setMoney(String money) {
            this.money = money;
        }

        public String getRedeemedCoins() {
            return redeemedCoins;
        }

        public void setRedeemedCoins(String redeemedCoins) {
            this.redeemedCoins = redeemedCoins;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getEarnedCoin() {
            return earnedCoin;
        }

        public void setEarnedCoin(int earnedCoin) {
            this.earnedCoin = earnedCoin;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }

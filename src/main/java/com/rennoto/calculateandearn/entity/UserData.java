/*
 * Holds a user's full profile as a mutable bean. It covers identity and contact fields, referral
 * codes, coin balances and totals, redemption and rank figures, login details, and lists of
 * History, RedeemHistory, FeedBack and RefrralRefrence entries. Each field is read and written
 * through its own getter and setter. The lists are stored and returned by reference, so a caller
 * holding one shares it with this object. Equality and hashing use uid and phone number only.
 */
package com.rennoto.calculateandearn.entity;

import java.util.List;
import java.util.Objects;

public class UserData {
   private String uid;
   private String name;
   private String phoneNumber;
   private String joinDate;
   private String myRefrralCode;
   private String appliedRefrralcode;
   /**
    * Current balance as an int; nothing in this class keeps it in step with the totals below.
    */
   private int coins;
   private int totalRedeemedCoins;
   private int totalEarnedSoFar;
   private String lastRedeemedOn;
   private int lastRedeemedCoin;
   private int leaderBoardRank;
   private int totalEarnedInWeek;
   /**
    * A per-user value held separately from the MINIMUM_TO_DEBIT constant; this class does not link
    * the two.
    */
   private int minimumToDebit;
   private String lastLoggedIn;
   private String lastAppOpenTime;
   private String loggedInDeviceName;
   /**
    * These lists stay null until their setters are called, because no default list is created.
    */
   private List<History>history;
   private List<RedeemHistory>redeemHistory;
   private List<FeedBack> feedBack;
   private List<RefrralRefrence>refrralRefrence;
   /**
    * Defaults to 0 until set.
    */
   private int weeklyLimit;

   public String getLastAppOpenTime() {
      return lastAppOpenTime;
   }

   public void setLastAppOpenTime(String lastAppOpenTime) {
      this.lastAppOpenTime = lastAppOpenTime;
   }

   public int getWeeklyLimit() {
      return weeklyLimit;
   }

   public void setWeeklyLimit(int weeklyLimit) {
      this.weeklyLimit = weeklyLimit;
   }

   /**
    * Requires uid and phoneNumber to be non-null on this object, since equals is called on them
    * directly. All other fields, including coins and the lists, are ignored.
    */
   @Override
   public boolean equals(Object o) {
      if(this==o)return true;
      if(o==null || getClass()!=o.getClass())return false;
      UserData userData = (UserData) o;
      return uid.equals(userData.uid)&&phoneNumber.equals(userData.phoneNumber);
   }

   /**
    * Objects.hash over the same two fields keeps hashCode consistent with equals. Changing uid or
    * phone number while the object is in a hash-based collection makes it unreachable there.
    */
   @Override
   public int hashCode() {
      return Objects.hash(uid, phoneNumber);
   }

   public List<History> getHistory() {
      return history;
   }

   /**
    * Keeps the caller's list reference, so later changes to that list show through getHistory.
    */
   public void setHistory(List<History> history) {
      this.history = history;
   }

   public String getUid() {
      return uid;
   }

   public void setUid(String uid) {
      this.uid = uid;
   }

   public int getTotalEarnedSoFar() {
      return totalEarnedSoFar;
   }

   public void setTotalEarnedSoFar(int totalEarnedSoFar) {
      this.totalEarnedSoFar = totalEarnedSoFar;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getPhoneNumber() {
      return phoneNumber;
   }

   public void setPhoneNumber(String phoneNumber) {
      this.phoneNumber = phoneNumber;
   }

   public String  getJoinDate() {
      return joinDate;
   }

   public void setJoinDate(String joinDate) {
      this.joinDate = joinDate;
   }

   public String getMyRefrralCode() {
      return myRefrralCode;
   }

   public void setMyRefrralCode(String myRefrralCode) {
      this.myRefrralCode = myRefrralCode;
   }

   public String getAppliedRefrralcode() {
      return appliedRefrralcode;
   }

   public void setAppliedRefrralcode(String appliedRefrralcode) {
      this.appliedRefrralcode = appliedRefrralcode;
   }

   public int getCoins() {
      return coins;
   }

   public void setCoins(int coins) {
      this.coins = coins;
   }

   public int getTotalRedeemedCoins() {
      return totalRedeemedCoins;
   }

   public void setTotalRedeemedCoins(int totalRedeemedCoins) {
      this.totalRedeemedCoins = totalRedeemedCoins;
   }

   public String getLastRedeemedOn() {
      return lastRedeemedOn;
   }

   public void setLastRedeemedOn(String lastRedeemedOn) {
      this.lastRedeemedOn = lastRedeemedOn;
   }

   public int getLastRedeemedCoin() {
      return lastRedeemedCoin;
   }

   public void setLastRedeemedCoin(int lastRedeemedCoin) {
      this.lastRedeemedCoin = lastRedeemedCoin;
   }

   public int getLeaderBoardRank() {
      return leaderBoardRank;
   }

   public void setLeaderBoardRank(int leaderBoardRank) {
      this.leaderBoardRank = leaderBoardRank;
   }

   public int getTotalEarnedInWeek() {
      return totalEarnedInWeek;
   }

   public void setTotalEarnedInWeek(int totalEarnedInWeek) {
      this.totalEarnedInWeek = totalEarnedInWeek;
   }

   public int getMinimumToDebit() {
      return minimumToDebit;
   }

   public void setMinimumToDebit(int minimumToDebit) {
      this.minimumToDebit = minimumToDebit;
   }

   public String getLastLoggedIn() {
      return lastLoggedIn;
   }

   public void setLastLoggedIn(String lastLoggedIn) {
      this.lastLoggedIn = lastLoggedIn;
   }

   public String getLoggedInDeviceName() {
      return loggedInDeviceName;
   }

   public void setLoggedInDeviceName(String loggedInDeviceName) {
      this.loggedInDeviceName = loggedInDeviceName;
   }

   public List<RedeemHistory> getRedeemHistory() {
      return redeemHistory;
   }

   /**
    * Same sharing rule as setHistory; since RedeemHistory equality is by cycle, list lookups such
    * as contains match on cycle start and end.
    */
   public void setRedeemHistory(List<RedeemHistory> redeemHistory) {
      this.redeemHistory = redeemHistory;
   }

   public List<FeedBack> getFeedBack() {
      return feedBack;
   }

   public void setFeedBack(List<FeedBack> feedBack) {
      this.feedBack = feedBack;
   }

   public List<RefrralRefrence> getRefrralRefrence() {
      return refrralRefrence;
   }

   public void setRefrralRefrence(List<RefrralRefrence> refrralRefrence) {
      this.refrralRefrence = refrralRefrence;
   }

   /**
    * Leaves out uid, totalEarnedSoFar, lastAppOpenTime, history and weeklyLimit. joinDate,
    * lastRedeemedOn and lastLoggedIn print without quotes although they are strings. redeemHistory
    * entries print in Object's default form, because RedeemHistory has no toString.
    */
   @Override
   public String toString() {
      return "UserData{" +
              "name='" + name + '\'' +
              ", phoneNumber='" + phoneNumber + '\'' +
              ", joinDate=" + joinDate +
              ", myRefrralCode='" + myRefrralCode + '\'' +
              ", appliedRefrralcode='" + appliedRefrralcode + '\'' +
              ", coins=" + coins +
              ", totalRedeemedCoins=" + totalRedeemedCoins +
              ", lastRedeemedOn=" + lastRedeemedOn +
              ", lastRedeemedCoin=" + lastRedeemedCoin +
              ", leaderBoardRank=" + leaderBoardRank +
              ", totalEarnedInWeek=" + totalEarnedInWeek +
              ", minimumToDebit=" + minimumToDebit +
              ", lastLoggedIn=" + lastLoggedIn +
              ", loggedInDeviceName='" + loggedInDeviceName + '\'' +
              ", redeemHistory=" + redeemHistory +
              ", feedBack=" + feedBack +
              ", refrralRefrence=" + refrralRefrence +
              '}';
   }
}

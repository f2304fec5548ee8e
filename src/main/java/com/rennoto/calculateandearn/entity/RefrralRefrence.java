/*
 * Holds one referral record of name, login time and phone number, all strings. It can be built
 * empty and filled through setters, or built whole with the three-argument constructor. It defines
 * no equals or hashCode, so instances compare by identity.
 */
package com.rennoto.calculateandearn.entity;

public class RefrralRefrence {
    private String name;
    private String refrralLoginTime;
    private String phoneNumber;


    public RefrralRefrence() {
    }

    public RefrralRefrence(String name, String refrralLoginTime, String phoneNumber) {
        this.name = name;
        this.refrralLoginTime = refrralLoginTime;
        this.phoneNumber = phoneNumber;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name =name;
    }

    public String getRefrralLoginTime(){
        return refrralLoginTime;
    }

    public void setRefrralLoginTime(String refrralLoginTime){
        this.refrralLoginTime =refrralLoginTime;
    }

    public String getPhoneNumber(){
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber){
        this.phoneNumber =phoneNumber;
    }

}

/*
 * A plain data holder with an empty constructor and one getter and setter per field, the form that
 * a snapshot-to-object mapping fills by reflection. Every field, the time included, is kept as a
 * String.
 */
package com.rennoto.calculateandearn.entity;

/**
 * A user's feedback as the owner's list shows it, tagged with its author.
 */
public class AdminFeedback {
    private String uid;
    private String name;
    private String message;
    private String feedBackTime;

    /**
     * The mapper needs this constructor because it creates the object before calling the setters.
     */
    public AdminFeedback() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFeedBackTime() {
        return feedBackTime;
    }

    public void setFeedBackTime(String feedBackTime) {
        this.feedBackTime = feedBackTime;
    }
}

package com.rennoto.calculateandearn.entity;

/**
 * One feedback message of a user. An owner's reply is stored inside the message, after a marker.
 */
public class FeedBack {
    private String message;
    private String feedBackTime;

    public FeedBack() {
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

/*
 * Holds a winners result: a date, a list of winner strings, a list of integers named skip, and the
 * flags allCompleted and showData, each with its own accessor pair. The fields are
 * package-private, so other classes in the entity package can also reach them without the
 * accessors.
 */
package com.rennoto.calculateandearn.entity;

import java.util.List;

public class Winners {
    boolean allCompleted;
    List<Integer> skip;
  boolean showData;
  String date;
  List<String>winners;

    public boolean isAllCompleted() {
        return allCompleted;
    }

    public void setAllCompleted(boolean allCompleted) {
        this.allCompleted = allCompleted;
    }

    public List<Integer> getSkip() {
        return skip;
    }

    public void setSkip(List<Integer> skip) {
        this.skip = skip;
    }

    public boolean isShowData() {
        return showData;
    }

    public void setShowData(boolean showData) {
        this.showData = showData;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<String> getWinners() {
        return winners;
    }

    public void setWinners(List<String> winners) {
        this.winners = winners;
    }


    /**
     * Prints only showData, date and winners; allCompleted and skip are left out.
     */
    @Override
    public String toString() {
        return "Winners{" +
                "showData=" + showData +
                ", date='" + date + '\'' +
                ", winners=" + winners +
                '}';
    }
}

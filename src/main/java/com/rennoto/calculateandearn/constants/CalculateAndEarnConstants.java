/*
 * Holds app-wide constants: a channel id, name and description, string keys for named values, a
 * question limit, a debit minimum and two placement ids. Each is a static final value with no
 * behaviour attached.
 */
package com.rennoto.calculateandearn.constants;

public final class CalculateAndEarnConstants {

    public final static String CHANNEL_ID="calculateandearn";
    public final static  String CHANNEL_NAME="CALCULATE AND EARN";
    public final static String CHANNEL_DESC="";

    public final static String NAME="name";
    public static final String PHONE_NUMBER="phoneNumber";
    public static final String REFRRAL_CODE="refrralCode";
    public static final String GAME_TYPE="GAME_TYPE";
    /**
     * The key's text is "TIME", not the constant's name.
     */
    public static final String TIME_IN_SEC="TIME";
    public static final String BUTTON_VALUE ="buttonValue";
    public static final int QUESTION_LIMIT=40;
    public static final int MINIMUM_TO_DEBIT =500000;

    public static final String FB_BANNER="YOUR_FB_BANNER_PLACEMENT_ID";
    public static final String FB_INTER="YOUR_FB_INTERSTITIAL_PLACEMENT_ID";

}

// Stand-in for the Audience Network ads SDK: no ad server. The only error it reports is NO_FILL,
// from an interstitial whose load finds no ad to serve.
package com.facebook.ads;

public class AdError {

    public static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}

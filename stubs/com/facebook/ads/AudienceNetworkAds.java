// Stand-in for the Audience Network ads SDK: no ad server, so there is nothing to initialise.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}

// Stand-in for the Audience Network ads SDK: no ad server, and the stand-in ads never fail, so no
// error is ever made.
package com.facebook.ads;

public class AdError {

    private AdError() {
    }
}

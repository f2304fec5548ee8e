// Stand-in for the Audience Network ads SDK: no ad server; the ad passed to listener callbacks.
package com.facebook.ads;

public interface Ad {
}

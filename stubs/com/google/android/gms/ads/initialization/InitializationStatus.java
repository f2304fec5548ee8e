// Stand-in for the Google Mobile Ads SDK: no ad server; the status passed on completion carries
// nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

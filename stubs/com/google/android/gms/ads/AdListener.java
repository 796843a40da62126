// Plain stand-in for the ads SDK's banner listener (ad services are not rebuilt).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }
    public void onAdFailedToLoad(LoadAdError error) { }
    public void onAdOpened() { }
    public void onAdClicked() { }
    public void onAdClosed() { }
}

// Plain stand-in for the ads SDK's full-screen ad callback (ad services are not rebuilt).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() { }
    public void onAdFailedToShowFullScreenContent(AdError error) { }
    public void onAdShowedFullScreenContent() { }
}

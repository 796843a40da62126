// Plain stand-in for the ads SDK's rewarded-ad load callback (ad services are not rebuilt).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd ad) { }
    public void onAdFailedToLoad(LoadAdError error) { }
}

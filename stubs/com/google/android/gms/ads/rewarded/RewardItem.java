// Plain stand-in for the ads SDK's reward (ad services are not rebuilt).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();
    String getType();
}

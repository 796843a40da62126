// Plain stand-in for the VPN library's managed-configuration reader (not served): no restrictions are managed here.
package de.blinkt.openvpn.api;

import android.content.Context;

public class AppRestrictions {
    private static AppRestrictions instance;

    public static synchronized AppRestrictions getInstance(Context context) {
        if (instance == null) instance = new AppRestrictions();
        return instance;
    }

    public void checkRestrictions(Context context) {
    }
}

// Plain stand-in for the VPN library's status logger (not served): nothing to set up here.
package de.blinkt.openvpn.core;

import android.content.Context;

public class StatusListener {
    public void init(Context context) {
    }
}

// Plain stand-in for the VPN library's random-number fixes for old Android versions (not served): nothing to fix.
package de.blinkt.openvpn.core;

public final class PRNGFixes {
    public static void apply() {
    }
}

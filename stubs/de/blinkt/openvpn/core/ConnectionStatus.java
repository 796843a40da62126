// Stand-in for the VPN library's connection levels (not served): the levels this app and the stand-in use.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT
}

// Stand-in for the VPN library's server entry of a profile (not served).
package de.blinkt.openvpn.core;

public class Connection {
    public String mServerName;
    public String mServerPort;

    public Connection(String serverName, String serverPort) {
        mServerName = serverName;
        mServerPort = serverPort;
    }
}

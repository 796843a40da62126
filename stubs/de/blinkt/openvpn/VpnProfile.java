// Stand-in for the VPN library's profile (not served): the fields this app sets and reads, and the id
// that the other parts of the stand-in find a profile by.
package de.blinkt.openvpn;

import java.util.HashSet;
import java.util.UUID;

import de.blinkt.openvpn.core.Connection;

public class VpnProfile {
    public final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mServerName;
    public Connection[] mConnections = new Connection[0];
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public String mUsername;
    public String mPassword;
    public String mCustomConfigOptions = "";

    public String getUUIDString() {
        return mUuid.toString();
    }
}

// Stand-in for the VPN library's profile store (not served): builds a profile from the stored settings and
// the bundled templates, keeps the profiles handed to the engine and the last one it connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.viewmodel.IpPort;

public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new HashMap<>();
    private static VpnProfile lastConnected;
    private static ProfileManager instance;

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public static VpnProfile get(Context context, String username, String password, String country, IpPort ipPort, String obfs) {
        return get(context, username, password, country, ipPort, obfs, new HashSet<>());
    }

    public static VpnProfile get(Context context, String username, String password, String country, IpPort ipPort, String obfs,
                                 Set<String> allowedApps) {
        String template = obfs == null || obfs.trim().isEmpty() ? "vpn/template.ovpn" : "vpn/template-obfuscate.ovpn";
        VpnProfile profile;
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open(template))) {
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(reader);
            profile = parser.convertProfile();
        } catch (IOException | ConfigParser.ConfigParseError e) {
            VpnStatus.logException("profile template", e);
            profile = new VpnProfile();
        }
        profile.mName = country;
        profile.mServerName = country;
        if (profile.mConnections.length > 0) {
            profile.mConnections[0].mServerName = ipPort.getIp();
            profile.mConnections[0].mServerPort = ipPort.getPort();
        }
        profile.mAllowedAppsVpn = new HashSet<>(allowedApps);
        if (username != null && !username.trim().isEmpty()) profile.mUsername = username;
        if (password != null && !password.trim().isEmpty()) profile.mPassword = password;
        if (obfs != null && !obfs.trim().isEmpty()) profile.mCustomConfigOptions = profile.mCustomConfigOptions + "\n" + obfs;
        return profile;
    }

    static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    /**
     * The profile is only kept in memory under its UUID so that the engine can find it; the
     * library's updateLRU also stamps the profile's last-used time and saves it.
     */
    public static synchronized void updateLRU(Context context, VpnProfile profile) {
        if (profile != null) profiles.put(profile.getUUIDString(), profile);
    }

    public static synchronized VpnProfile getLastConnectedVpn() {
        return lastConnected;
    }

    /**
     * This is held in memory only, whereas the library also writes the last connected profile to
     * its preferences.
     */
    static synchronized void setConnectedVpnProfile(VpnProfile profile) {
        lastConnected = profile;
    }

    public synchronized void removeLastConnectedVpn() {
        lastConnected = null;
    }
}

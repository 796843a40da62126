// Plain stand-in for the VPN library's tunnel engine (not served; the tunnel is a device here): for the
// profile it is started with it reports CONNECTING, then CONNECTED, or NOPROCESS with the error logged for a
// profile it can't use; stopping it reports NOPROCESS.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;

import java.util.Locale;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(EXTRA_PROFILE_UUID));
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_START);
        Connection server = profile == null || profile.mConnections.length == 0 ? null : profile.mConnections[0];
        if (server == null || server.mServerName == null || server.mServerName.isEmpty() || server.mServerPort == null
                || !server.mServerPort.matches("\\d+")) {
            VpnStatus.logException("No usable server in the profile", new IllegalArgumentException(
                    server == null ? "no server" : server.mServerName + ":" + server.mServerPort));
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return START_NOT_STICKY;
        }
        ProfileManager.setConnectedVpnProfile(profile);
        VpnStatus.setConnectedVPN(profile.getUUIDString());
        VpnStatus.updateStateString("CONNECTED", server.mServerName + ":" + server.mServerPort, 0, ConnectionStatus.LEVEL_CONNECTED);
        VpnStatus.updateByteCount(0, 0);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        super.onDestroy();
    }

    /** Bytes as B, kB, MB, ...; a speed as bit/s, kbit/s, ... */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        if (speed) bytes = bytes * 8;
        int unit = speed ? 1000 : 1024;
        String suffix = speed ? "bit/s" : "B";
        if (bytes < unit) return bytes + " " + suffix;
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return String.format(Locale.US, "%.1f %s%s", bytes / Math.pow(unit, exp), "kMGTPE".charAt(exp - 1), suffix);
    }
}

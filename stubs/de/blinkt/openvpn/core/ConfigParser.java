// Stand-in for the VPN library's OpenVPN config parser (not served): reads a client config, turns each
// "remote" into a connection and keeps every other directive, inline blocks included, as custom options.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final List<Connection> remotes = new ArrayList<>();
    private final StringBuilder options = new StringBuilder();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        String block = null;
        while ((line = lines.readLine()) != null) {
            String trimmed = line.trim();
            if (block != null) {
                options.append(line).append('\n');
                if (trimmed.equals("</" + block + ">")) block = null;
                continue;
            }
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) continue;
            if (trimmed.matches("<[\\w-]+>")) {
                block = trimmed.substring(1, trimmed.length() - 1);
                options.append(trimmed).append('\n');
                continue;
            }
            // Words are split on whitespace only, so quotes and escapes are not handled, and every
            // directive but remote goes into the custom options; the library's parser honours
            // quoting and maps known directives onto profile fields.
            String[] words = trimmed.split("\\s+");
            if (words[0].equals("remote")) {
                if (words.length < 2) throw new ConfigParseError("remote without a server: " + trimmed);
                remotes.add(new Connection(words[1], words.length > 2 ? words[2] : "1194"));
            } else {
                options.append(trimmed).append('\n');
            }
        }
        if (block != null) throw new ConfigParseError("<" + block + "> is not closed");
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (remotes.isEmpty()) throw new ConfigParseError("No remote in the config");
        VpnProfile profile = new VpnProfile();
        profile.mConnections = remotes.toArray(new Connection[0]);
        profile.mServerName = remotes.get(0).mServerName;
        profile.mCustomConfigOptions = options.toString().trim();
        return profile;
    }
}

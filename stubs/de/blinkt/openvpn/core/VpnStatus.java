// Stand-in for the VPN library's status hub (not served): the engine reports its state and traffic here,
// and the listeners that the app adds are told.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long lastIn, lastOut;

    /**
     * A newly added listener is not told the current state here, unlike the library, which at once
     * replays its last state to each listener it adds.
     */
    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * The last byte counts are likewise not sent on adding, which the library does at once.
     */
    public static void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener)) byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        lastLevel = level;
        if (level != ConnectionStatus.LEVEL_CONNECTED) lastIn = lastOut = 0;
        for (StateListener listener : stateListeners) listener.updateState(state, message, resId, level, null);
    }

    public static void setConnectedVPN(String uuid) {
        for (StateListener listener : stateListeners) listener.setConnectedVPN(uuid);
    }

    /** Totals since the tunnel came up; the listeners get them with the change since the last report. */
    public static void updateByteCount(long in, long out) {
        long diffIn = in - lastIn, diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) listener.updateByteCount(in, out, diffIn, diffOut);
    }

    public static boolean isVPNActive() {
        return lastLevel == ConnectionStatus.LEVEL_START || lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static void logError(int resId) {
        Log.e("VpnStatus", "error: resource " + resId);
    }

    public static void logException(String context, Exception e) {
        Log.e("VpnStatus", context, e);
    }
}

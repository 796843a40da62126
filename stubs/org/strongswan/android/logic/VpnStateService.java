// Plain stand-in for the IKEv2 library's state service (not served; the IKEv2 engine is a device here and
// nothing in this app connects it, so it starts DISABLED): holds the state and tells the bound listeners.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private State state = State.DISABLED;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public State getState() {
        return state;
    }

    /** The engine's report of a new state. */
    public void setState(State newState) {
        state = newState;
        for (VpnStateListener listener : listeners) listener.stateChanged();
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public void disconnect() {
        setState(State.DISCONNECTING);
        setState(State.DISABLED);
    }
}

// Stand-in for the IKEv2 library's control screen (not served): on the DISCONNECT action it disconnects
// through the state service and closes.
package org.strongswan.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import org.strongswan.android.logic.VpnStateService;

public class VpnProfileControlActivity extends Activity {
    public static final String DISCONNECT = "org.strongswan.android.action.DISCONNECT";

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((VpnStateService.LocalBinder) service).getService().disconnect();
            unbindService(this);
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DISCONNECT.equals(getIntent().getAction())) {
            bindService(new Intent(this, VpnStateService.class), connection, Context.BIND_AUTO_CREATE);
        } else {
            // Any other action, starting a profile included, just closes here, whereas the
            // library's screen starts the profile it is given.
            finish();
        }
    }
}

// Stand-in for the VPN library's disconnect screen (not served): asks whether to disconnect; yes stops the
// engine, either answer closes it.
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;

public class DisconnectVPN extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle("Disconnect?")
                .setMessage("Disconnect the VPN?")
                .setPositiveButton("Disconnect", (dialog, which) -> {
                    stopService(new Intent(this, OpenVPNService.class));
                    finish();
                })
                .setNegativeButton("Cancel", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}

// Stand-in for the IKEv2 library's background certificate load (not served).
package org.strongswan.android.logic;

import android.os.AsyncTask;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

public class LoadCertificatesTask extends AsyncTask<Void, Void, TrustedCertificateManager> {
    static {
        // the store type is there from the first task on, before the app stores a certificate in it
        LocalCertificateKeyStoreProvider.register();
    }

    @Override
    protected TrustedCertificateManager doInBackground(Void... params) {
        return TrustedCertificateManager.getInstance().load();
    }
}

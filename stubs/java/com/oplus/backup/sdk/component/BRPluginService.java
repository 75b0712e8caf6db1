// Stand-in for the phone-moving app's backup SDK plugin service (com.oplus.backup.sdk.component): the service
// the phone-moving app binds to reach an app's plugins. That app and its transaction protocol are not rebuilt,
// so a bind gets a plain binder; a run drives the plugins directly.
package com.oplus.backup.sdk.component;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BRPluginService extends Service {
    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}

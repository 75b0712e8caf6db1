// Host stand-in for the system's side of an app context:
// - receiver registration for a user: registerReceiverAsUser with export flags (Android 13 on) registers
//   the receiver as the one without flags does, so broadcasts reach it;
// - service binding: an app that binds the secure-element service (com.android.se/.SecureElementService,
//   as the OMAPI SEService client does) is connected to SecureElementServiceHost; every other binding
//   goes on as Robolectric's context does it.
package com.android.nfc.host;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowNfcContextImpl extends ShadowContextImpl {
    @Implementation
    protected Intent registerReceiverAsUser(BroadcastReceiver receiver, UserHandle user,
            IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        return registerReceiverAsUser(receiver, user, filter, broadcastPermission, scheduler);
    }

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        if (SecureElementServiceHost.COMPONENT.equals(service.getComponent())) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    service, SecureElementServiceHost.COMPONENT, SecureElementServiceHost.get());
        }
        return super.bindService(service, conn, flags);
    }
}

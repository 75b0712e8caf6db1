// Host stand-in for the system's receiver registration for a user: registerReceiverAsUser with export flags
// (Android 13 on) registers the receiver as the one without flags does, so broadcasts reach it.
package com.android.nfc.host;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowNfcUserReceivers extends ShadowContextImpl {
    @Implementation
    protected Intent registerReceiverAsUser(BroadcastReceiver receiver, UserHandle user,
            IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        return registerReceiverAsUser(receiver, user, filter, broadcastPermission, scheduler);
    }
}

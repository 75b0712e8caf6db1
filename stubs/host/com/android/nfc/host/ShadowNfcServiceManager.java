// Host stand-in for the system's service manager: keeps the binders the program registers with
// addService and hands them out by name (Robolectric's own service manager drops them). The
// secure-element program has registered its service (SecureElementServiceHost) before this process starts.
package com.android.nfc.host;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowNfcServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> sAdded = new ConcurrentHashMap<>();

    static {
        sAdded.put(SecureElementServiceHost.SERVICE_NAME, SecureElementServiceHost.get());
    }

    @Implementation
    protected static void addService(String name, IBinder service) {
        sAdded.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder added = sAdded.get(name);
        return added != null ? added : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        IBinder added = sAdded.get(name);
        return added != null ? added : ShadowServiceManager.checkService(name);
    }
}

// Host stand-in for the system's service binding: an app that binds the secure-element service
// (com.android.se/.SecureElementService, as the OMAPI SEService client does) is connected to
// SecureElementServiceHost; every other binding goes on as Robolectric's context does it.
package com.android.nfc.host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowSeBindingContext extends ShadowContextImpl {
    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        if (SecureElementServiceHost.COMPONENT.equals(service.getComponent())) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service,
                    SecureElementServiceHost.COMPONENT, SecureElementServiceHost.get());
        }
        return super.bindService(service, conn, flags);
    }
}

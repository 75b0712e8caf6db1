// Host stand-in: keeps android.se.omapi.ISecureElementService.Stub the framework's own binder stub, so
// the binder of the secure-element service (SecureElementServiceHost) reaches the callers of asInterface
// (Robolectric's default shadow of this class answers with a mock service of its own instead).
package com.android.nfc.host;

import android.se.omapi.ISecureElementService;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

@Implements(value = ISecureElementService.Stub.class, isInAndroidSdk = false)
public class ShadowSeServiceStub extends ShadowBinder {
}

/*
 * Owns a single content observer on the global active secure element setting and registers or
 * unregisters it through the selector's context. The selector's init calls register and its deInit
 * calls unregister.
 */
package com.oppo.nfc;

import android.database.ContentObserver;
import android.provider.Settings;
import android.util.Log;

/* observer for dealing with setting */
class SecureElementSelector$MyContentObserverUtil {
    final SecureElementSelector selector;
    private final ContentObserver mObserver;
    public SecureElementSelector$MyContentObserverUtil(SecureElementSelector letscomehere) {
        super();
        selector = letscomehere;
        // With a null Handler, onChange runs directly on the thread that delivers the
        // notification.
        mObserver = new SecureElementContentObserver(this, null);;
    }

    public void register(){
        if (selector.DBG) Log.d("SecureElementSelector", " MyContentObserverUtil register");
        // With false here, only this exact setting URI triggers the observer, not descendant URIs.
        selector.mContext.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(SecureElementSelector.NFC_MULTISE_ACTIVE), false,mObserver);
    }

    public void unregister(){
        if (selector.DBG) Log.d("SecureElementSelector", " MyContentObserverUtil unregister");
        selector.mContext.getContentResolver().unregisterContentObserver(mObserver);
    }

}

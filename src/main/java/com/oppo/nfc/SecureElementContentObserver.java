/*
 * Reacts to writes of the active secure element setting by waiting for a readable value, spotting
 * a change away from the last known choice, and reporting it. On a change it stores the old choice
 * as the previous one, refreshes the selector's cached value, tells the listener the new route id
 * and flags the choice as user-made. It then always re-runs the selector's wallet-default check.
 * All of this runs while holding the selector's monitor, the same lock its synchronized init and
 * deInit take.
 */
package com.oppo.nfc;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

/* content observer to dealing with setting*/
class SecureElementContentObserver extends ContentObserver {
    /**
     * Used only to reach the owning selector's settings helper, cached choice and listener.
     */
    final SecureElementSelector$MyContentObserverUtil util;
    SecureElementContentObserver(SecureElementSelector$MyContentObserverUtil accessUtil, Handler handler) {
        super(handler);
        util = accessUtil;
    }
    //check if active se is changed
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        synchronized(util.selector) {
            Long cur_time = SystemClock.elapsedRealtime();
            String activeSe = null;
            // Retries every 150 ms for up to 2 seconds, so a setting that stays null is read about
            // fourteen times before this gives up.
            do {
                activeSe = util.selector.mContentProviderUtil.getActiveSeString();
                if (activeSe == null) {
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                    }
                } else {
                    break;
                }
            } while (SystemClock.elapsedRealtime() - cur_time < 2000);
            // With no value to compare, neither the listener nor the wallet check runs.
            if (activeSe == null) {
                Log.e("SecureElementSelector", "activeSe is still null,bypass the ContentObserver onchanged routine!");
                return;
            }
            if (util.selector.DBG)
                Log.d("SecureElementSelector", " MyContentObserverUtil mObserver " + " mLastActiveSe = " + util.selector.mLastActiveSe + " activeSe = " + activeSe);
            // check if active se was changed by user
            if (util.selector.mLastActiveSe != null && !util.selector.mLastActiveSe.equals(activeSe)) {
                //store previous active selected SE type
                util.selector.mContentProviderUtil.setPreActiveSeString(util.selector.mLastActiveSe);
                // The cache is re-read from settings rather than copied from activeSe, so it holds
                // whatever is stored at this moment.
                util.selector.mLastActiveSe = util.selector.mContentProviderUtil.getActiveSeString();
                if (util.selector.mSecureElementCallBackListener != null) {
                    // Passes false, while the SIM-ready path in SecureElementHandler passes true;
                    // SIM1, for example, maps to route id 2.
                    util.selector.mSecureElementCallBackListener.onSecureElementChangeByUser(util.selector.seRouteStringToId(util.selector.mLastActiveSe), false);
                }
                // set changedByUser = true
                if (util.selector.mContentProviderUtil != null) {
                    util.selector.mContentProviderUtil.setActiveSeChangeByUser(SecureElementSelector.NFC_MULTISE_ACTIVE_BY_USER);
                }
            }
            // Runs even when nothing changed. If it writes the embedded SE, that write fires this
            // observer again, and the second pass stops there because the value already equals the
            // embedded SE.
            util.selector.checkSeFromSettings();
        }
    }
}

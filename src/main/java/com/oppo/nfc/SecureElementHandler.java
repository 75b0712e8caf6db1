/*
 * Applies SIM state events queued on this handler, where what 2 is SIM1, 3 is SIM2 and arg1 is the
 * SIM status. When the SIM that is currently active stops being ready, the active setting falls
 * back to the stored previous choice, or to HCE. The change-by-user flag is then reset and the
 * listener is told. The available list is rebuilt if it still names that SIM. When the SIM becomes
 * ready, the listener is told to route to it with its second argument set to true. All state lives
 * in global settings reached through the selector's helper.
 */
package com.oppo.nfc;

import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

/* msg handler to handle  message*/
class SecureElementHandler extends Handler {
    /**
     * Every settings read or write and every listener call in this handler goes through this
     * owning selector.
     */
    final SecureElementSelector selector;

    SecureElementHandler(SecureElementSelector cardSelector) {
        selector = cardSelector;
    }

    @Override
    public void handleMessage(Message msg) {
        // Both values are read before any write, so the fallback is the previous choice as it
        // stood before this event overwrites it with the SIM name.
        String prevActiveSe = selector.mContentProviderUtil.getActiveSeString();
        String newActiveSe = selector.mContentProviderUtil.getPreActiveSeString();
        int simStatus = msg.arg1;
        int value = msg.arg2;
        // 2: SIM1 event, 3: SIM2 event; arg1 1 means the SIM is ready
        switch(msg.what) {
            case 2: {
                if (simStatus != 1) {
                    if (prevActiveSe != null && prevActiveSe.equals(SecureElementSelector.SETTING_STR_SIM1)) {
                        /* remember SIM1 as the previous active se */
                        selector.mContentProviderUtil.setPreActiveSeString(SecureElementSelector.SETTING_STR_SIM1);
                        // Falling back to the failing SIM would not help, so HCE is used instead.
                        // For example, active SIM1 with previous "Embedded SE" falls back to
                        // Embedded SE, route id 1, while previous SIM1 gives HCE, route id 0.
                        if (newActiveSe.equals(SecureElementSelector.SETTING_STR_SIM1)) {
                            newActiveSe = SecureElementSelector.SETTING_STR_HCE;
                        }
                        // Because the cache is set before the setting is written, the content
                        // observer sees no difference from mLastActiveSe when this write reaches
                        // it, so it does not mark the switch as user-made.
                        selector.mLastActiveSe = newActiveSe;
                        selector.mContentProviderUtil.setActiveSeString(newActiveSe);
                        // Marking the fallback as automatic lets initSecurityElementContent later
                        // prefer a SIM by default instead of keeping this choice.
                        selector.mContentProviderUtil.setActiveSeChangeByUser(SecureElementSelector.NFC_MULTISE_ACTIVE_DEFAULT);
                        if (selector.DBG) Log.d("SecureElementSelector","SIM1 is not ready: " + "mSecureElementCallBackListener=" + selector.mSecureElementCallBackListener);
                        if (selector.mSecureElementCallBackListener != null) {
                            // if prev active Se is sim1,set activeSe to pre at initial stage
                            selector.mSecureElementCallBackListener.onSecureElementChangeByUser(selector.seRouteStringToId(newActiveSe),false);
                        }
                    }
                    //refresh nfc_multise_list if it still lists SIM1
                    String outSeList = Settings.Global.getString(selector.mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_LIST);
                    // The stored list is one comma-joined string, so contains() matches the name
                    // anywhere in it; null means no list was ever written.
                    boolean refresh_now = outSeList != null && outSeList.contains(SecureElementSelector.SETTING_STR_SIM1);
                    if(refresh_now){
                        // Route 2 with action 0 never adds SIM1 in updateSecurityElementContent,
                        // so the list is rewritten with only the embedded SE, if reported, and
                        // HCE.
                        selector.updateSecurityElementContent(2, 0);
                    }
                } else {
                    if (selector.DBG) Log.d("SecureElementSelector","SIM1 is ready: " + "mSecureElementCallBackListener=" + selector.mSecureElementCallBackListener);
                    // Nothing in settings changes here. The notification goes out whatever the
                    // active setting currently holds.
                    if (selector.mSecureElementCallBackListener != null){
                        // notify controller
                        selector.mSecureElementCallBackListener.onSecureElementChangeByUser(selector.seRouteStringToId(SecureElementSelector.SETTING_STR_SIM1),true);
                    }
                }
                break;
            }
            case 3:{
                // Mirrors the SIM1 case with SIM2 names and route 4. updateSecurityElementContent
                // never adds SIM2, so the rebuilt list lacks it.
                if (simStatus != 1) {
                    if (prevActiveSe != null && prevActiveSe.equals(SecureElementSelector.SETTING_STR_SIM2)) {
                        /* remember SIM2 as the previous active se */
                        selector.mContentProviderUtil.setPreActiveSeString(SecureElementSelector.SETTING_STR_SIM2);
                        if (newActiveSe.equals(SecureElementSelector.SETTING_STR_SIM2)) {
                            newActiveSe = SecureElementSelector.SETTING_STR_HCE;
                        }
                        selector.mLastActiveSe = newActiveSe;
                        selector.mContentProviderUtil.setActiveSeString(newActiveSe);
                        selector.mContentProviderUtil.setActiveSeChangeByUser(SecureElementSelector.NFC_MULTISE_ACTIVE_DEFAULT);
                        if (selector.DBG) Log.d("SecureElementSelector","SIM2 is not ready: " + "mSecureElementCallBackListener=" + selector.mSecureElementCallBackListener);
                        if (selector.mSecureElementCallBackListener != null) {
                            // if prev active Se is sim2,set activeSe to pre at initial stage
                            selector.mSecureElementCallBackListener.onSecureElementChangeByUser(selector.seRouteStringToId(newActiveSe), false);
                        }
                    }
                    //refresh nfc_multise_list if it still lists SIM2
                    String outSeList = Settings.Global.getString(selector.mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_LIST);
                    boolean refresh_now = outSeList != null && outSeList.contains(SecureElementSelector.SETTING_STR_SIM2);
                    if(refresh_now){
                        selector.updateSecurityElementContent(4, 0);
                    }
                } else {
                    if (selector.DBG) Log.d("SecureElementSelector","SIM2 is ready: " + "mSecureElementCallBackListener=" + selector.mSecureElementCallBackListener);
                    if (selector.mSecureElementCallBackListener != null){
                        // notify controller
                        selector.mSecureElementCallBackListener.onSecureElementChangeByUser(selector.seRouteStringToId(SecureElementSelector.SETTING_STR_SIM2),true);
                    }
                }
                break;
            }
        }
    }
}

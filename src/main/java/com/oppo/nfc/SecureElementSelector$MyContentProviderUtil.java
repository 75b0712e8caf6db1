/*
 * Reads and writes the multi-SE state kept in Settings.Global: the active and previous secure
 * element names, the change-by-user flag and the comma-separated list of available elements. Each
 * method goes straight to the settings provider without caching, so every read sees the latest
 * stored value. Logging depends on the selector's DBG switch.
 */
package com.oppo.nfc;

import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

/* util for dealing with MultiSE setting value*/
class SecureElementSelector$MyContentProviderUtil {
    final SecureElementSelector selector;

    public SecureElementSelector$MyContentProviderUtil(SecureElementSelector letscomehere) {
        super();
        selector = letscomehere;
    }

    public int getActiveSeChangeByUser(){
        // An unset key reads as 0, equal to NFC_MULTISE_ACTIVE_DEFAULT, so a fresh setting counts
        // as not chosen by the user.
        int changeByUser = Settings.Global.getInt(selector.mContext.getContentResolver(),  SecureElementSelector.NFC_MULTISE_ACTIVE_BYUSER, 0);
        if (selector.DBG) Log.d("SecureElementSelector", "getActiveSeChangeByUser(), return = " + changeByUser);
        return changeByUser;
    }

    public String getActiveSeString(){
        String activeSe = Settings.Global.getString(
                selector.mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_ACTIVE);
        if (selector.DBG) Log.d("SecureElementSelector", "getActiveSeString(), return = " + activeSe);
        // Null means the key was never written; the content observer retries on null and
        // initSecurityElementContent then writes HCE.
        return activeSe;
    }

    //        if controller selected se is failed, set it back to previous active se
    public String getPreActiveSeString(){
        String nfc_multise_pre_active = Settings.Global.getString(
                selector.mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_PRE_ACTIVE);
        if (selector.DBG) Log.d("SecureElementSelector", "getPreActiveSeString(), return = " + nfc_multise_pre_active);
        return nfc_multise_pre_active;
    }

    // set change by user , 1 means true
    public void setActiveSeChangeByUser(int val){
        if (selector.DBG) Log.d("SecureElementSelector", "setActiveSeChangeByUser(), value = " + val);
        // Callers here pass only NFC_MULTISE_ACTIVE_DEFAULT or NFC_MULTISE_ACTIVE_BY_USER.
        Settings.Global.putInt(selector.mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_ACTIVE_BYUSER, val);
    }

    // set activeSe route string, eg: HCE, Embedded SE, SIM1, SIM2
    public void setActiveSeString(String seStr){
        if (selector.DBG) Log.d("SecureElementSelector", "setActiveSeString(), seStr = " + seStr);
        // A null argument leaves the stored value unchanged rather than clearing it;
        // setPreActiveSeString follows the same rule.
        if (seStr != null) {
            Settings.Global.putString(selector.mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_ACTIVE, seStr);
        }
    }

    public void setAvailableSeList(ArrayList<String> seList){
        // Joins names with commas and no spaces, so [Embedded SE, SIM1, HCE] becomes "Embedded
        // SE,SIM1,HCE", and an empty list stores an empty string.
        String outStr = "";
        boolean isFirstEle = true;
        for (String seNode : seList) {
            if (!isFirstEle) {
                outStr += ",";
            }
            outStr += seNode;
            isFirstEle = false;
        }
        if (selector.DBG) Log.d("SecureElementSelector", "setAvailableSeList, outStr = " + outStr);
        Settings.Global.putString(selector.mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_LIST, outStr);
    }

    public void setPreActiveSeString(String seStr){
        if (selector.DBG) Log.d("SecureElementSelector", "setPreActiveSeString(), seStr = " + seStr);
        if (seStr != null) {
            Settings.Global.putString(selector.mContext.getContentResolver(), SecureElementSelector.NFC_MULTISE_PRE_ACTIVE, seStr);
        }
    }

}

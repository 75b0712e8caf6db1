/*
 * Holds the events captured for one reader together with a string of its modulation types.
 */
package com.oplus.nfc.lxdebug;

import java.util.ArrayList;

public class ReaderProfile {

    private ArrayList<LxdebugEvent> mLxdebugEventList;
    private String mReaderModulationType;

    ReaderProfile() {
        mLxdebugEventList = new ArrayList<LxdebugEvent>();
        mReaderModulationType = "";
    }

    /**
     * Returns the live list, so callers that add to it change this profile.
     */
    public ArrayList<LxdebugEvent> getLxdebugEventList() {
        return mLxdebugEventList;
    }

    public void setLxdebugEventList(ArrayList<LxdebugEvent> eventList) {
        mLxdebugEventList = eventList;
    }

    public void setReaderModulationType(String modulationType) {
        mReaderModulationType = modulationType;
    }

    /**
     * Appends only when the text is not already a substring, e.g. "A", then "B", then "A" gives
     * "AB".
     */
    public void appendReaderModulationType(String modulationType) {
        if (mReaderModulationType.contains(modulationType) == false) {
            mReaderModulationType = mReaderModulationType + modulationType;
        }
    }

    public String getReaderModulationType() {
        return mReaderModulationType;
    }
}

/*
 * Holds one execution environment's routing settings: ID, name, routing mode, power and screen
 * bitmasks, listen technology and protocol masks, and an enabled flag. The constructor and both
 * state setters keep mExtendedPowerState equal to the OR of the power and screen masks.
 * shouldEnableNfcEe decides from the routing mode and a given screen state whether the entry
 * should be turned on. Objects start disabled, and only enable() changes that flag.
 */
package com.android.nfc.cardemulation;

public class NfcEeObject {
    int mNfcEeID;
    String mNfcEeName;
    int mRoutingMode;
    boolean mEnabled;

    int mPowerState;
    int mScreenState;
    int mExtendedPowerState;

    int mListenTechnology;
    int mListenPorotocl;

    boolean mOnHost;

    public NfcEeObject (String nfcName, int nfcEeID, int routingMode, int powerState, int screenState,
            int listenTech, int listenProto) {
        mNfcEeName = nfcName;
        mNfcEeID = nfcEeID;
        mRoutingMode = routingMode;
        mPowerState = powerState;
        mScreenState = screenState;
        // Power bits (0–2) and screen bits (3–5) do not overlap, so the OR keeps both; for an
        // always-on entry 7 | 56 gives 63.
        mExtendedPowerState = mScreenState | mPowerState;
        mListenTechnology = listenTech;
        mListenPorotocl = listenProto;
        mEnabled = false;
        // Set only here, so a later setID does not change what isOnHost reports.
        mOnHost = (mNfcEeID == NfcEeObjectUtil.NFCEE_DEVICE_HOST_ID);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isOnHost() {
        return mOnHost;
    }

    public String getName() {
        return mNfcEeName;
    }
    public int getID() {
        return mNfcEeID;
    }

    public int getRoutingMode() {
        return mRoutingMode;
    }

    public int getSupportedPowerState() {
        return mPowerState;
    }

    public int getSupportedScreenState() {
        return mScreenState;
    }

    public int getSupportedExtendedPowerState() {
        return mExtendedPowerState;
    }

    public int getListenTechnology() {
        return mListenTechnology;
    }

    public int getListenProtocol() {
        return mListenPorotocl;
    }

    /**
     * Returns false for ROUTE_OFF and for any mode outside 1–5, including the -1 stored by
     * setRoutingMode; the power-on and always modes return true whatever screenState is.
     */
    public boolean shouldEnableNfcEe(int screenState) {
        boolean retVal = false;
        switch(mRoutingMode) {
            case NfcListenParameterConstants.ROUTE_OFF:
                retVal = false;
                break;
            case NfcListenParameterConstants.ROUTE_ON_WHEN_SCREEN_ON:
                // A zero or negative screenState enables the entry outright; otherwise the mode
                // number itself is compared with screenState.
                if(screenState <= 0) {
                    retVal = true;
                    break;
                }

                // Here the mode is 2, so screenState 1 gives false and 2 or more gives true.
                if((mRoutingMode) <= screenState) {
                    retVal = true;
                }
                else {
                    retVal = false;
                }
                break;
            case NfcListenParameterConstants.ROUTE_ON_WHEN_SCREEN_UNLOCK:
                if(screenState <= 0) {
                    retVal = true;
                    break;
                }

                // Same test with mode 3: screenState 2 gives false, 3 or more gives true.
                if((mRoutingMode) <= screenState) {
                    retVal = true;
                }
                else {
                    retVal = false;
                }
                break;
            case NfcListenParameterConstants.ROUTE_ON_WHEN_POWER_ON:
                retVal = true;
                break;
            case NfcListenParameterConstants.ROUTE_ON_ALWAYS:
                retVal = true;
                break;
            default:
                break;
        }
        return retVal;
    }

    public void setID(int eeId) {
        mNfcEeID = eeId;
    }

    public void setRoutingMode(int routingMode) {
        // Only the five routing constants 1 to 5 are kept; anything else stores -1, which
        // shouldEnableNfcEe treats as disabled.
        if((routingMode >= NfcListenParameterConstants.ROUTE_OFF)
                &&(routingMode <= NfcListenParameterConstants.ROUTE_ON_ALWAYS)) {
            mRoutingMode = routingMode;
        }
        else {
            // When there is no supported RoutingMode then we will set the mRoutingMode as -1 for
            // differentiation.
            mRoutingMode = -1;
        }
    }

    public void setPowerState(int powerState) {
        mPowerState = powerState;
        // Recomputed here and in setScreenState so the combined mask follows either change.
        mExtendedPowerState = mScreenState | mPowerState;
    }

    public void setScreenState(int screenState){
        mScreenState = screenState;
        mExtendedPowerState = mScreenState | mPowerState;
    }

    public void setListenTechnology(int listenTech){
        mListenTechnology = listenTech;
    }

    public void setListenProtocol(int protocl){
        mListenPorotocl = protocl;
    }

    public void enable(boolean enableState){
        mEnabled = enableState;
    }
}

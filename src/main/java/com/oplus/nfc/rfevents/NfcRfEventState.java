package com.oplus.nfc.rfevents;

import android.util.Log;
import com.android.nfc.NfcService;

/**
 * RF state, all RF state is based this class
 */
public class NfcRfEventState{
    /**
     * Back-reference to the owning state machine, set once by the constructor.
     */
    protected NfcRfEventStateMachine mStateMachine;

    /**
     * All three event flags start false, and resetStateEvents clears all three together.
     * Subclasses decide when to set them.
     */
    protected boolean mOnEvent;
    protected boolean mOnRfIsoDepEvent;
    protected boolean mOnMovingEvent;

    /**
     * Stays -1 unless a subclass assigns an ID. It is used only to tag debug log lines.
     */
    protected int mID = -1;

    public NfcRfEventState(NfcRfEventStateMachine sm){
        mStateMachine = sm;
        mOnEvent = false;
        mOnRfIsoDepEvent = false;
        mOnMovingEvent = false;
    }

    /**
     * Reset all of state event
     */
    public void resetStateEvents(){
        mOnEvent = false;
        mOnRfIsoDepEvent = false;
        mOnMovingEvent = false;
    }

    /**
     * Return normal state event status.
     */
    public boolean hasOnEvent(){
        // Logging happens only when NfcService.DBG is true. The return value does not
        // depend on it.
        if(NfcService.DBG) Log.d("NfcRfEventStateMachine", String.format("hasOnEvent[%s]: %s", mID, mOnEvent));
        return mOnEvent;
    }

    /**
     * Return IsoDep state event status.
     */
    public boolean hasOnRfIsoDepEvent(){
        if(NfcService.DBG) Log.d("NfcRfEventStateMachine", String.format("hasOnRfIsoDepEvent[%s]: %s", mID, mOnRfIsoDepEvent));
        return mOnRfIsoDepEvent;
    }

    /**
     * Return MOVING state event status.
     */
    public boolean hasOnMovingEvent(){
        if(NfcService.DBG) Log.d("NfcRfEventStateMachine", String.format("hasOnMovingEvent[%s]: %s", mID, mOnMovingEvent));
        return mOnMovingEvent;
    }

    /**
     * Do something when this state terminate
     */
    public void endState() {
        // override as per requirement
        if(NfcService.DBG) Log.d("NfcRfEventStateMachine", String.format("endState[%s], base class do nothing", mID));
    }

    /**
     * Dispatch RF ON/OFF event to each RF state
     * Do something when RF ON/OFF event happens.
     */
    public void onRfOnEvent() {
        // override as per requirement
        if(NfcService.DBG) Log.d("NfcRfEventStateMachine", String.format("onRfOnEvent[%s], base class do nothing", mID));
    }
    /**
     * The default does nothing. Subclasses override this to react when RF turns off.
     */
    public void onRfOffEvent() {
        // override as per requirement
        if(NfcService.DBG) Log.d("NfcRfEventStateMachine", String.format("onRfOffEvent[%s], base class do nothing", mID));
    }

    /**
     * Dispatch RF IsoDep event to each RF state.
     * Do something when RF IsoDep event happens.
     */
    public void onRfIsoDepEvent() {
        // override as per requirement
        if(NfcService.DBG) Log.d("NfcRfEventStateMachine", String.format("onRfIsoDepEvent[%s], base class do nothing", mID));
    }

    /**
     * Dispatch MOVING event to each RF state.
     * Do something when MOVING event happens.
     */
    public void onMovingEvent() {
        // override as per requirement
        if(NfcService.DBG) Log.d("NfcRfEventStateMachine", String.format("onMovingEvent[%s], base class do nothing", mID));
    }
}

/*
 * Reports the chosen secure element's route id, flagged true only for SIM-ready events.
 */
package com.oppo.nfc;

/* define call back*/
public interface SecureElementSelector$SecureElementCallBackListener {
    public void onSecureElementChangeByUser(int newSe, boolean isTrigAfterDelay);

}

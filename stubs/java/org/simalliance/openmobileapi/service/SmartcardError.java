// Stand-in for the SIMalliance Open Mobile API class org.simalliance.openmobileapi.service.SmartcardError:
// the smart card service (another app, reached over binder) records the failure of a call in it, and the
// caller rethrows that failure. Nothing in this process records one, so throwException finds none and
// returns.
package org.simalliance.openmobileapi.service;

public class SmartcardError {
    private Exception mError;

    public SmartcardError() {
    }

    public void throwException() throws Exception {
        if (mError != null) {
            throw mError;
        }
    }
}

// Stand-in for the awareness SDK's fence state (com.oplus.deepthinker.sdk.app.awareness.fence): the state a
// fence changed to (0 = in, 1 = out) and the extras of the event that changed it.
package com.oplus.deepthinker.sdk.app.awareness.fence;

import android.os.Bundle;

public class AwarenessFenceState {
    private final int mCurrentState;
    private final Bundle mExtra;

    public AwarenessFenceState(int currentState, Bundle extra) {
        mCurrentState = currentState;
        mExtra = extra;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public Bundle getExtra() {
        return mExtra;
    }
}

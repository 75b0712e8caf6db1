// Stand-in for the awareness SDK's fence client (com.oplus.deepthinker.sdk.app.awareness): registers fences
// with the awareness service through the manager's bridge.
package com.oplus.deepthinker.sdk.app.awareness;

import com.oplus.deepthinker.sdk.app.DeepThinkerBridge;
import com.oplus.deepthinker.sdk.app.OplusDeepThinkerManager;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventFountainRegisterCode;
import com.oplus.deepthinker.sdk.app.awareness.fence.AwarenessFence;
import com.oplus.deepthinker.sdk.app.awareness.fence.AwarenessFenceCallBack;

public class AwarenessFenceClient {
    private final OplusDeepThinkerManager mManager;

    AwarenessFenceClient(OplusDeepThinkerManager manager) {
        mManager = manager;
    }

    public int registerAwarenessFence(AwarenessFence fence, AwarenessFenceCallBack callback) {
        DeepThinkerBridge remote = mManager.getRemote();
        if (remote == null) {
            return EventFountainRegisterCode.NO_SERVICE;
        }
        return remote.registerAwarenessFence(fence, callback);
    }

    public int unregisterAwarenessFence(AwarenessFenceCallBack callback) {
        DeepThinkerBridge remote = mManager.getRemote();
        if (remote == null) {
            return EventFountainRegisterCode.NO_SERVICE;
        }
        return remote.unregisterAwarenessFence(callback);
    }
}

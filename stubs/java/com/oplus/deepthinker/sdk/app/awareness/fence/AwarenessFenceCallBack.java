// Stand-in for the awareness SDK's fence callback (com.oplus.deepthinker.sdk.app.awareness.fence).
package com.oplus.deepthinker.sdk.app.awareness.fence;

public interface AwarenessFenceCallBack {
    void onFenceStateChanged(AwarenessFenceState fenceState);
}

// Stand-in for the awareness SDK's near-field fence (com.oplus.deepthinker.sdk.app.awareness.fence.impl): a
// fence on entering or leaving a near-field place of a given type (1 = subway).
package com.oplus.deepthinker.sdk.app.awareness.fence.impl;

import com.oplus.deepthinker.sdk.app.awareness.fence.AwarenessFence;

public class NearFieldFence extends AwarenessFence {
    private final int mNearFieldType;
    private final boolean mEnter;

    private NearFieldFence(int nearFieldType, boolean enter) {
        mNearFieldType = nearFieldType;
        mEnter = enter;
    }

    public static NearFieldFence enter(int nearFieldType) {
        return new NearFieldFence(nearFieldType, true);
    }

    public static NearFieldFence exit(int nearFieldType) {
        return new NearFieldFence(nearFieldType, false);
    }

    public int getNearFieldType() {
        return mNearFieldType;
    }

    public boolean isEnter() {
        return mEnter;
    }
}

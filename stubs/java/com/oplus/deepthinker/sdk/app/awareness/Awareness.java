// Stand-in for the awareness SDK's entry point (com.oplus.deepthinker.sdk.app.awareness.Awareness).
package com.oplus.deepthinker.sdk.app.awareness;

import android.content.Context;

import com.oplus.deepthinker.sdk.app.OplusDeepThinkerManager;

public class Awareness {
    public static AwarenessFenceClient getFenceClient(Context context, OplusDeepThinkerManager manager) {
        return new AwarenessFenceClient(manager);
    }
}

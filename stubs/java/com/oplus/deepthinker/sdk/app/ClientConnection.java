// Stand-in for the awareness SDK's connection to the OEM awareness service (com.oplus.deepthinker.sdk.app):
// the service is not rebuilt, so the bridge it hands out is the in-process DeepThinkerBridge. The stand-in
// needs no threads of its own: callbacks run on the thread that reports the event.
package com.oplus.deepthinker.sdk.app;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Executor;

public class ClientConnection {
    public ClientConnection(Context context, Executor executor, Handler handler) {
    }

    public DeepThinkerBridge getDeepThinkerBridge() {
        return DeepThinkerBridge.getInstance();
    }
}

package com.oplus.ocs.location;

import android.content.Context;

import com.oplus.ocs.base.common.api.OnConnectionFailedListener;
import com.oplus.ocs.base.common.api.OnConnectionSucceedListener;
import com.oplus.ocs.base.task.TaskImpl;

/**
 * Holds the process's one FencingService, a LocationFenceClient, for GeofencingClient and
 * NetFencingClientImpl. The service is initialised when the holder is made (on the caller's
 * thread, whose looper then runs the retries), so the holder is connected from then on. Reaching
 * the location service itself is the service's own business: while it is unbound, each call
 * starts a bind and is retried once.
 */
public final class FencingServiceHolder {
    public final FencingService service;

    FencingServiceHolder(Context context) {
        service = new LocationFenceClient();
        service.initialize(context);
    }

    /**
     * The holder is connected once made, so the listener is told at once.
     */
    public FencingServiceHolder addOnConnectionSucceedListener(OnConnectionSucceedListener listener) {
        listener.onConnectionSucceed();
        return this;
    }

    /**
     * Making the holder cannot fail to connect, so this listener is never called.
     */
    public FencingServiceHolder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
        return this;
    }

    /**
     * Whether a call may be handed to the service. The service exists from construction on, so
     * every call goes ahead and settles its task there, through the retry when it cannot run yet.
     */
    public boolean isServiceReady(TaskImpl task) {
        return service != null;
    }
}

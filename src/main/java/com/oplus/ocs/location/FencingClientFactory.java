package com.oplus.ocs.location;

import android.content.Context;

/**
 * Gives every fencing client of the process the same FencingServiceHolder, so there is one
 * LocationFenceClient and one binding to the location service. The first caller's thread
 * initialises it.
 */
public final class FencingClientFactory {
    private static FencingServiceHolder sHolder;

    private FencingClientFactory() {
    }

    public static synchronized FencingServiceHolder getClient(Context context) {
        if (sHolder == null) {
            sHolder = new FencingServiceHolder(context.getApplicationContext());
        }
        return sHolder;
    }
}

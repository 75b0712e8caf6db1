/*
 * Extends ResolverGuideActivity so that handlePendingIntent fires a PendingIntent carried in the
 * launching Intent's extras and then dismisses the activity. getPendingIntent looks it up under a
 * fixed key and returns null if there is no intent, no extras or no entry. In that case nothing is
 * sent, the activity is not dismissed and false is returned.
 */
package com.android.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.internal.app.ResolverGuideActivity;

public class KnoxChooserGuideActivity extends ResolverGuideActivity {
    private static final String TAG = "KnoxChooserGuideActivity";

    protected boolean handlePendingIntent() {
        PendingIntent pendingIntent = getPendingIntent();
        if (pendingIntent == null) {
            Log.d(TAG, "null pending intent");
            return false;
        }
        try {
            Log.d(TAG, "sending pending intent " + pendingIntent);
            // A CanceledException is only logged, so dismiss still runs and true is returned even
            // when sending fails.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "cancel exception", e);
        }
        dismiss();
        return true;
    }

    private PendingIntent getPendingIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // An entry of another Parcelable type under this key makes this cast throw a
                // ClassCastException.
                return (PendingIntent) extras.getParcelable("com.samsung.sec.knox.EXTRA_KNOX_PARCEL");
            }
        }
        return null;
    }
}

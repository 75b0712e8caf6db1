// Stand-in for the other vendor's chooser-guide screen (com.android.internal.app.ResolverGuideActivity):
// when it opens, a subclass handles the intent it was started with, and the screen closes when dismissed.
package com.android.internal.app;

import android.app.Activity;
import android.os.Bundle;

public class ResolverGuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!handlePendingIntent()) {
            finish();
        }
    }

    protected boolean handlePendingIntent() {
        return false;
    }

    protected void dismiss() {
        finish();
    }
}

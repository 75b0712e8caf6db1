/*
 * Lazily created singleton that asks the platform RoleManager to add a package as holder of a
 * named role for a given user.
 */
package com.oplus.nfc.opluscardemulation;

import android.app.role.RoleManager;
import android.content.Context;
import android.os.UserHandle;

public class OplusPreferredServices {
    String TAG = "OplusPreferredServices";
    private String[] mSpecialPkgList = {
        "com.google.android.apps.walletnfcrel",
        "com.google.android.apps.nbu.paisa.user"
    };

    static OplusPreferredServices mInstance;

    private OplusPreferredServices() {
    }

    public static OplusPreferredServices getInstance() {
        if (mInstance == null) {
            mInstance = new OplusPreferredServices();
        }
        return mInstance;
    }

    /**
     * Looks up RoleManager from the supplied context and submits the request asynchronously on the
     * context's main executor; the completion callback ignores its success flag, so the caller
     * never learns the outcome.
     */
    public void setRoleHolderAsUser(String roleName, String packageName, int flags,
            UserHandle user, Context context) {
        final RoleManager roleManager =
                (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
        roleManager.addRoleHolderAsUser(roleName, packageName, flags,
                user, context.getMainExecutor(), success -> { });
    }
}

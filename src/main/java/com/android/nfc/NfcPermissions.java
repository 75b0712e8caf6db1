/*
 * Wraps the binder calls' permission checks: each throws SecurityException with its message unless
 * the caller or this process holds WRITE_SECURE_SETTINGS for admin calls or NFC for user calls.
 */
package com.android.nfc;

import android.content.Context;

/** The permission checks of the service's binder calls. */
public class NfcPermissions {
    static final String ADMIN_PERM = android.Manifest.permission.WRITE_SECURE_SETTINGS;
    static final String ADMIN_PERM_ERROR = "WRITE_SECURE_SETTINGS permission required";
    static final String NFC_PERMISSION = android.Manifest.permission.NFC;
    static final String NFC_PERM_ERROR = "NFC permission required";

    public static void enforceAdminPermissions(Context context) {
        context.enforceCallingOrSelfPermission(ADMIN_PERM, ADMIN_PERM_ERROR);
    }

    public static void enforceUserPermissions(Context context) {
        context.enforceCallingOrSelfPermission(NFC_PERMISSION, NFC_PERM_ERROR);
    }
}

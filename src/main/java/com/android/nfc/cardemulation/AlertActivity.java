/*
 * Base activity that shows one miuix alert dialog and closes with it. Subclasses fill
 * mAlertParams, which onCreate creates, and then call setupAlert. setupAlert copies each non-null
 * parameter onto a dialog builder, shows the dialog and makes the activity its dismiss listener.
 * Dismissing the dialog finishes the activity, and destroying the activity dismisses a dialog that
 * is still open. setupAlert must run after onCreate, or mAlertParams is still null.
 */
package com.android.nfc.cardemulation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;

public abstract class AlertActivity extends AppCompatActivity
        implements DialogInterface.OnDismissListener {

    /**
     * A placeholder for the Alert that can be created.
     */
    protected miuix.appcompat.app.AlertDialog mAlert;

    /**
     * Parameter for the Alert.
     */
    protected AlertController.AlertParams mAlertParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAlertParams = new AlertController.AlertParams(this);
    }

    protected void setupAlert() {

        miuix.appcompat.app.AlertDialog.Builder alertBuilder =
                new miuix.appcompat.app.AlertDialog.Builder(this);

        if (mAlertParams.mTitle != null) {
            alertBuilder.setTitle(mAlertParams.mTitle);
        }
        if (mAlertParams.mMessage != null) {
            alertBuilder.setMessage(mAlertParams.mMessage);
        }
        if (mAlertParams.mView != null) {
            alertBuilder.setView(mAlertParams.mView);
        }
        // No click listener is attached to either button, so the buttons do no work of their own.
        if (mAlertParams.mPositiveButtonText != null) {
            alertBuilder.setPositiveButton(
                    mAlertParams.mPositiveButtonText, null);
        }
        if (mAlertParams.mNegativeButtonText != null) {
            alertBuilder.setNegativeButton(
                    mAlertParams.mNegativeButtonText, null);
        }

        alertBuilder.setOnDismissListener(this);

        mAlert = alertBuilder.create();

        mAlert.show();
    }

    /**
     * mAlert is cleared before finishing, so onDestroy does not dismiss a dialog that is already
     * closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Just finish the activity.
        mAlert = null;
        finish();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed is dismissed here, so it closes
        // together with its activity.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        super.onDestroy();
    }

    /**
     * Minimal holder for the alert parameters.
     */
    public static class AlertController {

        public static class AlertParams {
            public CharSequence mTitle;
            public CharSequence mMessage;
            public View mView;
            public CharSequence mPositiveButtonText;
            public CharSequence mNegativeButtonText;

            /**
             * The activity argument is unused, and every field starts as null, so setupAlert skips
             * anything a subclass leaves unset.
             */
            public AlertParams(AppCompatActivity activity) {

            }
        }

    }
}

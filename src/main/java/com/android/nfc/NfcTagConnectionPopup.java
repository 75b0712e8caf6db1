/*
 * Shows a dialog asking the user to turn NFC off. Turning off dismisses the dialog, finishes the
 * activity, and then calls NfcAdapter.disable. Cancel or Back only close the dialog and the
 * activity. onDestroy dismisses the dialog again in case the activity ends some other way.
 */
package com.android.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.secutil.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class NfcTagConnectionPopup extends Activity {
    
    private static final String TAG = "NfcTagConnectionPopup";
  /**
   * Name of the SharedPreferences file opened in onCreate in private mode.
   */
  public static final String PREF = "NfcServicePrefs";

    private NfcAdapter mNfcAdapter;
	private AlertDialog mNfcTagConnectionPopup = null;
    private AlertDialog.Builder mPopup = null;

  /* saved value of SharedPreferences*/
 private SharedPreferences.Editor mPrefsEditor;
 private SharedPreferences mPrefs;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

    mPrefs = getSharedPreferences(PREF, Context.MODE_PRIVATE);
    mPrefsEditor = mPrefs.edit();
    // The adapter is used only by the turn-off button.
    mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        getApplicationContext();
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then handed to the dialog. The message is written into
        // this layout's warning TextView.
        View view = inflater.inflate(R.layout.nfc_common_dialog_nocheck, null);
        
        mPopup = new AlertDialog.Builder(this);
        mPopup.setView(view);
        mPopup.setTitle(R.string.nfcUserLabel);

  TextView textview = (TextView) view.findViewById(R.id.custom_dialog_warning_textView);
  textview.setText(getResources().getString(R.string.Tag_Connection_Popup_msg));

        mPopup.setPositiveButton(R.string.nfc_turn_off, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mNfcTagConnectionPopup.dismiss();
                finish();
                mNfcAdapter.disable();
            }
        });
        
        mPopup.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mNfcTagConnectionPopup.dismiss();
                finish();
            }
        });
  // The action is not checked, so Back triggers dismiss and finish on both press and release.
  // Returning true consumes every key, so only Back has any effect while the dialog is up.
  mPopup.setOnKeyListener(new DialogInterface.OnKeyListener() {
   @Override
   public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
    if(keyCode == KeyEvent.KEYCODE_BACK){
    mNfcTagConnectionPopup.dismiss();
    finish();
           }
    return true;
   }
  });
        
        mNfcTagConnectionPopup = mPopup.create();
        // Touching outside does not close the dialog, so the user must pick a button or press
        // Back.
        mNfcTagConnectionPopup.setCanceledOnTouchOutside(false);
        mNfcTagConnectionPopup.show();
    }

    @Override
    protected void onDestroy() {
    Log.d(TAG, " onDestroy");
        // The reference is cleared after dismissing, so a repeated call does nothing.
        if (mNfcTagConnectionPopup != null) {
            mNfcTagConnectionPopup.dismiss();
            mNfcTagConnectionPopup = null;
        }
        super.onDestroy();
    }
}

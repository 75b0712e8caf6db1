/*
 * Shows a dialog offering to turn NFC on. A "more" row switches the message between a short and a
 * detailed text. OK sets NfcService.mFirstUserTurnOn and then enables the adapter. Cancel and Back
 * just close. onStop dismisses the dialog and finishes, so the activity does not stay around once
 * it is hidden.
 */
package com.android.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NfcTurnOnActivity extends Activity {

    private static final String TAG = "NfcTurnOnActivity";

    private AlertDialog mNfcTurnOnPopup = null;
    private AlertDialog.Builder mPopup = null;

    private NfcAdapter mNfcAdapter;
    private Context mContext;

  /**
   * Kept as a field so the row's click listener can swap the message text.
   */
  private TextView mtextview= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate() NfcTurnOnActivity");

        mContext = this;
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);

      getApplicationContext();
      LayoutInflater inflater =
          (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
       View view = inflater.inflate(R.layout.nfc_turn_on_dialog, null);

        mPopup = new AlertDialog.Builder(this);
        mPopup.setView(view);
        mPopup.setTitle(R.string.vzw_enable_popup_title);
      mtextview = (TextView) view
          .findViewById(R.id.custom_dialog_warning_textView);
      mtextview.setText(getResources().getString(R.string.vzw_enable_popup_msg1));

   LinearLayout morelayout = (LinearLayout) view.findViewById(R.id.nfc_more_layout);
      morelayout.setVisibility(View.VISIBLE);
      // The whole row is the tap target; it flips the checkbox itself. When checked, the box shows
      // the "less" label and the detailed msg2. When unchecked, it shows the "more" label and the
      // short msg1.
      morelayout.setOnClickListener(new View.OnClickListener()
      {
       @Override
       public void onClick(View v) {
        Log.d(TAG, " onClick");
        // Toggle between the short and the detailed message
        CheckBox morecheck = (CheckBox)v.findViewById(R.id.nfc_more_togglebox);
        morecheck.setChecked(!morecheck.isChecked());
        boolean current = morecheck.isChecked();
        if(current) {
         morecheck.setText(getResources().getString(R.string.view_less_text));
         mtextview.setText(getResources().getString(R.string.vzw_enable_popup_msg2));
        }
        else {
         morecheck.setText(getResources().getString(R.string.view_more_text));
         mtextview.setText(getResources().getString(R.string.vzw_enable_popup_msg1));

        }
        mNfcTurnOnPopup.show();
       }
      });

        mPopup.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The static flag that NfcService reads is set before enable() is requested.
                NfcService.mFirstUserTurnOn = true;
                mNfcAdapter.enable(); 
                Log.i(TAG, "enable NfcTurnOnActivity");
               // The field is cleared before finishing, so onStop skips its own dismiss. The
               // button closes the dialog through AlertDialog's default behaviour.
               mNfcTurnOnPopup = null;
               finish();
            }
        });

        mPopup.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

               Log.i(TAG, "Nothing happen NfcTurnOnActivity");            
               mNfcTurnOnPopup = null;
               finish();
        }
     });
      // The action is not checked, so Back runs on both press and release. Returning true consumes
      // all keys, so only Back does anything.
      mPopup.setOnKeyListener(new DialogInterface.OnKeyListener() {
       @Override
       public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
         mNfcTurnOnPopup.dismiss();
         finish();
        }
        return true;
       }
      });

        mNfcTurnOnPopup = mPopup.create();
        mNfcTurnOnPopup.setCanceledOnTouchOutside(false);

       Log.i(TAG, "onCreate() mNfcTurnOnPopup create");
        // Collapses any expanded status bar panels before the dialog appears. This step is skipped
        // if the service is unavailable.
        StatusBarManager statusBarManager =
         (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
       if (statusBarManager != null)
        statusBarManager.collapsePanels();
	   
       mNfcTurnOnPopup.show();
    Log.i(TAG, "onCreate() mNfcTurnOnPopup show");
       }

   /**
    * Any stop, such as going home or turning the screen off, dismisses the dialog and finishes the
    * activity. The prompt then has to be launched again to reappear.
    */
   @Override
   protected void onStop() {
   Log.d(TAG, " onStop");
   super.onStop();
   if (mNfcTurnOnPopup != null) {
    mNfcTurnOnPopup.dismiss();
    mNfcTurnOnPopup = null;
   }
   mNfcTurnOnPopup = null;
   finish();
   }
}

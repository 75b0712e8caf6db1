/*
 * Receives share intents, checks that their stream and text extras can be read, and finishes at
 * once without showing anything. preParseShareIntentAndFinish reads each extra in the shape its
 * action implies, and any extra whose read throws is removed from the intent.
 */
package com.oppo.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OppoBeamShareActivity extends Activity {

    /**
     * Reading each extra inside its own try means a bad stream extra does not stop the text extra
     * from being checked; actions other than SEND and SEND_MULTIPLE are left untouched.
     */
    private void preParseShareIntentAndFinish(Intent intent) {
        if ((intent == null)||(intent.getAction() == null)) {
            return;
        }
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SEND)) {
            try{
                // The returned value is discarded; the call only tests whether the extra can be
                // read as a single Parcelable.
                intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }catch(Exception e){
                intent.removeExtra(Intent.EXTRA_STREAM);
                e.printStackTrace();
            }
            try{
                intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            }catch(Exception e){
                intent.removeExtra(Intent.EXTRA_TEXT);
                e.printStackTrace();
            }
            
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE)) {
            try{
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }catch(Exception e){
                intent.removeExtra(Intent.EXTRA_STREAM);
                e.printStackTrace();
            }
            try{
                intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT);
            }catch(Exception e){
                intent.removeExtra(Intent.EXTRA_TEXT);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preParseShareIntentAndFinish(getIntent());
        // Called after the check, so the activity closes even when the intent was null or had no
        // action.
        finish();
    }
}

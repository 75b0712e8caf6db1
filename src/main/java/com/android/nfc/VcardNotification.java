/*
 * Builds the "create contact" prompt for a vCard received over NFC. setNotificationBuilder takes
 * the NDEF messages from the launch intent nested in rootIntent and sets the title, the text and
 * two actions. The contact name in the text comes from getDisplayName, which parses the first
 * record of the first message through getVCardEntries. Any failure along that path, or an empty
 * result, leaves the plain label "vCard".
 */
package com.android.nfc;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.android.vcard.VCardEntry;
import com.android.vcard.VCardEntryConstructor;
import com.android.vcard.VCardEntryHandler;
import com.android.vcard.VCardParser;
import com.android.vcard.VCardParser_V21;
import com.android.vcard.VCardParser_V30;
import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardVersionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VcardNotification extends BaseNotification {

    private static final String TAG = "VcardNotification";

    public VcardNotification(Context context, Intent rootIntent) {
        super(context, rootIntent);
    }

    @Override
    protected Notification.Action setNotificationBuilder(Notification.Builder builder,
            PendingIntent yesPI, PendingIntent noPI) {
        Intent launchIntent = (Intent) rootIntent.getParcelableExtra("launchIntent");

        NdefMessage[] ndefMessages = (NdefMessage[])
                launchIntent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");

        builder.setContentTitle(mContext.getString(R.string.title_create_contact));
        // When the launch intent carries no NDEF messages extra, the text shows "vCard" and
        // nothing is parsed.
        builder.setContentText(mContext.getString(R.string.content_create_contact,
                ndefMessages != null ? getDisplayName(ndefMessages[0]) : "vCard"));

        final Notification.Action noAction = new Notification.Action.Builder(
                0, mContext.getString(R.string.cancel), noPI).build();
        final Notification.Action yesAction = new Notification.Action.Builder(
                0, mContext.getString(R.string.action_create_contact), yesPI).build();

        // Cancel is added before create, so the actions keep that order on the notification.
        builder.addAction(noAction).addAction(yesAction);

        // Only the confirming action is returned to the caller; the cancel action stays on the
        // builder.
        return yesAction;
    }

    private String getDisplayName(NdefMessage message) {
        // Every exception is caught here, both parser errors and runtime ones such as a message
        // with no records, so building the notification never fails on bad payload bytes.
        try {
            ArrayList<VCardEntry> entries = getVCardEntries(message);
            // Only the first parsed contact is named, even if the payload holds several.
            if (!entries.isEmpty()) {
                return entries.get(0).getDisplayName();
            }
        } catch (Exception e) {
            // ignore
        }
        return "vCard";
    }

    private ArrayList<VCardEntry> getVCardEntries(NdefMessage message)
            throws IOException, VCardException {
        VCardParser vCardParser;
        byte[] data = null;
        NdefRecord record = null;

        // A null message or record yields a null payload, and then an empty list is returned
        // without parsing.
        if (message != null) {
            record = message.getRecords()[0];
        }
        if (record != null) {
            data = record.getPayload();
        }

        ArrayList<VCardEntry> entries = new ArrayList<VCardEntry>();

        if (data == null) {
            // No vcard content
            return entries;
        }

        VCardEntryConstructor constructor = new VCardEntryConstructor(0);
        // The handler appends each entry to the list as the parser finishes it, so the list is
        // filled by the time parse returns.
        constructor.addEntryHandler(new VCardEntryHandler() {
            @Override
            public void onStart() {}

            @Override
            public void onEnd() {}

            @Override
            public void onEntryCreated(VCardEntry entry) {
                entries.add(entry);
            }
        });
        // The payload is tried as vCard 2.1 first. On a version exception it is parsed again as
        // 3.0 from a new stream, because the first stream has already been read.
        vCardParser = new VCardParser_V21(0);
        try {
            vCardParser.parse(new ByteArrayInputStream(data), constructor);
        } catch (VCardVersionException e1) {
            vCardParser = new VCardParser_V30(0);
            vCardParser.parse(new ByteArrayInputStream(data), constructor);
        }
        return entries;
    }
}

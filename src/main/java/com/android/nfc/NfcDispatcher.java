package com.android.nfc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.oplus.nfc.alipayTouch.AlipayTouchManager;
import com.oplus.nfc.dispatch.NfcDispatchManager;
import com.oplus.nfc.dispatch.OplusNotificationManager;
import com.oplus.nfc.taptoshare.TapToShareEvent;

import org.xmlpull.v1.XmlPullParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dispatches a tag that was read: the vendor layer's direct dispatch first, then the NDEF, TECH and
 * TAG discovered intents. Each launch goes through NfcRootActivity, the vendor chooser when several
 * apps match, or the tag notification when the vendor layer shows that instead.
 */
public class NfcDispatcher {
    static final String TAG = "NfcDispatcher";
    static final boolean DBG = NfcService.DBG;
    /** The extra of NfcRootActivity's intent that holds the intent it starts. */
    static final String EXTRA_LAUNCH_INTENT = "launchIntent";
    /** The external record type of an Android Application Record. */
    static final byte[] RTD_ANDROID_APP = "android.com:pkg".getBytes(StandardCharsets.US_ASCII);
    static final int VIBRATION_MS = 100;

    final Context mContext;
    final INfcTag mTagService;
    final ToneGenerator mToneGenerator;

    NfcDispatcher(Context context, INfcTag tagService) {
        mContext = context;
        mTagService = tagService;
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    }

    /**
     * Makes the Tag of the endpoint and dispatches it. True when an app, the chooser or the
     * notification took it.
     */
    public boolean dispatchTag(DeviceHost.TagEndpoint tagEndpoint, long cookie) {
        Tag tag = new Tag(tagEndpoint.getUid(), tagEndpoint.getTechList(),
                tagEndpoint.getTechExtras(), tagEndpoint.getHandle(), cookie, mTagService);
        NdefMessage message = null;
        Bundle ndefExtras = tag.hasTech(TagTechnology.NDEF)
                ? tag.getTechExtras(TagTechnology.NDEF) : null;
        if (ndefExtras != null) {
            message = ndefExtras.getParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage.class);
        }
        if (DBG) Log.d(TAG, "dispatch tag: " + tag + " message: " + message);
        // a tap-to-share peer, or the Alipay tag read on the locked screen, is taken before dispatch
        if (TapToShareEvent.getInstance().resolveDetectTag(message, tag)
                || AlipayTouchManager.getInstance().interceptAndResolveTag(tag)) {
            return true;
        }

        OplusNotificationManager notificationManager = OplusNotificationManager.getInstance();
        notificationManager.initNotificationState();
        DispatchInfo dispatch = createDispatchInfo(tag, message);
        notificationManager.setAARTag(dispatch.aarRecord);

        boolean dispatched = tryDirect(dispatch, tag, message)
                || tryNdef(dispatch, message)
                || tryTech(dispatch, tag)
                || tryTag(dispatch, tag);
        if (DBG) Log.d(TAG, "dispatched: " + dispatched);
        if (dispatched && notificationManager.isNeedPlaySoundAndVibrate()) {
            playSoundAndVibrate();
        }
        return dispatched;
    }

    DispatchInfo createDispatchInfo(Tag tag, NdefMessage message) {
        return new DispatchInfo(mContext, tag, message);
    }

    /** The vendor rules' direct launch: a tag of a known card type goes to its white-listed app. */
    boolean tryDirect(DispatchInfo dispatch, Tag tag, NdefMessage message) {
        Intent directIntent = dispatch.newTagIntent();
        Intent directRoot = dispatch.newRootIntent(directIntent);
        String mimeType = message == null ? null : message.getRecords()[0].toMimeType();
        return NfcDispatchManager.getInstance().tryDirect(tag, directIntent, directRoot, mimeType);
    }

    /**
     * ACTION_NDEF_DISCOVERED with the data or type of the first record; an Android Application
     * Record keeps it to its package, and an app with no activity for it is started from its
     * launcher entry.
     */
    boolean tryNdef(DispatchInfo dispatch, NdefMessage message) {
        if (message == null || dispatch.setNdefIntent() == null) {
            return false;
        }
        List<String> aarPackages = extractAarPackages(message);
        for (String pkg : aarPackages) {
            dispatch.intent.setPackage(pkg);
            if (dispatch.tryStartActivity()) {
                return true;
            }
        }
        dispatch.intent.setPackage(null);
        if (!aarPackages.isEmpty()) {
            Intent appLaunch = dispatch.packageManager.getLaunchIntentForPackage(aarPackages.get(0));
            if (appLaunch != null && dispatch.tryStartActivity(appLaunch)) {
                return true;
            }
        }
        return dispatch.tryStartActivity();
    }

    /**
     * ACTION_TECH_DISCOVERED to the activities whose tech-list meta-data names only technologies
     * the tag has; several go to the chooser.
     */
    boolean tryTech(DispatchInfo dispatch, Tag tag) {
        dispatch.setTechIntent();
        List<String> tagTechs = Arrays.asList(tag.getTechList());
        ArrayList<ResolveInfo> matches = new ArrayList<>();
        for (ResolveInfo info : dispatch.packageManager.queryIntentActivitiesAsUser(dispatch.intent,
                PackageManager.GET_META_DATA, ActivityManager.getCurrentUser())) {
            if (techListMatches(dispatch.packageManager, info.activityInfo, tagTechs)) {
                matches.add(info);
            }
        }
        if (matches.isEmpty()) {
            return false;
        }
        if (matches.size() == 1) {
            ActivityInfo activity = matches.get(0).activityInfo;
            dispatch.intent.setClassName(activity.packageName, activity.name);
            return dispatch.tryStartActivity();
        }
        Intent chooser = new Intent(mContext, TechListChooserActivity.class);
        chooser.putExtra(Intent.EXTRA_INTENT, dispatch.intent);
        chooser.putParcelableArrayListExtra(TechListChooserActivity.EXTRA_RESOLVE_INFOS, matches);
        return dispatch.tryStartActivity(chooser);
    }

    boolean tryTag(DispatchInfo dispatch, Tag tag) {
        dispatch.setTagIntent();
        return dispatch.tryStartActivity();
    }

    /** True when one tech-list of the activity's meta-data is all in the tag's technologies. */
    static boolean techListMatches(PackageManager pm, ActivityInfo activity, List<String> tagTechs) {
        try (XmlResourceParser parser = activity.loadXmlMetaData(pm,
                NfcAdapter.ACTION_TECH_DISCOVERED)) {
            if (parser == null) {
                return false;
            }
            List<String> techs = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "tech-list".equals(parser.getName())) {
                    techs = new ArrayList<>();
                } else if (event == XmlPullParser.START_TAG && "tech".equals(parser.getName())
                        && techs != null) {
                    techs.add(parser.nextText().trim());
                } else if (event == XmlPullParser.END_TAG && "tech-list".equals(parser.getName())) {
                    if (!techs.isEmpty() && tagTechs.containsAll(techs)) {
                        return true;
                    }
                    techs = null;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unreadable tech-list of " + activity.name, e);
        }
        return false;
    }

    static List<String> extractAarPackages(NdefMessage message) {
        List<String> packages = new ArrayList<>();
        if (message == null) {
            return packages;
        }
        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE
                    && Arrays.equals(record.getType(), RTD_ANDROID_APP)) {
                packages.add(new String(record.getPayload(), StandardCharsets.US_ASCII));
            }
        }
        return packages;
    }

    void playSoundAndVibrate() {
        mToneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, VIBRATION_MS);
        Vibrator vibrator = mContext.getSystemService(Vibrator.class);
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS,
                    VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /** One tag's dispatch: the intent an app gets and the root intent that starts it. */
    static class DispatchInfo {
        Intent intent;
        final Intent rootIntent;
        final Context context;
        final PackageManager packageManager;
        final boolean aarRecord;
        final Tag tag;
        final NdefMessage message;

        DispatchInfo(Context context, Tag tag, NdefMessage message) {
            this.context = context;
            this.tag = tag;
            this.message = message;
            packageManager = context.getPackageManager();
            aarRecord = !extractAarPackages(message).isEmpty();
            intent = newTagIntent();
            rootIntent = newRootIntent(intent);
        }

        /** An intent with the tag's extras: the Tag, its ID and its NDEF message. */
        Intent newTagIntent() {
            Intent tagIntent = new Intent();
            tagIntent.putExtra(NfcAdapter.EXTRA_TAG, tag);
            tagIntent.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
            if (message != null) {
                tagIntent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
            }
            tagIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return tagIntent;
        }

        Intent newRootIntent(Intent launchIntent) {
            Intent root = new Intent(context, NfcRootActivity.class);
            root.putExtra(EXTRA_LAUNCH_INTENT, launchIntent);
            root.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return root;
        }

        /** The NDEF intent of the first record, or null when it has neither URI nor MIME type. */
        Intent setNdefIntent() {
            NdefRecord record = message.getRecords()[0];
            Uri uri = record.toUri();
            String mimeType = record.toMimeType();
            intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            if (uri != null) {
                intent.setData(uri);
            } else if (mimeType != null) {
                intent.setType(mimeType);
            } else {
                return null;
            }
            return intent;
        }

        void setTechIntent() {
            intent.setDataAndType(null, null);
            intent.setAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        }

        void setTagIntent() {
            intent.setDataAndType(null, null);
            intent.setComponent(null);
            intent.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        }

        /**
         * Starts the intent's app: through the chooser when the vendor layer gives one, as the tag
         * notification when it shows that instead, else through NfcRootActivity.
         */
        boolean tryStartActivity() {
            NfcDispatchManager dispatchManager = NfcDispatchManager.getInstance();
            dispatchManager.setPackageNameAsTopApp(intent);
            List<ResolveInfo> activities = packageManager.queryIntentActivitiesAsUser(intent, 0,
                    ActivityManager.getCurrentUser());
            if (activities.isEmpty()) {
                return false;
            }
            Intent chooser = dispatchManager.getIntentForSelectorActivity(intent);
            Intent target = rootIntent;
            if (chooser != null) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                target = chooser;
            }
            if (OplusNotificationManager.getInstance().showNotificationIfNeeded(activities,
                    intent.getType(), intent.getData(), tag, target)) {
                return true;
            }
            if (dispatchManager.shouldPreventStartActivity()) {
                return false;
            }
            context.startActivityAsUser(target, UserHandle.CURRENT);
            return true;
        }

        boolean tryStartActivity(Intent intentToStart) {
            List<ResolveInfo> activities = packageManager.queryIntentActivitiesAsUser(
                    intentToStart, 0, ActivityManager.getCurrentUser());
            if (activities.isEmpty() || NfcDispatchManager.getInstance().shouldPreventStartActivity()) {
                return false;
            }
            rootIntent.putExtra(EXTRA_LAUNCH_INTENT, intentToStart);
            context.startActivityAsUser(rootIntent, UserHandle.CURRENT);
            return true;
        }
    }
}

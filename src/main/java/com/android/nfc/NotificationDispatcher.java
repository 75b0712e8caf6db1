/*
 * Turns NFC tag dispatch into user-confirmed notifications. The parent dispatcher calls the
 * overridden try* hooks, which classify the tag's launch intent into an NTF_TYPE_* value through
 * parseNtfType. tryStartActivity then builds the matching notification with
 * createDispatchNotification, and falls back to the parent's direct launch when that notification
 * declines to dispatch. A do-not-disturb setting suppresses unclassified and tech/tag-level
 * dispatch, and repeated unclassified notifications switch to a DndNotification. A separate
 * mistouch path is fed by statsMistouch and reset by clearMistouch. After a 30-second delay on the
 * main-looper handler, it stops polling and posts a mistouch notification, unless reader mode or
 * foreground dispatch is active.
 */
package com.android.nfc;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import com.android.nfc.handover.ConfirmConnectNotification;
import com.android.nfc.handover.HandoverDataParser;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationDispatcher extends NfcDispatcher {
    private static final String TAG = "NotificationDispatcher";
    private static final boolean DBG = true;

    /**
     * Notification type values; 0 means unclassified and selects the base or do-not-disturb
     * notification. Here each value is used as a single switch case.
     */
    public static final int NTF_TYPE_TEL = (1 << 0);
    public static final int NTF_TYPE_WEB = (1 << 1);
    public static final int NTF_TYPE_SMS = (1 << 2);
    public static final int NTF_TYPE_VCARD = (1 << 3);
    public static final int NTF_TYPE_BT_PAIR = (1 << 4);
    public static final int NTF_TYPE_WIFI_CNN = (1 << 5);
    public static final int NTF_TYPE_AOSP = (1 << 6);
    public static final int NTF_TYPE_MISTOUCH = (1 << 7);

    /**
     * Exact URI strings of two external-type NDEF records that parseUri routes to the AOSP path.
     * Matching is by whole string against the URI's toString.
     */
    private static final List sMiNdefList = Arrays.asList(
        "vnd.android.nfc://ext/com.xiaomi.mi_connect_service:externaltype",
        "vnd.android.nfc://ext/com.xiaomi.smarthome:externaltype"
        );

    /**
     * Set by the constructor, so getInstance returns null until a dispatcher has been built and
     * the most recently built one afterwards.
     */
    private static NotificationDispatcher sNotificationDispatcher;

    public static NotificationDispatcher getInstance() {
        return sNotificationDispatcher;
    }

    private final Context mContext;
    /**
     * Last notification created; createDispatchNotification releases it before replacing it, and
     * the constructor seeds it so it is not null afterwards.
     */
    private BaseNotification mCurrentNtf = null;
    /**
     * Set by createDispatchInfo and read by isAarRecord while the same dispatch is classified.
     */
    private NotificationDispatchInfo mDispatchInfo = null;
    private boolean mIsMockNdef = false;

    /**
     * Counts consecutive unclassified (type 0) notifications. Any classified type resets it, and
     * confirming a base or do-not-disturb notification clears it through mClearDndCount.
     */
    private int mBaseNotificationCount = 0;

    private Runnable mClearDndCount = new Runnable() {
        public void run() {
            mBaseNotificationCount = 0;
        }
    };
    /**
     * Supplied by the owner: the mistouch runnable runs the stop, while entering reader mode or
     * foreground dispatch runs the resume.
     */
    private Runnable mResumePolling;
    private Runnable mStopPolling;
    private boolean mIsReaderMode;
    private boolean mIsForgroundDispatch;
    private Handler mHandler;
    /**
     * Consecutive statsMistouch calls without a tag; a real tag and clearMistouch reset it to 0.
     */
    private int mMistouchCount = 0;
    private DeviceHost.TagEndpoint mCurrentTag = null;
    /**
     * Delay in milliseconds between scheduling and running the mistouch check.
     */
    private static final int DEFAULT_MISTOUCH_CHECK_DELAY = 30 * 1000;
    private static final int DEFAULT_MISTOUCH_CHECK_COUNT = 5;
    private static final int DEFAULT_DND_TRIG_CHECK_COUNT = 5;
    /**
     * Runs on the handler after the delay set by statsMistouch. It acts only if the remembered tag
     * is still present or more than five tagless reads were counted. In every other case,
     * including reader mode and foreground dispatch, it only clears the mistouch state, so polling
     * continues.
     */
    private Runnable mStartNotification = new Runnable() {
        public void run() {
            if (mCurrentTag != null && mCurrentTag.isPresent() || mMistouchCount > DEFAULT_MISTOUCH_CHECK_COUNT) {
                if (isReaderMode()) {
                    Log.i(TAG, "Reader mode: skip polling stop.");
                    clearMistouch();
                    return;
                }
                if (isForgroundDispatch()) {
                    Log.i(TAG, "Forground dispatch: skip polling stop.");
                    clearMistouch();
                    return;
                }

                // reportMistouchEvent must run before clearMistouch because it reads mCurrentTag
                // and mMistouchCount, which clearMistouch resets.
                createDispatchNotification(mContext, NTF_TYPE_MISTOUCH, null).dispatch();
                mStopPolling.run();
                reportMistouchEvent();
                clearMistouch();
            } else {
                Log.i(TAG, "Tag absent: skip polling stop.");
                clearMistouch();
            }
        }
    };

    /**
     * Keeps the created info so that isAarRecord can see this dispatch's AAR flag when
     * parseNtfType runs.
     */
    @Override
    NfcDispatcher.DispatchInfo createDispatchInfo(Tag tag, NdefMessage message) {
        mDispatchInfo = new NotificationDispatchInfo(mContext, tag, message);
        return mDispatchInfo;
    }

    class NotificationDispatchInfo extends NfcDispatcher.DispatchInfo {
        public NotificationDispatchInfo(Context context, Tag tag, NdefMessage message) {
            super(context, tag, message);
        }

        /**
         * Returns false when do-not-disturb skips the type. A notification is considered only if
         * some activity resolves the intent for the current user. If the notification dispatches,
         * that counts as success. Otherwise, for example with FakeNotification on the AOSP path,
         * the parent launches the activity directly.
         */
        @Override
        boolean tryStartActivity() {
            int ntfType = parseNtfType(rootIntent);
            if (skipDispatch(this, ntfType)) return false;

            final List<ResolveInfo> activities = packageManager.queryIntentActivitiesAsUser(intent,
                    0, ActivityManager.getCurrentUser());
            if (activities.size() > 0) {
                for (ResolveInfo r : activities) {
                    if (DBG) Log.d(TAG, " info.activityInfo.packageName= " + r.activityInfo.packageName);
                }
                BaseNotification ntf = createDispatchNotification(context, ntfType, rootIntent);
                if (ntf.dispatch()) {
                    NfcStatsLog.write(138, 5);
                    return true;
                }
                return super.tryStartActivity();
            }
            return false;
        }

        /**
         * Same flow for an explicit intent, except the target is stored as the root intent's
         * launchIntent extra, where the notification classes read it. The type is parsed before
         * that extra is replaced, so it reflects the launch intent already on the root intent.
         */
        @Override
        boolean tryStartActivity(Intent intentToStart) {
            int ntfType = parseNtfType(rootIntent);
            if (skipDispatch(this, ntfType)) return false;

            final List<ResolveInfo> activities = packageManager.queryIntentActivitiesAsUser(
                    intentToStart, 0, ActivityManager.getCurrentUser());
            if (activities.size() > 0) {
                rootIntent.putExtra("launchIntent", intentToStart);
                BaseNotification ntf = createDispatchNotification(context, ntfType, rootIntent);
                if (ntf.dispatch()) {
                    NfcStatsLog.write(138, 5);
                    return true;
                }
                return super.tryStartActivity(intentToStart);
            }
            return false;
        }
    }

    NotificationDispatcher(Context context, HandoverDataParser handoverDataParser,
            boolean provisioningOnly, Runnable stopPolling, Runnable resumePolling) {
        super(context, handoverDataParser, provisioningOnly);
        mContext = context;
        mResumePolling = resumePolling;
        mStopPolling = stopPolling;
        // Main-looper handler; both the scheduling of the mistouch runnable and its cancellation
        // in clearMistouch go through it.
        mHandler = new Handler(mContext.getMainLooper());
        // Seeds mCurrentNtf with a notification that never dispatches, so the first
        // createDispatchNotification call has one to release.
        mCurrentNtf = new FakeNotification(context, null);
        mCurrentNtf.release(null, false);
        sNotificationDispatcher = this;
    }

    @Override
    boolean tryOverrides(NfcDispatcher.DispatchInfo dispatch, Tag tag,
            NdefMessage message, PendingIntent overrideIntent,
            IntentFilter[] overrideFilters, String[][] overrideTechLists) {

        boolean ret = super.tryOverrides(dispatch, tag, message, overrideIntent, overrideFilters,
                overrideTechLists);

        // After a successful foreground override, reports the overriding package. A null creator
        // package becomes the text null through string concatenation.
        if (ret) {
            String pkgName = overrideIntent.getCreatorPackage();
            if (pkgName != null) {
                pkgName = "@@" + pkgName;
            }
            BaseNotification.sendMessage("FORGROUND-1" + pkgName);
        }

        if (DBG) Log.d(TAG, "tryOverrides");
        return ret;
    }

    /**
     * If the parent's NDEF dispatch fails, retries with a smart intent derived from the dispatch
     * intent's data URI. The retry goes through tryStartActivity(Intent), so it still passes the
     * notification and do-not-disturb checks.
     */
    @Override
    boolean tryNdef(NfcDispatcher.DispatchInfo dispatch, NdefMessage message) {
        if (super.tryNdef(dispatch, message)) {
            return true;
        }

        Intent launchIntent = dispatch.intent;
        Intent smartIntent = getSmartIntent(mContext, launchIntent);
        if (DBG) Log.d(TAG, "tryNdef");
        if (smartIntent != null && dispatch.tryStartActivity(smartIntent)) {
            return true;
        }

        return false;
    }

    /**
     * Tech-level dispatch is suppressed in do-not-disturb mode even for a classified type, because
     * skipDispatch also matches the TECH_DISCOVERED action.
     */
    @Override
    boolean tryTech(NfcDispatcher.DispatchInfo dispatch, Tag tag) {
        int ntfType = parseNtfType(dispatch.rootIntent);
        if (skipDispatch(dispatch, ntfType)) {
            return false;
        }
        if (DBG) Log.d(TAG, "tryTech");
        return super.tryTech(dispatch, tag);
    }

    /**
     * Likewise, a TAG_DISCOVERED dispatch is skipped whenever do-not-disturb is on.
     */
    @Override
    boolean tryTag(NfcDispatcher.DispatchInfo dispatch, Tag tag) {
        int ntfType = parseNtfType(dispatch.rootIntent);
        if (skipDispatch(dispatch, ntfType)) {
            return false;
        }
        if (DBG) Log.d(TAG, "tryTag");
        return super.tryTag(dispatch, tag);
    }

    /**
     * Uses the web notification as the confirmation; the parent's confirmation runs only if that
     * notification declines, as on the AOSP path.
     */
    @Override
    boolean showWebLinkConfirmation(NfcDispatcher.DispatchInfo dispatch) {
        if (createDispatchNotification(mContext, NTF_TYPE_WEB, dispatch.rootIntent).dispatch()) {
            return true;
        }
        return super.showWebLinkConfirmation(dispatch);
    }

    /**
     * True only with do-not-disturb on and either an unclassified type or a TECH/TAG_DISCOVERED
     * action, so a classified NDEF_DISCOVERED dispatch still proceeds. With type 0 the action is
     * not read, because of short-circuit evaluation.
     */
    private boolean skipDispatch(NfcDispatcher.DispatchInfo dispatch, int ntfType) {
        boolean ret = dndMode() && (ntfType == 0 ||
                (dispatch.intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED) ||
                dispatch.intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)));
        Log.i(TAG, "skipDispatch: " + ret);
        return ret;
    }

    /**
     * Entering reader mode resumes polling in case a mistouch stopped it, and the pending mistouch
     * runnable then declines to stop it again.
     */
    @Override
    public synchronized void setReaderMode(boolean isReaderMode) {
        Log.i(TAG, "setReaderMode: " + isReaderMode);
        mIsReaderMode = isReaderMode;
        if (mIsReaderMode) {
            mResumePolling.run();
        }
    }
    private synchronized boolean isReaderMode() {
        return mIsReaderMode;
    }

    /**
     * A non-null pending intent marks foreground dispatch active and resumes polling, as
     * setReaderMode does.
     */
    @Override
    public synchronized void setForegroundDispatch(PendingIntent intent,
            IntentFilter[] filters, String[][] techLists) {
        super.setForegroundDispatch(intent, filters, techLists);
        mIsForgroundDispatch = (intent != null);
        if (isForgroundDispatch()) {
            mResumePolling.run();
        }
    }
    private synchronized boolean isForgroundDispatch() {
        return mIsForgroundDispatch;
    }

    /**
     * Produces, for example, MISTOUCH-1-false for a lingering tag with do-not-disturb off. If both
     * conditions hold, both markers are joined before the dash.
     */
    private void reportMistouchEvent() {
        StringBuilder msg = new StringBuilder();

        if (mCurrentTag != null) {
            msg.append("MISTOUCH-1");
        }
        if (mMistouchCount > DEFAULT_MISTOUCH_CHECK_COUNT) {
            msg.append("MISTOUCH-0");
        }
        msg.append("-");
        msg.append(dndMode());
        BaseNotification.sendMessage(msg.toString());
    }

    /**
     * Reports every read passed to statsMistouch: ACCESS-0-BADTAG for a null tag, otherwise
     * ACCESS-0- followed by true or false for do-not-disturb.
     */
    private void reportDispatchEvent(boolean isBadTag) {
        StringBuilder msg = new StringBuilder();

        if (isBadTag) {
            msg.append("ACCESS-0-BADTAG");
        } else {
            msg.append("ACCESS-0");
            msg.append("-");
            msg.append(dndMode());
        }
        BaseNotification.sendMessage(msg.toString());
    }

    /**
     * Called by the mistouch runnable on each of its paths, so the count and remembered tag start
     * fresh after every check.
     */
    @Override
    void clearMistouch() {
        mCurrentTag = null;
        mMistouchCount = 0;
        mHandler.removeCallbacks(mStartNotification);
    }

    /**
     * Returns false on the AOSP path without counting. Otherwise a null tag adds one and a real
     * tag resets the count, and the check is rescheduled only when a tag is present or the count
     * equals exactly six. Example: five null reads leave 5 with nothing scheduled. The sixth makes
     * 6 and schedules the check. A seventh makes 7 and leaves the pending check untouched, without
     * restarting its delay.
     */
    @Override
    boolean statsMistouch(DeviceHost.TagEndpoint tag) {
        reportDispatchEvent(tag == null);

        if (useAospDispatch()) {
            return false;
        }

        if (tag == null) {
            mMistouchCount += 1;
        } else {
            mMistouchCount = 0;
        }
        mCurrentTag = tag;

        if (mMistouchCount != DEFAULT_MISTOUCH_CHECK_COUNT + 1 &&
                mCurrentTag == null) {
            // don't stop polling
        } else {
            mHandler.removeCallbacks(mStartNotification);
            mHandler.postDelayed(mStartNotification, DEFAULT_MISTOUCH_CHECK_DELAY);
        }

        return true;
    }

    /**
     * Releases the previous notification, forces the AOSP type when useAospDispatch holds, and
     * picks a class by type.
     */
    public BaseNotification createDispatchNotification(Context context, int type, Intent intent) {
        mCurrentNtf.release(null, true);

        if (useAospDispatch()) {
            type = NTF_TYPE_AOSP;
        }

        // Counts unclassified requests. Example: the sixth in a row makes the count 6, which is
        // above five, so a DndNotification replaces the base one.
        if (type == 0) {
            mBaseNotificationCount += 1;
        } else {
            mBaseNotificationCount = 0;
        }
        Log.i(TAG, "mBaseNotificationCount=" + mBaseNotificationCount);
        switch (type) {
            case NTF_TYPE_TEL:
                mCurrentNtf = new TelNotification(context, intent);
                break;
            case NTF_TYPE_WEB:
                mCurrentNtf = new WebNotification(context, intent);
                break;
            case NTF_TYPE_SMS:
                mCurrentNtf = new SmsNotification(context, intent);
                break;
            case NTF_TYPE_VCARD:
                mCurrentNtf = new VcardNotification(context, intent);
                break;
            case NTF_TYPE_BT_PAIR:
                mCurrentNtf = new ConfirmConnectNotification(context, intent);
                break;
            case NTF_TYPE_WIFI_CNN:
                mCurrentNtf = new ConfirmConnectToWifiNetworkNotification(context, intent);
                break;
            case NTF_TYPE_AOSP:
                mCurrentNtf = new FakeNotification(null, null);
                break;
            case NTF_TYPE_MISTOUCH:
                mCurrentNtf = new MistouchNotification(context);
                break;
            default:
                mCurrentNtf = (mBaseNotificationCount > DEFAULT_DND_TRIG_CHECK_COUNT) ?
                        new DndNotification(context, intent) :
                        new BaseNotification(context, intent);
                mCurrentNtf.setConfirmCallback(mClearDndCount);
                break;
        }
        return mCurrentNtf;
    }

    /**
     * Never dispatches, so callers that test dispatch() fall back to the parent dispatcher's own
     * behavior.
     */
    class FakeNotification extends BaseNotification {
        public FakeNotification(Context ctx, Intent rootIntent) {
            super(ctx, rootIntent);
        }
        @Override
        public boolean dispatch() {
            return false;
        }
    }

    /**
     * Reflects the most recent createDispatchInfo; false before any dispatch info exists.
     */
    private boolean isAarRecord() {
        return mDispatchInfo != null && mDispatchInfo.aarRecord;
    }

    /**
     * AOSP dispatch applies in provisioning-only mode, read under the dispatcher lock, or while
     * mock NDEF is set.
     */
    private boolean useAospDispatch() {
        boolean ret = false;

        synchronized (this) {
            ret = mProvisioningOnly;
        }

        if (ret) {
            Log.i(TAG, "use aosp dispatch in provision mode.");
        }
        if (mIsMockNdef) {
            Log.i(TAG, "use aosp dispatch for mock ndef.");
            return true;
        }

        return ret;
    }

    /**
     * Reads the nfc_dnd_mode secure setting for the current user. A missing value defaults to 0
     * (off), and any nonzero value means on.
     */
    public boolean dndMode() {
        int userId = ActivityManager.getCurrentUser();
        boolean enable = false;
        try {
            enable = Settings.Secure.getIntForUser(mContext.getContentResolver(),
                    "nfc_dnd_mode", 0, userId) != 0;
        } catch (NumberFormatException e) {
            Log.d(TAG, "SettingNotFoundException=" + e);
        }
        return enable;
    }

    public void setMockNdef(boolean isMockNdef) {
        mIsMockNdef = isMockNdef;
    }

    /**
     * Returns AOSP for provisioning, mock NDEF or an AAR record. Otherwise it classifies the root
     * intent's launchIntent extra. The MIME check runs after the URI check and wins whenever a
     * type is present, even when it yields 0.
     */
    private int parseNtfType(Intent rootIntent) {
        int type = 0;
        Uri ndefUri = null;
        String ndefMime = null;

        if (useAospDispatch() || isAarRecord()) {
            type = NTF_TYPE_AOSP;
            return type;
        }

        final Intent launchIntent = rootIntent == null ? null
                : (Intent) rootIntent.getParcelableExtra("launchIntent");
        if (launchIntent != null) {
            ndefUri = launchIntent.getData();
            ndefMime = launchIntent.getType();
        }
        if (DBG) Log.d(TAG, "ndefUri=" + ndefUri + ", ndefMime=" + ndefMime);

        if (ndefUri != null) {
            type = parseUri(ndefUri);
        }
        if (ndefMime != null) {
            type = parseMime(ndefMime);
        }

        return type;
    }

    /**
     * normalizeScheme lowercases the scheme, so HTTPS maps to web. A vnd.android.nfc URI not in
     * sMiNdefList falls through to the default branch, is logged, and stays 0.
     */
    private static int parseUri(Uri ndefUri) {
        int type = 0;
        String scheme = ndefUri.normalizeScheme().getScheme();
        switch (scheme == null ? "" : scheme) {
            case "sms":
            case "smsto":
                type = NTF_TYPE_SMS;
                break;
            case "tel":
                type = NTF_TYPE_TEL;
                break;
            case "http":
            case "https":
                type = NTF_TYPE_WEB;
                break;
            case "vnd.android.nfc":
                if (sMiNdefList.contains(ndefUri.toString())) {
                    type = NTF_TYPE_AOSP;
                    break;
                }
            default:
                Log.e(TAG, "other scheme " + scheme);
                break;
        }
        return type;
    }

    /**
     * Both vCard MIME spellings map to the vCard notification, the listed payment type goes to
     * AOSP, and any other type stays 0.
     */
    private static int parseMime(String ndefMime) {
        int type = 0;
        switch (ndefMime) {
            case "text/vcard":
            case "text/x-vcard":
                type = NTF_TYPE_VCARD;
                break;
            case "application/com.tag.tagpay":
                type = NTF_TYPE_AOSP;
                break;
            default:
                Log.e(TAG, "other mime " + ndefMime);
                break;
        }
        return type;
    }

    /**
     * Returns null when the launch intent has no data URI. Otherwise it builds SENDTO for
     * sms/smsto and VIEW for other schemes, then resolves for the current user. No match, or a
     * single disabled one, gives null. One match becomes an explicit component. Several matches
     * are wrapped in TechListChooserActivity, carrying the smart intent in EXTRA_INTENT and the
     * matches under rlist.
     */
    private static Intent getSmartIntent(Context c, Intent launchIntent) {
        Intent smartIntent = null;
        Uri ndefUri = launchIntent.getData();
        launchIntent.getType();

        if (ndefUri != null) {
            String scheme = ndefUri.normalizeScheme().getScheme();
            if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                smartIntent = new Intent(Intent.ACTION_SENDTO, ndefUri);
            } else {
                smartIntent = new Intent(Intent.ACTION_VIEW, ndefUri);
            }
        }

        if (smartIntent == null) {
            return null;
        }

        final List<ResolveInfo> activities;
        final ResolveInfo bestResolveInfo;
        final int numActivities;
        final PackageManager pm = c.getPackageManager();
        final int flags = (PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        activities = pm.queryIntentActivitiesAsUser(smartIntent, flags,
                ActivityManager.getCurrentUser());
        numActivities = activities.size();

        if (numActivities > 0) {
            bestResolveInfo = (ResolveInfo) activities.get(0);
        } else {
            bestResolveInfo = null;
        }

        if (numActivities == 0 || (numActivities == 1 &&
                !bestResolveInfo.activityInfo.enabled)) {
            smartIntent = null;
        } else if (1 == numActivities) {
            smartIntent.setComponent(
                    new ComponentName(bestResolveInfo.activityInfo.packageName,
                    bestResolveInfo.activityInfo.name));
            if (DBG) Log.i(TAG, "matched  SMART");
        } else {
            final Intent intent = new Intent(c, TechListChooserActivity.class);
            intent.setAction(smartIntent.getAction());
            intent.setData(ndefUri);
            intent.putExtra(Intent.EXTRA_INTENT, smartIntent);
            intent.putParcelableArrayListExtra("rlist",
                    (ArrayList<? extends Parcelable>) activities);
            smartIntent = intent;
            for (ResolveInfo info : activities) {
                if (DBG) Log.i(TAG, "activityInfo = " + info.activityInfo.packageName + ":" + info.activityInfo.name);
            }
            if (DBG) Log.i(TAG, "matched multiple SMART");
        }

        return smartIntent;
    }

    /**
     * The do-not-disturb line is read live from settings at dump time, not from a cached field.
     */
    @Override
    void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        super.dump(fd, pw, args);

        pw.println("mIsReaderMode=" + mIsReaderMode);
        pw.println("mIsForgroundDispatch=" + mIsForgroundDispatch);
        pw.println("mIsDndMode=" + dndMode());
        pw.println("mMistouchCount=" + mMistouchCount);
    }
}

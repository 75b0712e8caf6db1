/*
 * Decides whether a tag-detected notification is shown for a dispatched NFC tag and whether its
 * sound and vibration play, and reports changes of the user's tag-notify switch. It is a lazily
 * created singleton, and init must run first with a Context, since it builds the
 * TagDetectedNotification and registers a ContentObserver on the UserActionNFCNotify global
 * setting. For each tag, initNotificationState resets the per-tag flags, setAARTag may mark the
 * tag, and showNotificationIfNeeded runs the checks and shows the notification;
 * isNeedPlaySoundAndVibrate then reports the outcome. The flags are plain fields shared across
 * these calls with no locking.
 */
package com.oplus.nfc.dispatch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.nfc.x.android.sysprop.NfcProperties;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.OplusWalletObserver;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.diagnose.RunnerHandler;
import com.oplus.nfc.records.NfcDisableTagNotifyRecorder;
import com.oplus.nfc.util.NfcUtils;

import java.util.Arrays;
import java.util.List;

public class OplusNotificationManager {
    /**
     * Debug logging follows the NFC debug system property and is on when the property is unset.
     */
    private static final boolean DBG = NfcProperties.debug_enabled().orElse(true).booleanValue();
    private static final String KEY_SETTINGS_GLOBAL_DISABLE_NOTIFY_SWITCH = "UserActionNFCNotify";
    private static final String PREF = "NfcServicePrefs";
    private static final String ALREADY_UPLOAD_DISABLE_NOTIFY = "alreadyUploadDisableNotify";
    private static final String TAG = "OplusNotificationManager";
    /**
     * Per-tag decision flags, reset by initNotificationState and overwritten by
     * showNotificationIfNeeded.
     */
    private boolean mNeedNotification;
    private boolean mNeedPlaySoundAndVibrate;
    private boolean mIsAARTag = false;
    private Context mContext = null;
    private TagDetectedNotification mTagDetectedNotification = null;

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * guarantees a single instance.
     */
    private static class OplusNotificationManagerHolder {
        static final OplusNotificationManager INSTANCE = new OplusNotificationManager();
    }

    private OplusNotificationManager() {
    }

    public static OplusNotificationManager getInstance() {
        return OplusNotificationManagerHolder.INSTANCE;
    }

    public void init(final Context context) {
        this.mContext = context;
        this.mTagDetectedNotification = new TagDetectedNotification(this.mContext);
        SharedPreferences sharedPreferences = this.mContext.getSharedPreferences(PREF, 0);
        // Runs only until the flag is saved in NfcServicePrefs; here the switch value is read just
        // to be logged, and the flag then makes later init calls skip this block.
        if (!sharedPreferences.getBoolean("alreadyUploadDisableNotify", false)) {
            String string = Settings.Global.getString(this.mContext.getContentResolver(), "UserActionNFCNotify");
            if (DBG) {
                Log.d(TAG, "Settings.Global disableNotifySwitchState:" + string);
            }
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("alreadyUploadDisableNotify", true);
            edit.apply();
        }
        // The observer runs on the injector's thread-handler looper, not on the caller's thread.
        // It reports each true or false value of the setting to NfcDisableTagNotifyRecorder and
        // logs a missing key or any other value.
        this.mContext.getContentResolver().registerContentObserver(Settings.Global.getUriFor(KEY_SETTINGS_GLOBAL_DISABLE_NOTIFY_SWITCH), false, new ContentObserver(new RunnerHandler(OplusNfcInjector.getInstance().getThreadHandlerThread().getLooper())) {
            @Override
            public void onChange(boolean isChanged, Uri uri) {
                String disableNotifySwitchChangedState = Settings.Global.getString(context.getContentResolver(), "UserActionNFCNotify");
                if (disableNotifySwitchChangedState == null) {
                    Log.e(TAG, "can not find key:UserActionNFCNotify from Settings.Global");
                    return;
                }
                if (DBG) {
                    Log.d(TAG, "Settings.Global disableNotifySwitchState changed,new state:" + disableNotifySwitchChangedState);
                }
                if (disableNotifySwitchChangedState.equals("true")) {
                    NfcDisableTagNotifyRecorder.getInstance().upLoadEvent(true);
                } else if (disableNotifySwitchChangedState.equals("false")) {
                    NfcDisableTagNotifyRecorder.getInstance().upLoadEvent(false);
                } else {
                    Log.e(TAG, "the value format of UserActionNFCNotify from Settings.Global is wrong");
                }
            }
        });
    }

    /**
     * Call before handling each tag so a previous tag's AAR flag or sound suppression does not
     * carry over.
     */
    public void initNotificationState() {
        this.mNeedNotification = true;
        this.mNeedPlaySoundAndVibrate = true;
        this.mIsAARTag = false;
    }

    /**
     * Returns whether a notification was shown. When the user has disabled tag notifications in
     * the CN region and a notification would be shown, only sound and vibration are turned off and
     * the notification still appears. The component type comes from EXTRA_COMPONENT_TYPE, 0 when
     * absent, and the card details come from NfcDispatchManager.
     */
    public boolean showNotificationIfNeeded(List<ResolveInfo> activities, String scheme, Uri host, Tag tag, Intent srcIntent) {
        this.mNeedNotification = checkIfShowNotification(activities, scheme, host, tag);
        if (isUserDisableTagNotify() && this.mNeedNotification) {
            this.mNeedPlaySoundAndVibrate = false;
        }
        if (!this.mNeedNotification) {
            return false;
        }
        int type = srcIntent.getIntExtra("EXTRA_COMPONENT_TYPE", 0);
        Bundle cardInfoBundle = NfcDispatchManager.getInstance().getCardBundle();
        this.mTagDetectedNotification.show(this.mContext, srcIntent, type, cardInfoBundle);
        return true;
    }

    /**
     * The first four checks return false at once; the later ones only set result, and more than
     * one matching activity overrides them to true, so a tel URI with two handlers still shows a
     * notification.
     */
    private boolean checkIfShowNotification(List<ResolveInfo> activities, String scheme, Uri host, Tag tag) {
        boolean result = true;
        if (!NfcUtils.isRegionCN()) {
            if (DBG) {
                Log.d(TAG, "isOverSeaRegion, do not show notification.");
            }
            return false;
        } else if ("application/com.android.managedprovisioning".equals(scheme)) {
            if (DBG) {
                Log.d(TAG, "NDEF MIME type is \"application/com.android.managedprovisioning\", do not show notification");
            }
            return false;
        } else if (this.mIsAARTag) {
            if (DBG) {
                Log.d(TAG, "AAR(Android Application Record) tag, not show notification");
            }
            return false;
        } else if (NfcDispatchManager.getInstance().checkForegroundDirectDispatchEnable() != null) {
            if (DBG) {
                Log.d(TAG, "mTopAppPackageName not null, not show notification");
            }
            return false;
        } else {
            if (tag != null) {
                String[] techList = tag.getTechList();
                // Suppresses a tag whose only technology is NfcB when exactly one handler resolved
                // and it belongs to the wallet package list.
                if (techList.length == 1 && techList[0].equals(NfcB.class.getName()) && NfcUtils.isRegionCN() && activities != null) {
                    if (activities.size() == 1 && Arrays.asList(OplusWalletObserver.WALLET_PACKAGES_LIST).contains(activities.get(0).activityInfo.packageName)) {
                        if (DBG) {
                            Log.d(TAG, "tag only has Tech B, only wallet support but cannot open it, not show notification");
                        }
                        result = false;
                    }
                }
            }
            if ("text/vcard".equals(scheme) || "text/x-vcard".equals(scheme)) {
                if (DBG) {
                    Log.d(TAG, "is vcard/tel/mailto/sms, not show notification");
                }
                result = false;
            } else if (host != null && (host.toString().startsWith("tel") || host.toString().startsWith("mailto") || host.toString().startsWith("sms"))) {
                if (DBG) {
                    Log.d(TAG, "is vcard/tel/mailto/sms, not show notification");
                }
                result = false;
            }
            if (activities != null && activities.size() > 1) {
                if (DBG) {
                    Log.d(TAG, "activities.size > 1, show a notification");
                }
                return true;
            }
            return result;
        }
    }

    public boolean isNeedPlaySoundAndVibrate() {
        return this.mNeedPlaySoundAndVibrate;
    }

    /**
     * True only in the CN region when the persist.sys.oplus.nfc.disable_tag_notify.mode property
     * is true; the property defaults to false.
     */
    public boolean isUserDisableTagNotify() {
        if (!NfcUtils.isRegionCN()) {
            return false;
        }
        return SystemProperties.getBoolean("persist.sys.oplus.nfc.disable_tag_notify.mode", false);
    }

    public void setAARTag(boolean isAar) {
        if (DBG) {
            Log.i(TAG, "setAARTag:" + isAar);
        }
        this.mIsAARTag = isAar;
    }

    public boolean isAARTag() {
        return this.mIsAARTag;
    }
}

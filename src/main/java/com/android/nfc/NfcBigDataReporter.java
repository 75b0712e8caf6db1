/*
 * Records NFC usage events by sending them as intents to a separate analytics service, and follows
 * cloud-controlled settings that turn that reporting and NDEF push on or off.
 * registerControlListener must run first: it stores the Context, opens the preferences and
 * registers a settings observer. Each observer callback copies the reporting switch into
 * preferences and applies the push switch. reportNfcEvent reads that stored switch, together with
 * the build flavour, a type whitelist and a send-time gap, before it starts the service. All state
 * is held in static fields shared by every caller.
 */
package com.android.nfc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.MiuiSettings;
import android.util.Log;

import miui.os.Build;

public class NfcBigDataReporter {
    private static final String TAG = "NfcBigDataReporter";

    /**
     * Opened only by registerControlListener; it holds the reporting switch under PREFKEY, and
     * isAllowCollect reads it there.
     */
    private static SharedPreferences mOneTrackPrefs;
    private static SharedPreferences.Editor mOneTrackditor;
    private static Context mContext = null;
    /**
     * Wall-clock milliseconds of the last event that was sent or suppressed. Events of any type
     * set it, so an RW send also shortens the window for a following card-emulation event.
     */
    private static long mLastSendTime = 0;
    /**
     * Compared against a difference of currentTimeMillis values, so it counts as 300 milliseconds.
     */
    private static long DEFAULT_TIME_GAP = 5 * 60;

    // for onetrack
    private static final String NFC_APP_ID = "YOUR_ONETRACK_APP_ID";
    private static final String NFC_EVENT_NAME = "NFC";
    private static final String STR_PACKAGE_NAME = "NFC_PACKAGE";
    private static final String STR_TYPE = "NFC_TYPE";
    private static final String STR_TYPE_VALUE = "TYPE_VALUE";

    private static final String privateKeyId = "YOUR_PRIVATE_KEY_ID";

    /**
     * Every accepted event type is one of these constants. checkType rejects any other string, and
     * reportNfcEvent switches on the same set to decide where the value goes.
     */
    public static final String ONETRACK_ACTION_P2P = "P2P";
    public static final String ONETRACK_ACTION_RW = "RW";
    public static final String ONETRACK_ACTION_HCE = "HCE";
    public static final String ONETRACK_ACTION_ESE = "ESE";
    public static final String ONETRACK_ACTION_UICC = "UICC";
    public static final String ONETRACK_ACTION_EXCEPTION = "EXCEPTION";
    public static final String ONETRACK_ACTION_RFPHASE = "RFPHASE";
    public static final String ONETRACK_ACTION_REPAIR = "REPAIR";
    public static final String ONETRACK_ACTION_OPEN = "OPEN";
    public static final String ONETRACK_ACTION_CLOSE = "CLOSE";
    public static final String ONETRACK_ACTION_FIELD = "FIELD";

    // for cloud control enable module
    private static final String CLOUDMODULE = "nfc_onetrack";
    private static final String CLOUDKEY = "NFC_ENABLE";
    private static final String PREF = "NfcOneTrack";
    private static final String PREFKEY = "NFC_ONETRACK_PREF_KEY";

    private static final String BEAM_CLOUD = "persist.nfc.cloud.beam";
    private static final String BEAM_CLOUDMODULE = "nfc_beam";
    private static final String BEAM_CLOUDKEY = "BEAM_ENABLE";
    private static final String BEAM_PREFKEY = "NFC_BEAM_PREF_KEY";

    // for onetrack
    private static final int FLAG_NON_ANONYMOUS = 2;
    /**
     * These two flags are ORed to 3, and only the non-international branch sets them on the
     * intent.
     */
    private static final int FLAG_NOT_LIMITED_BY_USER_EXPERIENCE_PLAN = 1;

    /**
     * Whitelist check before anything is sent: null or unknown strings return false, which makes
     * reportNfcEvent throw and then log.
     */
    private static boolean checkType(String type) {
        if (type == null) {
            Log.e(TAG, "type is null");
            return false;
        }
        switch (type) {
            case ONETRACK_ACTION_P2P:
            case ONETRACK_ACTION_RW:
            case ONETRACK_ACTION_HCE:
            case ONETRACK_ACTION_ESE:
            case ONETRACK_ACTION_UICC:
            case ONETRACK_ACTION_EXCEPTION:
            case ONETRACK_ACTION_RFPHASE:
            case ONETRACK_ACTION_REPAIR:
            case ONETRACK_ACTION_OPEN:
            case ONETRACK_ACTION_CLOSE:
            case ONETRACK_ACTION_FIELD:
                Log.e(TAG, "type is " + type);
                return true;
            default:
                Log.e(TAG, "Unknown type received, type = " + type);
                return false;
        }
    }

    // type use in ONETRACK_ACTION
    public static void reportNfcEvent(String type, String value) {
        // Any failure, including a call before registerControlListener has set mContext, is caught
        // and logged here. The caller never sees an exception and no event is sent.
        try {
            if (mContext == null || !checkType(type)) {
                throw new IllegalArgumentException("context is null or type is unexpected");
            }
            // Card-emulation events (HCE, ESE, UICC) that arrive within DEFAULT_TIME_GAP of the
            // last send are dropped. The timestamp is still refreshed, so a steady burst stays
            // suppressed until a gap longer than the window appears.
            if (isCradEmulation(type) && isTransactNoise()) {
                mLastSendTime = System.currentTimeMillis();
                Log.w(TAG, "transact noise for : " + type);
                return;
            }

            Log.d(TAG, "send type : " + type + ", value : " + value);
            // International builds skip the cloud switch in isAllowCollect. They put the type and
            // package into a Bundle, and only RW, HCE, OPEN and CLOSE carry the value, as
            // NFC_PACKAGE; the values of the other types are not sent.
            if (Build.IS_INTERNATIONAL_BUILD) {
                Log.i(TAG, "### NFC Big Data: International Build ###");
                Intent intent = new Intent("onetrack.action.TRACK_EVENT");
                intent.setPackage("com.miui.analytics");
                intent.putExtra("APP_ID", NFC_APP_ID);
                intent.putExtra("EVENT_NAME", NFC_EVENT_NAME);
                intent.putExtra("PACKAGE", "com.android.nfc");
                intent.putExtra("PROJECT_ID", "YOUR_PROJECT_ID");
                intent.putExtra("TOPIC", "mqs_nfc");
                intent.putExtra("PRIVATE_KEY_ID", privateKeyId);
                Bundle params = new Bundle();
                params.putString("NFC_TYPE", type);
                // A null value sends the type alone. P2P, ESE and UICC reach the default branch
                // and only log the value.
                if (value != null) {
                    switch (type) {
                        case ONETRACK_ACTION_RW:
                        case ONETRACK_ACTION_HCE:
                        case ONETRACK_ACTION_OPEN:
                        case ONETRACK_ACTION_CLOSE:
                            params.putString("NFC_PACKAGE", value);
                            break;
                        case ONETRACK_ACTION_EXCEPTION:
                        case ONETRACK_ACTION_RFPHASE:
                        case ONETRACK_ACTION_FIELD:
                        case ONETRACK_ACTION_REPAIR:
                            break;
                        default:
                            Log.w(TAG, "unknown value : " + value);
                            break;
                    }
                }
                intent.putExtras(params);
                mContext.startService(intent);
            } else {
                // On other builds the stored cloud switch decides. Any value other than "1"
                // silently drops the event without updating mLastSendTime.
                if (!isAllowCollect()) {
                    Log.d(TAG, "NFC onetract collect is disabled");
                    return;
                }
                Intent intent = new Intent("onetrack.action.TRACK_EVENT");
                intent.setPackage("com.miui.analytics");
                // setFlags replaces any flags on the intent instead of adding to them.
                intent.setFlags(FLAG_NON_ANONYMOUS | FLAG_NOT_LIMITED_BY_USER_EXPERIENCE_PLAN);
                intent.putExtra("APP_ID", NFC_APP_ID);
                intent.putExtra("EVENT_NAME", NFC_EVENT_NAME);
                intent.putExtra("PACKAGE", "com.android.nfc");
                intent.putExtra("NFC_TYPE", type);
                if (value != null) {
                    switch (type) {
                        case ONETRACK_ACTION_RW:
                            // With optimized tag dispatch, an RW value is split at its last "@@".
                            // For example "a@@b@@pkg" gives TYPE_VALUE "a@@b" and NFC_PACKAGE
                            // "pkg", and a value without "@@" goes whole into TYPE_VALUE.
                            if (Feature.useOptimizedTagDispatch()) {
                                int index = value.lastIndexOf("@@");
                                if (index < 0) {
                                    intent.putExtra("TYPE_VALUE", value);
                                } else {
                                    intent.putExtra("TYPE_VALUE", value.substring(0, index));
                                    intent.putExtra("NFC_PACKAGE", value.substring(
                                            index + 2, value.length()));
                                }
                            } else {
                                intent.putExtra("NFC_PACKAGE", value);
                            }
                            break;
                        case ONETRACK_ACTION_HCE:
                        case ONETRACK_ACTION_OPEN:
                        case ONETRACK_ACTION_CLOSE:
                            intent.putExtra("NFC_PACKAGE", value);
                            break;
                        case ONETRACK_ACTION_EXCEPTION:
                        case ONETRACK_ACTION_RFPHASE:
                        case ONETRACK_ACTION_FIELD:
                        case ONETRACK_ACTION_REPAIR:
                            intent.putExtra("TYPE_VALUE", value);
                            break;
                        default:
                            break;
                    }
                }
                mContext.startService(intent);
            }

            // Reached only after startService on either branch; the early returns above leave the
            // timestamp unchanged, except the noise path, which sets it itself.
            mLastSendTime = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e(TAG, "unexpected error when send NFC event to onetrack");
            e.printStackTrace();
        }
    }

    // check only cn_version
    private static boolean isAllowCollect() {
        // Defaults to "1", so reporting is allowed until the observer has stored a different cloud
        // value.
        String isEnabled = mOneTrackPrefs.getString(PREFKEY, "1");
        return "1".equals(isEnabled);
    }

    /**
     * Also true when the clock has moved backwards, because the difference is then negative.
     */
    private static boolean isTransactNoise() {
        long currentTime = System.currentTimeMillis();
        return (currentTime - mLastSendTime) < DEFAULT_TIME_GAP;
    }

    /**
     * Groups the three card-emulation types that the noise filter applies to; every other type is
     * always sent without that check.
     */
    private static boolean isCradEmulation(String type) {
        switch (type) {
            case ONETRACK_ACTION_HCE:
            case ONETRACK_ACTION_ESE:
            case ONETRACK_ACTION_UICC:
                return true;
            default:
                return false;
        }
    }

    /**
     * register CloudControl Listener
     */
    private static ContentObserver mCloudObserver;

    /**
     * A null context leaves every field unset, so later reports fail in reportNfcEvent and are
     * only logged. A second call replaces the context, the preferences and the observer, and the
     * old observer is not unregistered.
     */
    public static void registerControlListener(Context context) {
        try {
            if (context == null) {
                Log.e(TAG, "registerControlListener error context is null");
                return;
            }
            mContext = context;

            mOneTrackPrefs = mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            mOneTrackditor = mOneTrackPrefs.edit();

            // for cloud control
            mCloudObserver = new ContentObserver(null) {
                // The observer reacts only to later changes under the cloud-data URI and its
                // descendants. Nothing here reads the current cloud values at registration, so the
                // stored switch keeps its earlier or default value until the first change.
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    updateCloudControlState();
                    updateBeamState();
                }
            };

            mContext.getContentResolver().registerContentObserver(
                    MiuiSettings.SettingsCloudData.getCloudDataNotifyUri(), true, mCloudObserver);
        } catch (Exception e) {
            Log.e(TAG, "registerCloudObserver error");
            e.printStackTrace();
        }
    }

    private static void updateCloudControlState() {
        try {
            // When the module or key is absent, "1" is used, so reporting stays enabled.
            String state = MiuiSettings.SettingsCloudData.getCloudDataString(
                    mContext.getContentResolver(), CLOUDMODULE, CLOUDKEY, "1");
            Log.d(TAG, "NFC current cloudcontrol state = " + state);
            // commit writes synchronously, so the next reportNfcEvent sees the new switch.
            mOneTrackditor.putString(PREFKEY, state);
            mOneTrackditor.commit();
        } catch (Exception e) {
            Log.e(TAG, "updateCloudControlState error");
            e.printStackTrace();
        }
    }

    private static void updateBeamState() {
        try {
            String state = MiuiSettings.SettingsCloudData.getCloudDataString(
                    mContext.getContentResolver(), BEAM_CLOUDMODULE, BEAM_CLOUDKEY, "1");
            Log.d(TAG, "NFC beam cloudcontrol state = " + state);
            // The raw cloud string is published unchanged as a system property before it is
            // interpreted below.
            SystemProperties.set(BEAM_CLOUD, state);

            NfcAdapter adAdapter = NfcAdapter.getDefaultAdapter(mContext);
            // Only "2" and "3" disable NDEF push; every other value, including the default "1",
            // enables it.
            if (state.equals("2") || state.equals("3")) {
                adAdapter.disableNdefPush();
            } else {
                adAdapter.enableNdefPush();
            }

            // send broadcast for adapter state change
            Intent intent = new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
            intent.setPackage("com.android.settings");
            // Settings is told the adapter's current on/off state so it can refresh after the push
            // change; the state reported is the adapter's, not the push setting's.
            intent.putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, adAdapter.isEnabled() ?
                    NfcAdapter.STATE_ON : NfcAdapter.STATE_OFF);
            mContext.sendBroadcastAsUser(intent, UserHandle.CURRENT);
        } catch (Exception e) {
            Log.e(TAG, "updateBeamState error");
            e.printStackTrace();
        }
    }

    private static boolean isCNBuild() {
        return !Build.IS_INTERNATIONAL_BUILD;
    }

}

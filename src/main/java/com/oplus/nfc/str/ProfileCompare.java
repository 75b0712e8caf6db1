/*
 * Turns a packed buffer of RF event records into Events with per-event time gaps, then decides
 * whether that sequence matches one of the stored reader profiles, which arrive as JSON event
 * lists keyed by name. matching walks the profiles and, if none fits, looks for phone-like
 * modulation sequences. compareProfile scores type agreement position by position along with
 * timing drift, and getCompareResult applies the thresholds and records the matched AID. The
 * static sProfilekey carries the key under test from matching into both scoring methods, so those
 * methods rely on matching having set it first. getEndpointReaderType later maps the remembered
 * match to a category.
 */
package com.oplus.nfc.str;

import android.content.Context;
import android.os.Bundle;

import com.android.nfc.NfcService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.records.NfcStrModeRecorder;
import com.oplus.nfc.smartswitchcard.AidSwitchManager;
import com.oplus.nfc.util.NfcUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ProfileCompare {
    private static final String TAG = "ProfileCompare";
    private static Context mContext;
    private static ProfileCompare sInstance;
    private String mMatchedAid = "";
    private String mLastSwipeCardAid = "";
    private String mCurrentSwipeCardAid = "";
    private String mLastMatchAid = "";
    /**
     * Holds the profile key currently being compared; it is written in matching and read in
     * compareProfile and getCompareResult.
     */
    private static String sProfilekey = "unknown";
    public static final String KEY_ACCESSCARD_READER = "accesscard_reader";
    public static final String KEY_SMART_PHONE = "smart_phone";
    public static final String KEY_UNKNOWN = "unknown";
    public static final String KEY_SECURITY_SZ = "security_sz";
    public static final String KEY_NO_DATA_EXCHANGE = "no_data_exchange";
    public static final String CURRENT_SWIPECARD_AID = "current_swipecard_aid";
    public static final String LAST_SWIPECARD_AID = "last_swipecard_aid";
    public static final String IS_SAME_READER = "is_same_reader";
    private static final String ACCESSCARD_AID_PREFIX = "A0000003964D344D1061707056434D";
    private static final float MATCH_DEGREE = 0.9f;
    private static final float TIME_DIFF_ORIGIN = 0.0f;
    private static final float TIME_DIFF_AVERAGE = 2.0f;
    private static final float SECURITY_SZ20_TIME_DIFF_AVERAGE = 0.8f;
    private String mMatchedReaderType = "unknown";
    /**
     * Starts at -1 so the same-reader window cannot hold before the first access-card match is
     * recorded.
     */
    private long mSwipeReaderLastTime = -1;
    private static final int EVENT_COUNT = 3;
    /**
     * Milliseconds, that is five minutes, during which a repeat match of the same AID counts as
     * the same reader.
     */
    private static final int WAIT_TIME_CLEAR_LAST_SWIPE = 300000;
    private boolean mIsMatchProfile = false;
    /**
     * When one of these strings appears in the comma-joined descriptions of the current events,
     * the reader is taken to be a phone.
     */
    private static final String[] ABF_PHONE = {
        "Card Emulation NFC-A,Card Emulation NFC-B,Card Emulation NFC-F",
        "Card Emulation NFC-F,Card Emulation NFC-A,Card Emulation NFC-B"};

    public ProfileCompare(Context context) {
        mContext = context;
    }

    /**
     * The instance is built from the context most recently passed to the constructor; if no
     * constructor ran before, that context is null.
     */
    public static synchronized ProfileCompare getInstance() {
        if (sInstance == null) {
            sInstance = new ProfileCompare(mContext);
        }
        return sInstance;
    }

    public boolean matching(ArrayList<Event> list, HashMap<String, String> map,
            float currentAB) {
        Gson gson;
        if (NfcService.DBG)
            Log.d(TAG, "enter matching.");

        // Reset on every call, so the result never carries over from a previous swipe.
        mIsMatchProfile = false;
        if (list.size() > 0) {
            // HashMap order is unspecified, so when several profiles would match, the first one
            // visited wins.
            for (String key : map.keySet()) {
                gson = new Gson();
                String str =  map.get(key);
                if (NfcService.DBG)
                    Log.d(TAG, "key == " + key + ", json == " + str);
                sProfilekey = key;
                Type type = new TypeToken<ArrayList<Event>>() {}.getType();
                // Each profile is parsed into a fresh list, so compareProfile can remove leading
                // entries without altering the stored JSON.
                ArrayList<Event> events = gson.fromJson(str, type);
                if (events.size() > 0) {
                    mIsMatchProfile = compareProfile(list, events);
                }
                if (mIsMatchProfile) {
                    // mMatchedReaderType changes only on a match, so after a failed match it keeps
                    // its earlier value.
                    mMatchedReaderType = mMatchedAid;
                    break;
                }
            }
            // Fallback check that needs at least three events; for example A, B, F joined as "Card
            // Emulation NFC-A,Card Emulation NFC-B,Card Emulation NFC-F," contains the first phone
            // pattern.
            if(!mIsMatchProfile && list.size() >= EVENT_COUNT) {
                String profileDes = "";
                for(int i = 0; i < list.size(); i++) {
                    profileDes += list.get(i).getDesc() + ",";
                }
                for(int j = 0; j < ABF_PHONE.length; j++) {
                    if(profileDes.contains(ABF_PHONE[j])) {
                        mIsMatchProfile = true;
                        mMatchedReaderType = KEY_SMART_PHONE;
                        NfcStrModeRecorder.getInstance().upLoadEvent(mIsMatchProfile, KEY_SMART_PHONE);
                        break;
                    }
                }
                Log.i(TAG, "try again, Phone profileDes == " + profileDes);
            }
        }
        if (NfcService.DBG)
            Log.d(TAG, "isMatchProfile == " + mIsMatchProfile);
        // An empty event list also ends here and is uploaded as KEY_UNKNOWN.
        if(!mIsMatchProfile) {
            NfcStrModeRecorder.getInstance().upLoadEvent(mIsMatchProfile, KEY_UNKNOWN);
        }
        return mIsMatchProfile;
    }

    public ArrayList<Event> getStrEvents(byte[] data, int rlen,
                                                float currentAB) {
        ArrayList<Event> mEventList = new ArrayList<>();
        byte[] buff;
        for (int i = 0; i < rlen; ) {
            // Each record starts with a header byte whose low nibble is the payload length and
            // whose high nibble is the record kind; 0x17 means seven bytes of kind 1.
            int len = data[i++] & 0x0F;
            int type = (data[i-1] & 0xF0) >> 4;
            // Only kind 1 records are decoded, and other payloads are stepped over by their
            // length.
            if (type != 1) {
                i += len;
                continue;
            }
            // copyOfRange fills with zero bytes past the end of data, so a truncated final record
            // still yields len bytes.
            buff = Arrays.copyOfRange(data, i, i + len);
            Event event = new Event(buff);
            if(event.getType() != Event.UNKNOWN) {
                mEventList.add(event);
            }
            i += len;
        }

        // The first gap is measured from currentAB and later ones from the previous event: with
        // currentAB 1.0 and timestamps 1.5 and 2.1, the gaps are 0.5 and 0.6.
        for (int i = 0; i < mEventList.size(); i++){
            if (i == 0) {
                mEventList.get(i).setTimediff(mEventList.get(i).getTimestamp() - currentAB);
            } else {
                mEventList.get(i).setTimediff(mEventList.get(i).getTimestamp() - mEventList.get(i - 1).getTimestamp());
            }
            if (NfcService.DBG)
                Log.d(TAG, "profile == " + mEventList.get(i).getTimestamp() + " {" + mEventList.get(i).getTimediff() + "} [" + mEventList.get(i).getType() + "] ("+ mEventList.get(i).getDesc() + ")");
        }
        return mEventList;
    }

    private boolean compareProfile(ArrayList<Event> curEvents, ArrayList<Event> profileEvents) {
        boolean isMatchProfile = false;
        int len;
        int consecutive;
        int totalMatch = 0;
        float total = 0;
        float average = 0;
        // Each pass compares the current events against the profile aligned at index 0; passes
        // stop once fewer than EVENT_COUNT positions overlap.
        while (profileEvents.size() > 0) {
            len = Integer.min(curEvents.size(), profileEvents.size());
            if (len < EVENT_COUNT) {
                break;
            }
            consecutive = 0;
            totalMatch = 0;
            total = 0;
            average = 0;
            for (int i = 0; i < len; i++) {
                if (curEvents.get(i).getType() == profileEvents.get(i).getType()) {
                    // totalMatch is the length of the current run of equal types. After the loop
                    // it holds the length of the last run, since a mismatch resets only
                    // consecutive and total.
                    totalMatch = consecutive + 1;
                    if (totalMatch > 1) {
                        // The drift sum skips the first event of a run, so for a run of three with
                        // diffs 0.4 and 0.2 the average is 0.6/2 = 0.3.
                        total += Math.abs(curEvents.get(i).getTimediff() - profileEvents.get(i).getTimediff());
                        average = total/consecutive;
                    }
                    consecutive = totalMatch;
                } else {
                    consecutive = 0;
                    total = 0;
                }
            }
            // start with ON A A, but no OFF
            if (totalMatch >= EVENT_COUNT && total > 0
                    && curEvents.get(1).getType() == Event.MOD_A
                    && curEvents.get(2).getType() == Event.MOD_A
                    && curEvents.get(curEvents.size()-1).getType() != Event.RF_OFF) {
                Log.i(TAG, "the profile start with ON A A, but not end OFF");
                // When the events begin RF on, A, A and do not end with RF off, the second event's
                // gap is taken out: total 1.0, that gap 0.6 and consecutive 4 give 0.4/2 = 0.2.
                total = Math.abs(total - curEvents.get(1).getTimediff());
                consecutive -= 2;
                average = total/consecutive;
            }
            Log.i(TAG, "totalMatch == " + totalMatch + ", upLimit == " + len
                    + ", totalMatch / upLimit == " + (float)totalMatch/(float)len
                    + ", averageDiff == " + average);
            isMatchProfile = getCompareResult(totalMatch, len, curEvents,
                    average);
            // only access card reader profiles are retried with their leading event dropped
            if (!sProfilekey.startsWith(ACCESSCARD_AID_PREFIX)) {
                return isMatchProfile;
            }
            if(isMatchProfile) {
                return isMatchProfile;
            }
            // Only keys with the access-card prefix reach this point; their profile loses its
            // leading event and is tried again against the unchanged current list.
            profileEvents.remove(0);
        }
        return isMatchProfile;
    }

    private boolean getCompareResult(int totalMatch, int upLimit,
            ArrayList<Event> curEvents, float averageDiff) {
        boolean isMatchProfile = false;
        // At least 90% of the overlapping positions must match, with a minimum of three: 9 of 10
        // passes, 8 of 10 fails.
        if ((totalMatch / (float)upLimit) >= MATCH_DEGREE && (totalMatch >= EVENT_COUNT)) {
            // A run of exactly three whose second and third current events are A then B is
            // rejected outright.
            if (totalMatch == EVENT_COUNT && curEvents.get(1).getType() == Event.MOD_A
                    && curEvents.get(2).getType() == Event.MOD_B) {
                return isMatchProfile;
            }
            if (averageDiff <= TIME_DIFF_AVERAGE) {
                // Profiles without the access-card prefix whose second and third events are both A
                // need the tighter 0.8 average instead of 2.0.
                if (!sProfilekey.startsWith(ACCESSCARD_AID_PREFIX)
                        && curEvents.get(1).getType() == Event.MOD_A
                        && curEvents.get(2).getType() == Event.MOD_A
                        && averageDiff > SECURITY_SZ20_TIME_DIFF_AVERAGE) {
                    return isMatchProfile;
                }
                Log.i(TAG, "the reader maybe " + sProfilekey);
                if (sProfilekey.startsWith(ACCESSCARD_AID_PREFIX)) {
                    // For access-card keys, only the text before the first underscore is kept as
                    // the matched AID.
                    String[] split = sProfilekey != null ? sProfilekey.split("_") : null;
                    mMatchedAid = split != null ? split[0] : "";
                } else {
                    mMatchedAid = sProfilekey;
                }

                if (mMatchedAid.startsWith(ACCESSCARD_AID_PREFIX)) {
                    long currentTime = System.currentTimeMillis();
                    mCurrentSwipeCardAid = AidSwitchManager.getInstance().getCurrentAid();
                    // A same-reader case needs a previous match of this exact AID within the last
                    // five minutes.
                    if (mSwipeReaderLastTime + WAIT_TIME_CLEAR_LAST_SWIPE > currentTime
                            && !mMatchedAid.equals(KEY_UNKNOWN)
                            && mMatchedAid.equals(mLastMatchAid)) {
                        Log.i(TAG, "swipe the same reader.");
                        Bundle extras = new Bundle();
                        extras.putBoolean(IS_SAME_READER, true);
                        extras.putString(LAST_SWIPECARD_AID, mLastSwipeCardAid);
                        extras.putString(CURRENT_SWIPECARD_AID, mCurrentSwipeCardAid);
                    }

                    mLastMatchAid = mMatchedAid;
                    // The remembered last swipe AID comes from AidSwitchManager while the wallet
                    // consume activity is in the foreground, and from the matched AID otherwise.
                    if (NfcUtils.isForeground("com.nearme.wallet.nfc.ui.NfcConsumeActivity")) {
                        mLastSwipeCardAid = mCurrentSwipeCardAid;
                    } else {
                        mLastSwipeCardAid = mMatchedAid;
                    }
                    mSwipeReaderLastTime = System.currentTimeMillis();
                }
                isMatchProfile = true;
                NfcStrModeRecorder.getInstance().upLoadEvent(true, mMatchedAid);
            }
        }
        return isMatchProfile;
    }

    /**
     * Returns the AID or key of the latest successful match, or an empty string before any match.
     */
    public String getMatchedUid() {
        return mMatchedAid;
    }

    public void setEndpointReaderType(String readerType) {
        mMatchedReaderType = readerType;
    }

    public String getEndpointReaderType() {
        // The checks run in order, so a type containing both "security" and the access-card prefix
        // maps to KEY_SECURITY_SZ, and an unrecognised type is returned unchanged.
        if (mMatchedReaderType == null || mMatchedReaderType.isEmpty()) {
            return KEY_UNKNOWN;
        }
        if (mMatchedReaderType.contains( "security")) {
            return KEY_SECURITY_SZ;
        }
        if (mMatchedReaderType.contains("Phone") ||
            mMatchedReaderType.contains("phone")) {
            return KEY_SMART_PHONE;
        }
        if (mMatchedReaderType.startsWith(ACCESSCARD_AID_PREFIX)) {
            return KEY_ACCESSCARD_READER;
        }
        return mMatchedReaderType;
    }
}

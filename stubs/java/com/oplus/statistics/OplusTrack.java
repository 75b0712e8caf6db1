// Stand-in for the OEM statistics SDK (com.oplus.statistics.OplusTrack): keeps and logs each event with its
// app id, event id and fields.
package com.oplus.statistics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OplusTrack {
    private static final String TAG = "OplusTrack";

    private static Context sContext;
    private static final List<Event> sEvents = new ArrayList<>();

    private static final class Event {
        final String mPackageName;
        final String mAppId;
        final String mEventId;
        final Map<String, String> mFields;

        Event(String packageName, String appId, String eventId, Map<String, String> fields) {
            mPackageName = packageName;
            mAppId = appId;
            mEventId = eventId;
            mFields = fields;
        }

        @Override
        public String toString() {
            return mPackageName + " appId=" + mAppId + " eventId=" + mEventId + " " + mFields;
        }
    }

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        Log.d(TAG, "init " + sContext.getPackageName());
    }

    public static void onCommon(Context context, String appId, String eventId, Map<String, String> logMap) {
        Event event = new Event(context.getPackageName(), appId, eventId,
                logMap == null ? new HashMap<>() : new HashMap<>(logMap));
        synchronized (OplusTrack.class) {
            sEvents.add(event);
        }
        Log.i(TAG, "onCommon " + event);
    }

    /** The fields of the events kept under this app id and event id, oldest first. */
    public static synchronized List<Map<String, String>> getEvents(String appId, String eventId) {
        List<Map<String, String>> fields = new ArrayList<>();
        for (Event event : sEvents) {
            if (event.mAppId.equals(appId) && event.mEventId.equals(eventId)) {
                fields.add(new HashMap<>(event.mFields));
            }
        }
        return fields;
    }
}

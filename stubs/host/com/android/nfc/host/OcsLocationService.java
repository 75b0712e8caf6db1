// Host stand-in for the location service of another program (package com.oplus.location, action
// com.oplus.location.OcsLocationService) that com.oplus.ocs.location's LocationFenceClient binds: bind()
// registers it with Robolectric the way Android would bind it. It answers from its own state: the fence
// capacities (by default no low-power fence of any kind, so the program runs its software fences), the
// geofences, Wi-Fi fences and cell fences added with their PendingIntents, and the result callbacks; report*() sends a fence event as the service does, to the fence's PendingIntent
// with the com.oplus.ocs.location.extra.* extras.
package com.android.nfc.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.oplus.ocs.location.Geofence;
import com.oplus.ocs.location.GeofenceResultCallback;
import com.oplus.ocs.location.GeofenceStatusCallback;
import com.oplus.ocs.location.GeofencingRequest;
import com.oplus.ocs.location.OcsLocationRequest;
import com.oplus.ocs.location.enhance.CellFence;
import com.oplus.ocs.location.enhance.CellFenceResultCallback;
import com.oplus.ocs.location.enhance.CellFenceStatusCallback;
import com.oplus.ocs.location.enhance.CellFencingRequest;
import com.oplus.ocs.location.enhance.WifiFence;
import com.oplus.ocs.location.enhance.WifiFenceResultCallback;
import com.oplus.ocs.location.enhance.WifiFenceStatusCallback;
import com.oplus.ocs.location.enhance.WifiFencingRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OcsLocationService extends OcsLocationRequest.Stub {
    private static final String TAG = "OcsLocationService";
    public static final String PACKAGE = "com.oplus.location";
    public static final String ACTION = "com.oplus.location.OcsLocationService";
    private static final String EXTRA = "com.oplus.ocs.location.extra.";

    /** Bit 2: low-power geofences. */
    public int geofenceCapacity;
    /** Bit 1: low-power Wi-Fi fences, bit 2: low-power cell fences. */
    public int idFenceCapacity;
    public int scanInterval;
    public int scanDuration;
    /** Per kind ("geo", "wifi", "cell"): the fences by request id. */
    public final Map<String, Map<String, Fence>> fences = new LinkedHashMap<>();
    final Map<String, Object> mResultCallbacks = new LinkedHashMap<>();

    public static final class Fence {
        public final Parcelable fence;
        public final PendingIntent intent;

        Fence(Parcelable fence, PendingIntent intent) {
            this.fence = fence;
            this.intent = intent;
        }
    }

    public OcsLocationService() {
        fences.put("geo", new LinkedHashMap<>());
        fences.put("wifi", new LinkedHashMap<>());
        fences.put("cell", new LinkedHashMap<>());
    }

    /** Makes a bind to the location service reach this one. */
    public static OcsLocationService bind(Application app) {
        OcsLocationService service = new OcsLocationService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE), new ComponentName(PACKAGE, ACTION), service);
        return service;
    }

    /** The fences of a request, read back from its parcel as the service receives it. */
    private static <T extends Parcelable> List<T> fencesOf(Parcelable request, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            request.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return parcel.createTypedArrayList(creator);
        } finally {
            parcel.recycle();
        }
    }

    private void add(String kind, String id, Parcelable fence, PendingIntent intent) {
        Log.d(TAG, "add " + kind + " fence " + id);
        fences.get(kind).put(id, new Fence(fence, intent));
    }

    private void remove(String kind, PendingIntent intent, List<String> ids) {
        Log.d(TAG, "remove " + kind + " fences " + (ids != null ? ids : intent));
        fences.get(kind).entrySet().removeIf(e -> ids != null ? ids.contains(e.getKey()) : e.getValue().intent.equals(intent));
    }

    /** Sends a geofence transition (1 enter, 2 exit, 4 dwell) of an added geofence. */
    public void reportGeofence(String id, int transition) throws PendingIntent.CanceledException {
        Fence fence = fences.get("geo").get(id);
        Intent event = new Intent().putExtra(EXTRA + "transition", transition)
                .putExtra(EXTRA + "geofence_error_code", -1)
                .putParcelableArrayListExtra(EXTRA + "geofence_list", new ArrayList<>(List.of((Geofence) fence.fence)));
        fence.intent.send(org.robolectric.RuntimeEnvironment.getApplication(), 0, event);
    }

    /** Sends a Wi-Fi fence transition of an added Wi-Fi fence with the similarity measured. */
    public void reportWifiFence(String id, int transition, float fitness) throws PendingIntent.CanceledException {
        Fence fence = fences.get("wifi").get(id);
        Intent event = new Intent().putExtra(EXTRA + "transition", transition)
                .putExtra(EXTRA + "wifiFence_error_code", -1)
                .putExtra(EXTRA + "wifiFence_fitness", fitness)
                .putExtra(EXTRA + "wifiFence_list", new ArrayList<>(List.of(fence.fence)));
        fence.intent.send(org.robolectric.RuntimeEnvironment.getApplication(), 0, event);
    }

    @Override
    public void addGeofence(GeofencingRequest request, PendingIntent intent, String packageName, GeofenceStatusCallback callback) {
        for (Geofence fence : fencesOf(request, Geofence.CREATOR)) {
            add("geo", fence.getRequestId(), fence, intent);
        }
    }

    @Override
    public void registerGeofenceResultCallback(GeofenceResultCallback callback, String packageName) {
        mResultCallbacks.put("geo", callback);
    }

    @Override
    public void startPendingRequests(PendingIntent intent, List<String> requestIds, String packageName) {
        remove("geo", intent, requestIds);
    }

    @Override
    public List<String> getProviderNames(String packageName) {
        return new ArrayList<>(fences.get("geo").keySet());
    }

    @Override
    public int getStatusCode(String packageName) {
        return geofenceCapacity;
    }

    @Override
    public void addWifiFence(WifiFencingRequest request, PendingIntent intent, String packageName, WifiFenceStatusCallback callback) {
        for (WifiFence fence : fencesOf(request, WifiFence.CREATOR)) {
            add("wifi", fence.getRequestId(), fence, intent);
        }
    }

    @Override
    public void registerWifiFenceResultCallback(WifiFenceResultCallback callback, String packageName) {
        mResultCallbacks.put("wifi", callback);
    }

    @Override
    public void stopPendingRequests(PendingIntent intent, List<String> requestIds, String packageName) {
        remove("wifi", intent, requestIds);
    }

    @Override
    public List<String> getFenceIds(String packageName) {
        return new ArrayList<>(fences.get("wifi").keySet());
    }

    @Override
    public void setIntValues(int interval, int duration, String packageName) {
        scanInterval = interval;
        scanDuration = duration;
    }

    @Override
    public void addCellFence(CellFencingRequest request, PendingIntent intent, String packageName, CellFenceStatusCallback callback) {
        for (CellFence fence : fencesOf(request, CellFence.CREATOR)) {
            add("cell", fence.getRequestId(), fence, intent);
        }
    }

    @Override
    public void registerCellFenceResultCallback(CellFenceResultCallback callback, String packageName) {
        mResultCallbacks.put("cell", callback);
    }

    @Override
    public void pausePendingRequests(PendingIntent intent, List<String> requestIds, String packageName) {
        remove("cell", intent, requestIds);
    }

    @Override
    public List<String> getActiveRequests(String packageName) {
        return new ArrayList<>(fences.get("cell").keySet());
    }

    @Override
    public int getErrorCode(String packageName) {
        return idFenceCapacity;
    }

    @Override
    public String queryString(boolean authPassed, String packageName) {
        return "OcsLocationService stand-in";
    }
}

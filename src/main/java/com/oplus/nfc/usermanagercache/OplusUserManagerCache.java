/*
 * Caches one UserManager per user id, each taken from a context created as that user, in a
 * HashMap, and tracks a current user id. init seeds the cache and the current id, and
 * updateCurrentUser refreshes the id from ActivityManager and adds a missing entry. When
 * NfcService has no instance, getUserManager(Context) and getProfileParentId build an uncached
 * manager instead. Only getInstance and init are synchronized; the other methods read and write
 * the map without a lock.
 */
package com.oplus.nfc.usermanagercache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;

import java.util.HashMap;
import java.util.Map;

public class OplusUserManagerCache {

    private static OplusUserManagerCache sInstance = null;
    private String TAG = "OplusUserManagerCache";
    private Map<Integer, UserManager> listUserManager = new HashMap<>();
    /**
     * Stays -1 until init or updateCurrentUser sets it.
     */
    private int mCurrentUserId = -1;

    public static synchronized OplusUserManagerCache getInstance() {
        if (sInstance == null) {
            sInstance = new OplusUserManagerCache();
        }
        return sInstance;
    }

    public synchronized void init(Context context, int currentId) {
        this.mCurrentUserId = currentId;
        listUserManager.put(mCurrentUserId, context.createContextAsUser(
                UserHandle.of(this.mCurrentUserId), 0).getSystemService(UserManager.class));
    }

    /**
     * Returns the parent user's id, or profileId itself when getProfileParent gives null or an
     * IllegalStateException is caught. Example: a profile 10 whose parent is user 0 gives 0, while
     * a plain user 0 has no parent and also gives 0.
     */
    public int getProfileParentId(Context context, int profileId) {
        UserHandle result = null;
        try {
            UserManager userManager;
            if (NfcService.getInstance() == null) {
                userManager = context.createContextAsUser(
                        UserHandle.of(profileId), 0).getSystemService(UserManager.class);
            } else {
                // The manager for profileId is created on first query and reused by later calls.
                if (!isContainsKey(profileId)) {
                    putUserManager(profileId,
                            context.createContextAsUser(UserHandle.
                                    of(profileId), 0).getSystemService(UserManager.class));
                }
                userManager = getUserManager(profileId);
            }
            result = userManager.getProfileParent(UserHandle.of(profileId));
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to query parent id for profileid:" + profileId);
        }
        return result != null ? result.getIdentifier() : profileId;
    }

    public UserManager getUserManager(Context context) {

        UserManager userForHelp = null;
        // Without a running NfcService, use the ActivityManager's current user and an uncached UserManager
        NfcService nfcService = NfcService.getInstance();
        int user;
        if (nfcService == null) {
            user = ActivityManager.getCurrentUser();
        } else {
            user = getCurrentUserId();
        }
        if (nfcService == null) {
            userForHelp = context.createContextAsUser(UserHandle.of(user),
                    0).getSystemService(UserManager.class);
        } else {
            // The user id here is the stored current id from init or updateCurrentUser, not a
            // fresh ActivityManager query.
            if (!isContainsKey(user)) {
                putUserManager(user,
                        context.createContextAsUser(UserHandle.of(user), 0).
                                getSystemService(UserManager.class));
            }
            userForHelp = getUserManager(user);
        }
        return userForHelp;
    }

    public void updateCurrentUser(Context context) {
        setCurrentUserId(ActivityManager.getCurrentUser());
        // Existing entries are kept, so switching back to an earlier user reuses its cached
        // manager.
        if (!isContainsKey(getCurrentUserId())) {
            putUserManager(getCurrentUserId(),
                    context.createContextAsUser(UserHandle.of(getCurrentUserId()),
                    0).getSystemService(UserManager.class));
        }
    }

    /**
     * No lazy fill here: returns null if the current id has no cached entry yet.
     */
    public UserManager getCurrentUserManager() {
        return listUserManager.get(getCurrentUserId());
    }

    private UserManager getUserManager(int userId) {
        return listUserManager.get(userId);
    }

    private boolean isContainsKey(int userId) {
        return listUserManager.containsKey(userId);
    }

    private void putUserManager(int userId, UserManager manager) {
        listUserManager.put(userId, manager);
    }

    private int getCurrentUserId() {
        return mCurrentUserId;
    }

    private void setCurrentUserId(int currentUserId) {
        mCurrentUserId = currentUserId;
    }
}

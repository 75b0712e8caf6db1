package com.garvivan.services.nfc;

import android.annotation.NonNull;
import android.annotation.Nullable;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.HashMap;

/**
 * Main interface to the NFC .Controller. This class is used to control the global NFC
 * functionality.
 * <p>
 * The use of this class requires the
 * {@link com.garvivan.services.nfc.NfcController#NFC_CONTROLLER_PERMISSION} permission.
 * <p>
 * The event is received by broadcasting intents with the following
 * {@link com.garvivan.services.nfc.NfcController#NFC_TRANSACTION_PERMISSION} permissions.
 */
public class NfcController extends INfcControllerCallbacks.Stub {
    /**
     * API response status
     */
    /**
     * Error response maybe due to the fact that the service is not supported
     */
    public static final int ERROR_NOT_SUPPORTED = -1;
    /**
     * Error response maybe due to the fact that the service is not enabled
     */
    public static final int ERROR_NOT_ENABLED = -2;
    /**
     * Error response maybe due to the fact that the API is not allowed
     */
    public static final int ERROR_NOT_ALLOWED = -3;
    /**
     * Error response maybe due to the fact that an invalid parameter is detected
     */
    public static final int ERROR_INVALID_PARAM = -4;
    /**
     * Success response of the API
     */
    public static final int SUCCESS = 0;

    /**
     * Permission needed to use NfcController service.
     */
    public static final String NFC_CONTROLLER_PERMISSION = "android.permission.NFC";
    /**
     * Permission needed to get the transaction event.
     */
    public static final String NFC_TRANSACTION_PERMISSION =
            "com.garvivan.services.nfc.permission.TRANSACTION_EVENT";

    /**
     * TRANSACTION EVENT payload
     */
    /**
     * Name of the intent action used to notify when a STSE communication happens
     */
    public static final String ACTION_TRANSACTION_EVENT =
            "com.garvivan.services.nfc.action.TRANSACTION_EVENT";
    /**
     * Name of the intent extra used to give the AID for the STSE communication
     * @see #ACTION_TRANSACTION_EVENT
     */
    public static final String TRANSACTION_EXTRA_AID = "com.garvivan.services.nfc.extra.AID";
    /**
     * Name of the intent extra  used to give the payload for the STSE communication.
     * @see #ACTION_TRANSACTION_EVENT
     */
    public static final String TRANSACTION_EXTRA_DATA = "com.garvivan.services.nfc.extra.DATA";

    /**
     * Log tag
     */
    private final static String TAG = "NfcController";

    /**
     * Application context
     */
    private final Context mContext;
    /**
     * Instance reference
     */
    private static INfcController mService;
    /**
     * Default controller instance of the adapter
     */
    private static HashMap<Context, NfcController> mNfcControllers = new HashMap<>();

    /**
     * Callback definitions of the service
     */
    public interface Callbacks {
        /**
         * Defines the HCE card emulation mode.
         */
        int CARD_EMULATION_DISABLED = 0;
        int CARD_EMULATION_ENABLED = 1;
        /**
         * Defines error status during HCE.
         */
        int CARD_EMULATION_ERROR = 256;

        /**
         * Callback to send enable/disable event
         * 
         * @param status True if successful, otherwise false.
         */
        void onEnableNfcController(boolean status);

        /**
         * Callback to send card emulation mode
         * 
         * @param cardEmulationMode the mode
         */
        void onCardEmulationMode(int cardEmulationMode);

        /**
         * Callback to send default controller instance
         *
         * @param nfcController the instance
         */
        void onGetDefaultController(NfcController nfcController);
    }

    /**
     * API callback
     */
    private Callbacks mCallbacks;
    /**
     * Indicates if Host Card Emulation (HCE) is supported.
     */
    private final boolean mIsHceCapable ;  
    /**
     * Client app package name.
     */
    private String mPackageName;
    /**
     * Client app class name.
     */
    private String mClassName;

    /**
     * HCE support is read once here. The card-emulation methods refuse to run when it is true, and
     * the off-host methods refuse to run when it is false.
     */
    private NfcController(Context context) {
        super();
        mContext = context;
        mIsHceCapable = mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    private NfcController(boolean isHceCapable, INfcController service){
        mContext = null;
        mNfcControllers = null;
        mIsHceCapable =isHceCapable;
        mService = service;        
    }
    
    /**
     * Synchronized because it replaces the shared static service handle and updates the
     * per-context cache. The callback runs on the caller's thread before this method returns.
     */
    public static synchronized void getDefaultController(
            @NonNull Context context, @NonNull com.garvivan.services.nfc.NfcController.Callbacks 
            callbacks) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new IllegalArgumentException(
                "context not associated with any application (using a mock context?)");
        }

        // The service is looked up again on every call, and the result replaces the handle that
        // all existing controllers use.
        mService = getServiceInterface();
        if (mService == null) {
            Log.e(TAG, "Could not retrieve NfcController service");
            throw new UnsupportedOperationException(
                    "Could not retrieve NfcController service");
        }

        // Keyed by application context, so every context of one app gets the same controller.
        NfcController controller = mNfcControllers.get(appContext);
        if (controller == null) {
            controller = new NfcController(appContext);
            // Uses the caller's context, not appContext. The class name therefore comes from the
            // first context that created the controller, and later callers do not change it.
            controller.storeAppInfo(context);
            mNfcControllers.put(appContext, controller);
        }
        callbacks.onGetDefaultController(controller);
    }

    /**
     * Store the client app data.
     *
     * @param context the context
     */
    private void storeAppInfo(Context context) {
        mPackageName = context.getPackageName();
        // getCanonicalName returns null for anonymous and local classes, so mClassName can be
        // null.
        mClassName = context.getClass().getCanonicalName();
    }

    /**
     * Gets the state of NFC controller. This method is synchronous.
     * 
     * @return <code>true</code> if the NFC hardware is available and activated,
     *         otherwise <code>false</code>
     */
    public boolean isEnabled() {
        boolean isEnabled = false;
        try {
            // If the call throws RemoteException, the service is refreshed, the call is not
            // repeated, and false is returned.
            isEnabled = mService.isEnabled();
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
        return isEnabled;
    }

    /**
     * This method allows to enable the NFC controller if it is not already enabled.The
     * {@link com.garvivan.services.nfc.NfcController.Callbacks#onEnableNfcController(boolean)} is
     * called to notify the result of the request.
     * 
     * @param callback the callback to report the result
     */
    public void enableNfcController(@NonNull Callbacks callback) {
        try {
            // Stored before the call because the service reports the result through
            // onEnableNfcController, which reads mCallbacks. A later request replaces this
            // callback.
            mCallbacks = callback;
            mService.enableNfcController(this);
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
    }


    /**
     * UICC card emulation mode is deprecated when Host Card Emulation (HCE)
     * is supported.
     * 
     * @return whether the card emulation mode is enabled. Card emulation
     *          mode allows the communication between the UICC and the NFC reader.
     * @throws UnsupportedOperationException is thrown if HCE is supported
     */
    public boolean isCardEmulationEnabled()
            throws UnsupportedOperationException {
        /*
         * Method is deprecated. With HCE support isCardEmulationEnabled() is
         * not available anymore.
         */
        if (mIsHceCapable) {
            throw new UnsupportedOperationException(
                    "Deprecated. This model supports Host Card Emulation (HCE)");
        }
        boolean isCardEmulationEnable = false;
        try {
            isCardEmulationEnable = mService.isCardEmulationEnabled();
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
        return isCardEmulationEnable;
    }

    /**
     * UICC card emulation mode is deprecated when Host Card Emulation (HCE)
     * is supported.
     * 
     * @param callback The callback to report the result
     * @throws UnsupportedOperationException is thrown if HCE is supported
     * @throws IllegalStateException is thrown if the NFC hardware is not enabled
     * @throws SecurityException is thrown if the caller does not have the
     *             permission {@link com.garvivan.services.nfc.NfcController#NFC_CONTROLLER_PERMISSION}
     *             or the SIM based check indicates that this application can not perform this
     *             action with the SE associated to the "off-host" services.
     */
    public void enableCardEmulationMode(@NonNull Callbacks callback)
            throws UnsupportedOperationException,
            IllegalStateException, SecurityException {
        if (mIsHceCapable) {
            throw new UnsupportedOperationException(
                    "Deprecated. This model supports Host Card Emulation (HCE)");
        }
        try {
            mCallbacks = callback;
            // Only ERROR_NOT_ALLOWED and ERROR_NOT_ENABLED become exceptions. Any other non-zero
            // status returns silently.
            int status = mService.enableCardEmulationMode(this);
            if (status != SUCCESS) {
                if (status == ERROR_NOT_ALLOWED) {
                    throw new SecurityException("API not allowed");
                } else if (status == ERROR_NOT_ENABLED) {
                    throw new IllegalStateException(
                            "NFC controller is not enabled");
                }
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
    }

    /**
     * UICC card emulation mode is deprecated when Host Card Emulation (HCE)
     * is supported.
     * 
     * @param callback The callback to report the result
     * @throws UnsupportedOperationException is thrown if HCE is supported
     * @throws SecurityException is thrown if the caller does not have the
     *             permission {@link com.garvivan.services.nfc.NfcController#NFC_CONTROLLER_PERMISSION}
     *             or the SIM based check indicates that this application can not perform this
     *             action with the SE associated to the "off-host" services.
     */
    public void disableCardEmulationMode(@NonNull Callbacks callback)
            throws UnsupportedOperationException, SecurityException {
        if (mIsHceCapable) {
            throw new UnsupportedOperationException(
                    "Deprecated. This model supports Host Card Emulation (HCE)");
        }
        try {
            mCallbacks = callback;
            // Only ERROR_NOT_ALLOWED becomes an exception. Any other non-zero status returns
            // silently.
            int status = mService.disableCardEmulationMode(this);
            if (status != SUCCESS) {
                if (status == ERROR_NOT_ALLOWED) {
                    throw new SecurityException("API not allowed");
                }
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
    }

    /**
     * Create and define an off-host service instance.
     * 
     * @param description App description
     * @param seName SE location (see the SE names of {@link OffHostService})
     * @return the off-host service instance
     * @throws UnsupportedOperationException is thrown if HCE is not supported.
     * @throws IllegalArgumentException is thrown if description or seName are not valid
     */
    public @NonNull
    OffHostService defineOffHostService(
            @NonNull String description,
            @NonNull String seName) throws UnsupportedOperationException {
        if (!mIsHceCapable) {
            throw new UnsupportedOperationException("Host Card Emulation (HCE) is not supported");
        }
        OffHostService offHostService = null;
        try {
            // The package and class recorded in storeAppInfo identify the owner of the new
            // service. A null reply is treated as a bad argument.
            offHostService = mService.defineOffHostService(
                    description, seName, mPackageName, mClassName);
            if (offHostService == null) {
                throw new IllegalArgumentException("An illegal or inappropriate argument");
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
            throw new IllegalStateException("NFC controller service is not available", e);
        }
        return offHostService;
    }

    /**
     * Remove an application off-host service instance from the router table. The off-host service
     * must have been defined through the off-host SDK
     * 
     * @param offHostService the service instance to remove
     * @throws UnsupportedOperationException is thrown if HCE is not supported or if the
     *            off-host service was defined through the manifest file which is not permitted
     * @throws IllegalArgumentException is thrown if the service is not valid
     */
    public void deleteOffHostService(@NonNull OffHostService offHostService) {
        if (!mIsHceCapable) {
            throw new UnsupportedOperationException("Host Card Emulation (HCE) is not supported");
        }
        int status = ERROR_NOT_ALLOWED;
        try {
            if (offHostService != null) {
                // Clearing the banner first keeps its bitmap out of the parcel sent to the
                // service, because writeToParcel includes it only when a banner is set. The banner
                // stays cleared even if the delete fails.
                offHostService.clearBanner();
            }
            // ERROR_NOT_ALLOWED means the service came from the manifest, and ERROR_INVALID_PARAM
            // means the instance is not valid. Any other status returns without error.
            status = mService.deleteOffHostService(mPackageName, offHostService);
            if (status != ERROR_NOT_ALLOWED) {
                if (status == ERROR_INVALID_PARAM) {
                    throw new IllegalArgumentException("An illegal or inappropriate argument");
                }
            } else {
                throw new UnsupportedOperationException(
                        "The service has been defined through the Manifest and cannot be deleted");
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
    }

    /**
     * Gets a list of all the off-host services defined by application, regardless of
     * their source (Manifest or API).
     * 
     * @return array of the off-host service instances (null if none)
     * @throws UnsupportedOperationException is thrown if HCE is not supported.
     */
    public @Nullable
    OffHostService[] getOffHostServices() {
        OffHostService[] offHostServices = null;
        if (!mIsHceCapable) {
            throw new UnsupportedOperationException("Host Card Emulation (HCE) is not supported");
        }
        try {
            offHostServices = mService.getOffHostServices(mPackageName);
            // An empty array becomes null, so callers only ever get null or a non-empty array.
            if (offHostServices != null && offHostServices.length == 0) {
                offHostServices = null;
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
        return offHostServices;
    }


    /**
     * Get the default off-host service defined by application in Manifest.
     *
     * @return the default off-host service instance (null if none)
     * @throws UnsupportedOperationException if HCE is not supported.
     */
    public @Nullable
    OffHostService getDefaultOffHostService() {
        OffHostService offHostService = null;
        if (!mIsHceCapable) {
            throw new UnsupportedOperationException("Host Card Emulation (HCE) is not supported");
        }
        try {
            offHostService = mService.getDefaultOffHostService(mPackageName);
            // A default service whose extra info names another package is dropped. This check is
            // skipped when the package name is null.
            if (mPackageName != null && offHostService != null
                    && !mPackageName.equals(offHostService.getExtraInfo().getPackageName())) {
                offHostService = null;
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
        return offHostService;
    }

    /**
     * Helper to get an instance of the service
     * 
     * @return A handle to the binder interface for local side of service.
     */
    private static INfcController getServiceInterface() {
        /* get a handle to NFC service */
        IBinder b = ServiceManager.getService("nfccontroller");
        // Returns null when no service is registered under this name.
        if (b == null) {
            return null;
        }
        return INfcController.Stub.asInterface(b);
    }

    /**
     * Only the static handle is replaced, so every controller uses the new binder. The failed call
     * is not retried, and the caller gets its default value.
     */
    private void attemptDeadServiceRecovery(Exception e) {
        Log.e(TAG, "NFC service dead - attempting to recover", e);
        INfcController service = getServiceInterface();
        if (service == null) {
            Log.e(TAG, "Could not retrieve NFC service during service recovery");
            /* nothing more can be done now */
            return;
        }
        mService = service;
    }

    /**
     * INTERNAL
     */
    @Override
    public void onEnableNfcController(boolean isSuccess) throws RemoteException {
        // Called by the service through the binder. Ignored when no request has set mCallbacks.
        if (mCallbacks != null) {
            mCallbacks.onEnableNfcController(isSuccess);
        }
    }

    /**
     * INTERNAL
     */
    @Override
    public void onCardEmulationMode(int mode) throws RemoteException {
        if (mCallbacks != null) {
            mCallbacks.onCardEmulationMode(mode);
        }
    }

}

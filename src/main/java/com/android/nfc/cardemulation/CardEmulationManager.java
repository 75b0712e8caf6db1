/*
 * Connects the NFC service to card-emulation apps. The services cache reports each user's
 * services, RegisteredAidCache turns the current user's AIDs into the controller's routing table,
 * and the INfcCardEmulation binder lets apps and settings change services, defaults and filters.
 * During a host card emulation activation, each incoming frame either goes to the car-detect or
 * tap-to-share handlers or, after a SELECT by AID, to the service the AID resolves to, which is
 * bound on demand. Replies come back through mMessenger on the main looper and go out through
 * NfcService.sendData. mLock guards the activation flag, the foreground service and the
 * bound-service fields, which bindService, unbindService and sendToService expect to be held.
 */
package com.android.nfc.cardemulation;

import android.app.ActivityManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.nfc.INfcCardEmulation;
import android.nfc.cardemulation.AidGroup;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.cardemulation.HostApduService;
import android.nfc.cardemulation.PollingFrame;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.util.ArrayUtils;
import com.android.nfc.NfcPermissions;
import com.android.nfc.NfcService;
import com.nxp.nfc.NfcAidServiceInfo;
import com.oplus.nfc.cardetectce.CarDetectManager;
import com.oplus.nfc.cardetectce.CccManager;
import com.oplus.nfc.opluscardemulation.OplusPreferredServices;
import com.oplus.nfc.taptoshare.TapToShareEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Card emulation: keeps the services of the current user (RegisteredServicesCache) and their AIDs
 * (RegisteredAidCache, which routes them through AidRoutingManager), serves the
 * INfcCardEmulation binder, and hands the APDUs of host card emulation to the HostApduService
 * selected by AID, sending its answers back to the reader.
 */
public class CardEmulationManager implements RegisteredServicesCache.Callback {
    static final String TAG = "CardEmulationManager";
    static final boolean DBG = NfcService.DBG;

    // ISO 7816-4 status words
    static final byte[] AID_NOT_FOUND = {(byte) 0x6A, (byte) 0x82};
    /**
     * Sent to the reader when a non-SELECT APDU arrives with no active service, or when an APDU
     * cannot be handed to any service.
     */
    static final byte[] UNKNOWN_ERROR = {(byte) 0x6F, (byte) 0x00};
    // the chip's listen technology bit of NFC-F
    static final int TECH_TYPE_F = 0x04;

    final Context mContext;
    final AidRoutingManager mAidRoutingManager;
    final RegisteredServicesCache mServiceCache;
    final RegisteredAidCache mAidCache;
    final CardEmulationInterface mCardEmulationInterface = new CardEmulationInterface();
    final Object mLock = new Object();
    /**
     * Replies from HostApduServices arrive here on the main looper; sendToService sets this
     * Messenger as replyTo on every outgoing message.
     */
    final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onServiceMessage(msg);
        }
    });

    /**
     * Set by setPreferredService and read back only as a package name; the routing choice uses the
     * copy passed to RegisteredAidCache.
     */
    ComponentName mForegroundService;
    /**
     * True between onHostCardEmulationActivated and onHostCardEmulationDeactivated; while false,
     * onServiceMessage drops every service reply.
     */
    boolean mActivated;
    // The HostApduService the APDUs go to, its connection and Messenger once bound, and the
    // message waiting for the binding.
    ComponentName mActiveService;
    ServiceConnection mActiveConnection;
    Messenger mActiveMessenger;
    /**
     * Only one message waits: a second send before the binding completes replaces the first.
     */
    Message mPendingMessage;
    // the AID of the last SELECT of this activation
    String mLastSelectedAid;

    public CardEmulationManager(Context context) {
        mContext = context;
        mAidRoutingManager = new AidRoutingManager();
        // mAidCache is created before the services cache, since services updates reach
        // onServicesUpdated, which uses it.
        mAidCache = new RegisteredAidCache(mAidRoutingManager);
        mServiceCache = new RegisteredServicesCache(context, this);
        // Pushes the stored default now; RegisteredAidCache keeps it but builds no table until NFC
        // is enabled.
        mAidCache.onPreferredPaymentServiceChanged(getDefaultPaymentService());
        // The observer re-reads the setting on every change, including changes written by
        // setDefaultServiceForCategory.
        mContext.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT), false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        mAidCache.onPreferredPaymentServiceChanged(getDefaultPaymentService());
                    }
                });
        mServiceCache.initialize(ActivityManager.getCurrentUser());
    }

    ComponentName getDefaultPaymentService() {
        String name = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT);
        // Null when the setting is unset or cannot be parsed as a flattened component name.
        return name == null ? null : ComponentName.unflattenFromString(name);
    }

    @Override
    public void onServicesUpdated(int userId, List<ApduServiceInfo> services) {
        // Updates for users other than the current one are ignored, so their AIDs never reach the
        // routing table.
        if (userId == ActivityManager.getCurrentUser()) {
            mAidCache.onServicesUpdated(services);
        }
    }

    public void onNfcEnabled() {
        mAidCache.onNfcEnabled();
    }

    public void onNfcDisabled() {
        mAidCache.onNfcDisabled();
        // Technology 0 is only logged; this ends any activation and unbinds the active service
        // with the link-loss reason.
        onHostCardEmulationDeactivated(0);
    }

    public void onRoutingTableChanged() {
        // The controller's routing was rebuilt, so the cache pushes its AID table again.
        mAidCache.onRoutingTableChanged();
    }

    public void onUserSettingsChanged() {
        mAidCache.onPreferredPaymentServiceChanged(getDefaultPaymentService());
    }

    public boolean isCardEmulationActivated() {
        synchronized (mLock) {
            return mActivated;
        }
    }

    public AidRoutingManager getAidRoutingManager() {
        return mAidRoutingManager;
    }

    public RegisteredAidCache getRegisteredAidCache() {
        return mAidCache;
    }

    public INfcCardEmulation getNfcCardEmulationInterface() {
        return mCardEmulationInterface;
    }

    public List<ApduServiceInfo> getNfcApduServices(int userId, String category)
            throws RemoteException {
        return mCardEmulationInterface.getServices(userId, category);
    }

    /**
     * One entry per service of the current user in the category (0 payment, else other), only
     * the service of that class name when one is given.
     */
    public List<NfcAidServiceInfo> getServicesAidInfo(int category, String className) {
        ArrayList<NfcAidServiceInfo> result = new ArrayList<>();
        List<ApduServiceInfo> services = mCardEmulationInterface.getServices(
                ActivityManager.getCurrentUser(),
                category == 0 ? CardEmulation.CATEGORY_PAYMENT : CardEmulation.CATEGORY_OTHER);
        for (ApduServiceInfo service : services) {
            // Matches on class name only, so services of different packages with the same class
            // name each add an entry.
            if (className == null || className.equals(service.getComponent().getClassName())) {
                result.add(new NfcAidServiceInfo());
            }
        }
        return result;
    }

    public HashMap<String, ArrayList<String>> getRegisteredServices(int userId, String aid) {
        return mAidCache.getRegisteredServices(aid);
    }

    public String getForegroundService() {
        synchronized (mLock) {
            return mForegroundService == null ? null : mForegroundService.getPackageName();
        }
    }

    /**
     * Switches "other" services on or off, keyed by flattened component name. Returns 0, or -1
     * when a component is not a service of the user.
     */
    public int updateServiceState(int userId, Map<String, Boolean> serviceState) {
        int status = 0;
        // Every entry is applied even after a failure, and one failed entry makes the whole call
        // return -1; for example, a valid component plus the key "x" applies the first and returns
        // -1, since "x" has no '/' and unflattens to null.
        for (Map.Entry<String, Boolean> e : serviceState.entrySet()) {
            ComponentName component = ComponentName.unflattenFromString(e.getKey());
            if (component == null || !mServiceCache.setServiceEnabledForCategoryOther(
                    userId, component, e.getValue())) {
                status = -1;
            }
        }
        // One notify after all entries, even when every entry failed.
        mServiceCache.notifyChanged(userId);
        return status;
    }

    /** The firmware left observe mode on this frame: it goes to the service whose filter matched. */
    public void onObserveModeDisabledInFirmware(PollingFrame frame) {
        // Filters are compared against upper-case hex of the frame bytes, e.g. bytes 6a 02 become
        // "6A02".
        String data = HexFormat.of().withUpperCase().formatHex(frame.getData());
        // Services are tried in cache order; the first on-host service whose exact filter or any
        // pattern matches gets the frame, and matching off-host services are skipped.
        for (ApduServiceInfo service : mServiceCache.getServices(ActivityManager.getCurrentUser())) {
            boolean match = service.getPollingLoopFilters().contains(data);
            for (Pattern p : service.getPollingLoopPatternFilters()) {
                match |= p.matcher(data).matches();
            }
            if (match && service.isOnHost()) {
                if (DBG) Log.d(TAG, "observe mode left on " + data + " for " + service.getComponent());
                ArrayList<PollingFrame> frames = new ArrayList<>();
                frames.add(frame);
                Message msg = Message.obtain(null, HostApduService.MSG_POLLING_LOOP);
                msg.getData().putParcelableArrayList(HostApduService.KEY_POLLING_LOOP_FRAMES_BUNDLE,
                        frames);
                // If the matching service is not the active one it is bound first, and the frame
                // waits in mPendingMessage until the binding completes.
                synchronized (mLock) {
                    if (!service.getComponent().equals(mActiveService)) {
                        bindService(service.getComponent());
                    }
                    sendToService(msg);
                }
                return;
            }
        }
        Log.i(TAG, "No service for polling frame " + data);
    }

    public void onHostCardEmulationActivated(int technology) {
        if (DBG) Log.d(TAG, "onHostCardEmulationActivated " + technology);
        synchronized (mLock) {
            mActivated = true;
        }
    }

    public void onHostCardEmulationData(int technology, byte[] data) {
        // a car reader's detect frames are answered by CarDetectManager itself
        if (technology == TECH_TYPE_F && CarDetectManager.getInstance().isDetectCarByFelica(data)) {
            return;
        }
        // a tap-to-share peer's FeliCa frames (length, command, NFCID2, ...) are answered by tap to share
        if (technology == TECH_TYPE_F && data.length >= 10 && TapToShareEvent.getInstance()
                .resolveFelicaData(data, HexFormat.of().withUpperCase().formatHex(data, 2, 10))) {
            return;
        }
        // A non-SELECT APDU yields null and goes to whichever service the last SELECT bound.
        String aid = selectAid(data);
        if (aid != null && CarDetectManager.getInstance().isDetectCarByAid(aid)) {
            return;
        }
        if (aid != null) {
            TapToShareEvent.getInstance().resolveSelectAid(aid);
        }
        synchronized (mLock) {
            if (aid != null) {
                mLastSelectedAid = aid;
            }
        }
        // mLastSelectedAid survives non-SELECT APDUs, so CccManager sees the AID of the last
        // SELECT with each APDU of the activation.
        CccManager.getInstance().notifyHCESelectDKFEvent(mLastSelectedAid, data);
        synchronized (mLock) {
            if (aid != null) {
                // Passing true limits candidates to on-host services; an AID served only off host
                // has no service here.
                ApduServiceInfo service = mAidCache.resolveAid(aid, true);
                if (service == null) {
                    Log.i(TAG, "No service for AID " + aid);
                    // The reader gets 6A82 and nothing is rebound; a service bound earlier in the
                    // activation stays bound.
                    NfcService.getInstance().sendData(AID_NOT_FOUND);
                    return;
                }
                // A SELECT for another service deactivates the old one as deselected and binds the
                // new one; a repeated SELECT for the same service reuses the binding.
                if (!service.getComponent().equals(mActiveService)) {
                    bindService(service.getComponent());
                }
            } else if (mActiveService == null) {
                NfcService.getInstance().sendData(UNKNOWN_ERROR);
                return;
            }
            Message msg = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
            msg.getData().putByteArray(HostApduService.KEY_DATA, data);
            // The APDU goes out now or, while the binding is pending, is held until it completes.
            sendToService(msg);
        }
    }

    public void onHostCardEmulationDeactivated(int technology) {
        if (DBG) Log.d(TAG, "onHostCardEmulationDeactivated " + technology);
        synchronized (mLock) {
            mActivated = false;
            // Cleared so the next activation does not report an AID from this one.
            mLastSelectedAid = null;
            unbindService(HostApduService.DEACTIVATION_LINK_LOSS);
        }
    }

    /** The AID of a SELECT by name (00 A4 04 xx Lc AID), else null. */
    static String selectAid(byte[] apdu) {
        // Needs CLA 00, INS A4, P1 04 and at least one byte after Lc; P2 is not checked.
        if (apdu == null || apdu.length < 6 || apdu[0] != 0x00 || apdu[1] != (byte) 0xA4
                || apdu[2] != 0x04) {
            return null;
        }
        // Example: 00 A4 04 00 03 F0 01 02 00 gives Lc 3, the nine bytes cover 5 + 3, so the
        // result is "F00102" and the trailing Le byte is ignored; an Lc of 0 in six bytes gives an
        // empty string, not null.
        int lc = apdu[4] & 0xFF;
        // An Lc larger than the bytes that follow makes the command count as no SELECT.
        if (apdu.length < 5 + lc) {
            return null;
        }
        return HexFormat.of().withUpperCase().formatHex(apdu, 5, 5 + lc);
    }

    // Called with mLock held.
    private void bindService(ComponentName component) {
        // The previous service is told it was deselected and is unbound first, so this class holds
        // at most one binding at a time.
        unbindService(HostApduService.DEACTIVATION_DESELECTED);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (mLock) {
                    // A callback from a connection that has since been replaced is ignored; only
                    // the current connection may set the Messenger.
                    if (mActiveConnection != this) {
                        return;
                    }
                    if (DBG) Log.d(TAG, "bound " + name);
                    mActiveMessenger = new Messenger(service);
                    Message pending = mPendingMessage;
                    mPendingMessage = null;
                    if (pending != null) {
                        // The APDU or polling frame held while binding is sent now, still under
                        // the lock.
                        sendToService(pending);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (mLock) {
                    if (mActiveConnection == this) {
                        // The connection stays set, so messages sent meanwhile are held in
                        // mPendingMessage instead of being refused.
                        mActiveMessenger = null;
                    }
                }
            }
        };
        Intent intent = new Intent(HostApduService.SERVICE_INTERFACE).setComponent(component);
        // The fields are set before binding so the connection callbacks, which compare against
        // mActiveConnection, accept this connection.
        mActiveService = component;
        mActiveConnection = connection;
        if (!mContext.bindServiceAsUser(intent, connection, Context.BIND_AUTO_CREATE,
                UserHandle.of(ActivityManager.getCurrentUser()))) {
            Log.e(TAG, "Could not bind " + component);
            // With the fields cleared, a following sendToService of an APDU answers the reader
            // with 6F00.
            mActiveService = null;
            mActiveConnection = null;
        }
    }

    // Called with mLock held.
    private void unbindService(int reason) {
        // Only a bound service gets MSG_DEACTIVATED, with the reason in arg1; a binding still in
        // progress is dropped without a message.
        if (mActiveMessenger != null) {
            Message msg = Message.obtain(null, HostApduService.MSG_DEACTIVATED, reason, 0);
            sendToService(msg);
        }
        if (mActiveConnection != null) {
            mContext.unbindService(mActiveConnection);
        }
        mActiveService = null;
        mActiveConnection = null;
        mActiveMessenger = null;
        // Any held message is discarded together with the binding.
        mPendingMessage = null;
    }

    // Called with mLock held: sends now, or once the service is bound.
    private void sendToService(Message msg) {
        // Three cases: bound sends at once, binding holds the message, and with no connection only
        // an APDU is answered (with 6F00) while other messages are dropped.
        if (mActiveMessenger == null) {
            if (mActiveConnection != null) {
                mPendingMessage = msg;
            } else if (msg.what == HostApduService.MSG_COMMAND_APDU) {
                NfcService.getInstance().sendData(UNKNOWN_ERROR);
            }
            return;
        }
        msg.replyTo = mMessenger;
        try {
            mActiveMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed send is only logged; the reader gets no answer for that APDU.
            Log.e(TAG, "Service " + mActiveService + " is gone", e);
        }
    }

    void onServiceMessage(Message msg) {
        synchronized (mLock) {
            // only the service the APDUs go to answers the reader
            if (!mActivated || mActiveMessenger == null || !mActiveMessenger.equals(msg.replyTo)) {
                return;
            }
        }
        // The lock is released after the sender check, so sendData runs without mLock.
        if (msg.what == HostApduService.MSG_RESPONSE_APDU) {
            byte[] data = msg.getData().getByteArray(HostApduService.KEY_DATA);
            if (data != null) {
                // Each response is also passed to TapToShareEvent before it reaches the reader.
                TapToShareEvent.getInstance().checkNdefDataEventAndUploadResult(data);
                NfcService.getInstance().sendData(data);
            }
        } else if (msg.what == HostApduService.MSG_UNHANDLED) {
            // MSG_UNHANDLED from the service makes the reader see 6A82, as if the AID were
            // unknown.
            NfcService.getInstance().sendData(AID_NOT_FOUND);
        }
    }

    /**
     * Runs on binder threads; most methods that change one app's service first call
     * enforceServiceOwner, which throws SecurityException instead of returning false.
     */
    final class CardEmulationInterface extends INfcCardEmulation.Stub {
        @Override
        public boolean isDefaultServiceForCategory(int userId, ComponentName service,
                String category) {
            // Only the payment category has a default; any other category gives false.
            return CardEmulation.CATEGORY_PAYMENT.equals(category)
                    && service.equals(getDefaultPaymentService());
        }

        @Override
        public boolean isDefaultServiceForAid(int userId, ComponentName service, String aid) {
            // Passing null considers on-host and off-host services alike, with the same preference
            // rules as routing.
            ApduServiceInfo resolved = mAidCache.resolveAid(aid, null);
            return resolved != null && resolved.getComponent().equals(service);
        }

        @Override
        public boolean setDefaultServiceForCategory(int userId, ComponentName service,
                String category) {
            // Admin callers set the default; the service's owner is not checked here.
            NfcPermissions.enforceAdminPermissions(mContext);
            if (!CardEmulation.CATEGORY_PAYMENT.equals(category)) {
                return false;
            }
            // Writing the setting also fires the constructor's observer, which pushes the same
            // value again; the direct call below applies it at once.
            Settings.Secure.putString(mContext.getContentResolver(),
                    Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT,
                    service == null ? null : service.flattenToString());
            if (service != null) {
                // A non-null service's package also gets the wallet role for this user; null
                // clears only the setting.
                OplusPreferredServices.getInstance().setRoleHolderAsUser(RoleManager.ROLE_WALLET,
                        service.getPackageName(), 0, UserHandle.of(userId), mContext);
            }
            mAidCache.onPreferredPaymentServiceChanged(service);
            return true;
        }

        @Override
        public boolean setDefaultForNextTap(int userId, ComponentName service) {
            // no one-tap default here
            return false;
        }

        @Override
        public boolean setShouldDefaultToObserveModeForService(int userId,
                ComponentName service, boolean enable) {
            enforceServiceOwner(userId, service);
            ApduServiceInfo info = mServiceCache.getService(userId, service);
            if (info == null) {
                return false;
            }
            // Observe mode and polling filters play no part in the AID table RegisteredAidCache
            // builds, so these methods do not notify.
            info.setShouldDefaultToObserveMode(enable);
            return true;
        }

        @Override
        public boolean registerAidGroupForService(int userId, ComponentName service,
                AidGroup aidGroup) {
            enforceServiceOwner(userId, service);
            ApduServiceInfo info = mServiceCache.getService(userId, service);
            if (info == null) {
                return false;
            }
            info.setDynamicAidGroup(aidGroup);
            // Changes that alter a service's AIDs or route are followed by notifyChanged; filter
            // changes are not.
            mServiceCache.notifyChanged(userId);
            return true;
        }

        @Override
        public boolean registerPollingLoopFilterForService(int userId, ComponentName service,
                String pollingLoopFilter, boolean autoTransact) {
            enforceServiceOwner(userId, service);
            ApduServiceInfo info = mServiceCache.getService(userId, service);
            if (info == null) {
                return false;
            }
            info.addPollingLoopFilter(pollingLoopFilter, autoTransact);
            return true;
        }

        @Override
        public boolean registerPollingLoopPatternFilterForService(int userId,
                ComponentName service, String pollingLoopPatternFilter, boolean autoTransact) {
            enforceServiceOwner(userId, service);
            ApduServiceInfo info = mServiceCache.getService(userId, service);
            if (info == null) {
                return false;
            }
            info.addPollingLoopPatternFilter(pollingLoopPatternFilter, autoTransact);
            return true;
        }

        @Override
        public boolean setOffHostForService(int userId, ComponentName service,
                String offHostSecureElement) {
            enforceServiceOwner(userId, service);
            ApduServiceInfo info = mServiceCache.getService(userId, service);
            // Only off-host services can change their secure element; on-host ones give false.
            if (info == null || info.isOnHost()) {
                return false;
            }
            info.setOffHostSecureElement(offHostSecureElement);
            mServiceCache.notifyChanged(userId);
            return true;
        }

        @Override
        public boolean unsetOffHostForService(int userId, ComponentName service) {
            enforceServiceOwner(userId, service);
            ApduServiceInfo info = mServiceCache.getService(userId, service);
            if (info == null || info.isOnHost()) {
                return false;
            }
            info.resetOffHostSecureElement();
            mServiceCache.notifyChanged(userId);
            return true;
        }

        @Override
        public AidGroup getAidGroupForService(int userId, ComponentName service,
                String category) {
            ApduServiceInfo info = mServiceCache.getService(userId, service);
            return info == null ? null : info.getDynamicAidGroupForCategory(category);
        }

        @Override
        public boolean removeAidGroupForService(int userId, ComponentName service,
                String category) {
            enforceServiceOwner(userId, service);
            ApduServiceInfo info = mServiceCache.getService(userId, service);
            // Nothing is notified when the service had no dynamic group in that category.
            if (info == null || !info.removeDynamicAidGroupForCategory(category)) {
                return false;
            }
            mServiceCache.notifyChanged(userId);
            return true;
        }

        @Override
        public boolean removePollingLoopFilterForService(int userId, ComponentName service,
                String pollingLoopFilter) {
            enforceServiceOwner(userId, service);
            ApduServiceInfo info = mServiceCache.getService(userId, service);
            if (info == null) {
                return false;
            }
            info.removePollingLoopFilter(pollingLoopFilter);
            return true;
        }

        @Override
        public boolean removePollingLoopPatternFilterForService(int userId,
                ComponentName service, String pollingLoopPatternFilter) {
            enforceServiceOwner(userId, service);
            ApduServiceInfo info = mServiceCache.getService(userId, service);
            if (info == null) {
                return false;
            }
            info.removePollingLoopPatternFilter(pollingLoopPatternFilter);
            return true;
        }

        @Override
        public List<ApduServiceInfo> getServices(int userId, String category) {
            ArrayList<ApduServiceInfo> services = new ArrayList<>();
            for (ApduServiceInfo service : mServiceCache.getServices(userId)) {
                // A service counts under every category it has.
                if (service.hasCategory(category)) {
                    services.add(service);
                }
            }
            return services;
        }

        @Override
        public boolean setPreferredService(ComponentName service) {
            // unsetPreferredService passes null
            if (service != null) {
                // A non-null service must belong to the caller, and the caller's process must be
                // in the foreground at the time of the call; clearing needs neither check.
                enforceServiceOwner(UserHandle.getCallingUserId(), service);
                if (mContext.getSystemService(ActivityManager.class)
                        .getUidImportance(Binder.getCallingUid())
                        != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return false;
                }
            }
            synchronized (mLock) {
                // RegisteredAidCache ranks this service above the default payment service when
                // resolving and routing AIDs.
                mForegroundService = service;
            }
            mAidCache.onPreferredForegroundServiceChanged(service);
            return true;
        }

        @Override
        public boolean unsetPreferredService() {
            return setPreferredService(null);
        }

        @Override
        public boolean supportsAidPrefixRegistration() {
            return true;
        }

        @Override
        public ApduServiceInfo getPreferredPaymentService(int userId) {
            ComponentName component = getDefaultPaymentService();
            return component == null ? null : mServiceCache.getService(userId, component);
        }

        @Override
        public boolean setServiceEnabledForCategoryOther(int userId, ComponentName service,
                boolean status) {
            // A disabled service's "other" AID groups are skipped when RegisteredAidCache rebuilds
            // its table.
            if (!mServiceCache.setServiceEnabledForCategoryOther(userId, service, status)) {
                return false;
            }
            mServiceCache.notifyChanged(userId);
            return true;
        }

        @Override
        public boolean isDefaultPaymentRegistered() {
            // True whenever the payment setting holds a parsable component, whether or not a
            // service with that name is registered.
            return getDefaultPaymentService() != null;
        }

        @Override
        public boolean overrideRoutingTable(int userId, String protocol, String technology) {
            // the protocol and technology routes belong to the vendor's route manager
            return false;
        }

        @Override
        public boolean recoverRoutingTable(int userId) {
            return false;
        }

        // An app with the NFC permission changes only the services of its own package and user.
        private void enforceServiceOwner(int userId, ComponentName service) {
            // The permission check comes first; then the calling uid's user must equal userId and
            // the uid's packages must include the service's package, so a uid of user 10 asking
            // for user 0 throws even for its own package.
            NfcPermissions.enforceUserPermissions(mContext);
            int uid = Binder.getCallingUid();
            String[] packages = mContext.getPackageManager().getPackagesForUid(uid);
            if (userId != UserHandle.getUserId(uid)
                    || !ArrayUtils.contains(packages, service.getPackageName())) {
                throw new SecurityException(service + " is not a service of the caller");
            }
        }
    }
}

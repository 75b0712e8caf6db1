/*
 * Adapts the generic NFC service to one vendor's controller. It creates the native device host and
 * secure-element objects, relays chip callbacks to the NfcService listener or to vendor handlers,
 * and exposes extra binder interfaces for routing, RF configuration and secure-element access.
 * Routing choices are kept in preferences as packed integers, with power-state bits in the low six
 * bits and the route location from bit 8 up. mRouteToPrefsConvert builds these integers,
 * mRouteManager reads them back, and computeAndSetRoutingParameters turns them into protocol and
 * technology entries on the device host before applyRoute sets the empty-AID route. T4T reads and
 * writes run through handleMessage, while binder callers block on a shared lock and result bundle.
 */
package com.android.nfc.nxp;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.PollingFrame;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;

import com.android.nfc.DeviceHost;
import com.android.nfc.ExitFrame;
import com.android.nfc.IRouteManager;
import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcPermissions;
import com.android.nfc.NfcService;
import com.android.nfc.VendorNfcService;
import com.android.nfc.dhimpl.INativeNfcSecureElement;
import com.android.nfc.dhimpl.NativeNfcSecureElement;
import com.android.nfc.dhimpl.NxpNativeNfcManager;
import com.nxp.nfc.INxpNfcAdapter;
import com.nxp.nfc.INxpNfcAdapterExtras;
import com.nxp.nfc.NfcAidServiceInfo;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.common.NfcStackEventDispatcher;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.dpd.NfcDpdCountRecorder;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.rfconfig.NfcUpdateConfigUtil;
import com.oplus.nfc.util.CplcUtils;
import com.oplus.nfc.util.EseSleepSwitch;
import com.oplus.nfc.util.NciParser;
import com.oplus.nfc.util.NfcUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.oplus.nfc.deregisteraid.DeRegisterHostAid;

/**
 * Acts as the vendor-side listener for the native manager, which receives this object as both of
 * its listener arguments. It is also the source of the binder returned by
 * getNfcAdapterVendorInterface. Generic DeviceHostListener events are mostly relayed unchanged to
 * the NfcService given to the constructor. Vendor events become messages on
 * mVendorNfcserviceHandler or calls on NfcStackEventDispatcher.
 */
public class NxpNfcService extends VendorNfcService implements NxpDeviceHost.NxpDeviceHostListener,
        DeviceHost.DeviceHostListener {
    /**
     * Secure-element ids as returned by doGetActiveSecureElementList and as used for route
     * locations: 1 for the embedded SE, 2 for the first UICC and 4 for the second, with 0 meaning
     * the host. toPrefs writes these ids into bits 8 and up of a route entry.
     */
    public static final int SMART_MX_ID_TYPE = 1;
    public static final int UICC_ID_TYPE = 2;
    public static final int UICC2_ID_TYPE = 4;
    /**
     * Return codes of NxpNfcAdapterService.setConfig; setRfConfig counts only 0 as success.
     */
    public static final int TRANSIT_SETCONFIG_STAT_SUCCESS = 0;
    public static final int TRANSIT_SETCONFIG_STAT_FAILED = 255;
    private static final String TAG = "NxpNfcService";
    /**
     * Statuses from doselectUicc that selectUicc accepts. Either one saves the slot and rebuilds
     * routing; any other status leaves the prefs and the routing untouched.
     */
    static final int UICC_CONFIGURED = 0;
    static final int UICC_NOT_CONFIGURED = 1;
    /**
     * Negative error codes. EE_ERROR_IO is the starting status in selectUicc and getSelectedUicc,
     * and it is the code the extras service puts in its result bundle when an IOException occurs.
     */
    static final int EE_ERROR_IO = -1;
    static final int EE_ERROR_ALREADY_OPEN = -2;
    static final int EE_ERROR_INIT = -3;
    static final int EE_ERROR_LISTEN_MODE = -4;
    static final int EE_ERROR_EXT_FIELD = -5;
    static final int EE_ERROR_NFC_DISABLED = -6;
    static final int TECH_TYPE_A = 0x01;
    /**
     * 0xFF doubles as an unset marker. GetDefaultRouteEntry treats a stored
     * PREF_SET_DEFAULT_ROUTE_ID of 0xFF as absent, getDefault returns it for a route type without
     * a case, and doNormalPollingMode returns it when mode switching is unsupported.
     */
    static final int ROUTE_INVALID = 0xFF;
    /**
     * Handle passed to the secure element's doReset and doGetAtr by the extras service.
     */
    public static final int EE_HANDLE_0xF3 = 0x4C0;
    static final int MSG_LX_DATA_RECEIVED = 79;
    /**
     * Message ids posted on mVendorNfcserviceHandler; onNotifySrdEvt and onNotifyEfdmEvt choose
     * among them by event code.
     */
    public static final int MSG_SRD_EVT_TIMEOUT = 84;
    public static final int MSG_SRD_EVT_FEATURE_NOT_SUPPORT = 85;
    public static final int MSG_EFDM_EVT_TIMEOUT = 86;
    public static final int T4TNFCEE_STATUS_FAILED = -1;
    public static final int TECH_TYPE_MASK = 11;
    private static final int TECH_TYPE_F = 4;
    public static final int ROUTE_LOC_MASK = 8;
    public static final String RUS_DPD_FEATURE_NAME = "NFC_DPD_COUNT_UPLOAD";
    /**
     * MSG_READ_T4TNFCEE and MSG_WRITE_T4TNFCEE are handled in handleMessage, which runs the device
     * host call, stores the result and wakes the waiting binder thread.
     */
    static final int MSG_READ_T4TNFCEE = 67;
    /**
     * Protocol bits that computeAndSetRoutingParameters passes to setRoutingEntry together with
     * PROTOCOL_ENTRY.
     */
    private static final int NFC_LISTEN_PROTO_ISO_DEP = 0x01;
    private static final int NFC_LISTEN_PROTO_ISO7816 = 0x20;
    private static final int NFC_LISTEN_PROTO_T3T = 0x04;
    private static final String VENDOR_NAME = "nxp";
    /**
     * Config names that doNormalPollingMode passes to NfcUpdateConfigUtil.getConfParamByte.
     * NfcChipManager's chip check selects the first pair when it holds and the second pair
     * otherwise, and the mode flag picks the normal or the lpcd name within the pair.
     */
    private static final String PN557_LPCD_MODE_FILE = "pn557_lpcdmode";
    private static final String PN557_NORMAL_MODE_FILE = "pn557_normalmode";
    private static final String SN100_LPCD_MODE_FILE = "sn100_lpcdmode";
    private static final String SN100_NORMAL_MODE_FILE = "sn100_normalmode";
    static final int MSG_WRITE_T4TNFCEE = 68;
    /**
     * Posted by notifyCoreGenericError for status 0xE3; handleMessage answers it by restarting RF
     * discovery.
     */
    static final int MSG_TXLDO_OVERCORRENT_RECOVERY = 69;
    private static final int MSG_RF_SELECT_APPLET_EVENT = 103;
    /**
     * Set to true while DefaultRouteSet clears and rebuilds the AID routing after the default
     * route has changed, and set back to false right after that block.
     */
    public boolean mIsRouteForced;
    /**
     * The NfcService passed to the constructor; the generic DeviceHostListener callbacks relayed
     * in this class all go to it.
     */
    protected final DeviceHost.DeviceHostListener mDeviceHostListener;
    /**
     * Reader types that getReaderMode returns for the strings "MPOS" and "MFC". Any other string,
     * including null or empty, gets 0.
     */
    private static final int SE_READER_TYPE_MPOS = 0x01;
    private static final int SE_READER_TYPE_MFC = 0x02;
    private static final int SE_READER_TYPE_INAVLID = 0x00;
    /**
     * Preference key for the UICC slot chosen through selectUicc. onNfcInitialized reads it back,
     * falling back to SECURE_ELEMENT_UICC_SLOT_DEFAULT (1), and passes it to setPreferredSimSlot.
     */
    private static final String PREF_CUR_SELECTED_UICC_ID = "current_selected_uicc_id";
    /**
     * Generic error status that notifyCoreGenericError turns into an RF discovery restart.
     */
    private static final int STATE_TXLDO_OVERCORRENT_ERROR = 0xE3;
    private final NfcService mNfcService;
    /**
     * Last status passed to onNotifyHciEvent, which getTagProtocol returns; it stays -1 until the
     * first such event.
     */
    private int mTagProtocol = -1;
    private NxpDeviceHost mNxpDeviceHost;
    private DeviceHost mDeviceHost;
    private NativeNfcSecureElement mSecureElement;
    private NxpNfcAdapterExtrasService mNxpExtrasService;
    private NxpNfcAdapterService mNxpNfcAdapter;
    private int SECURE_ELEMENT_UICC_SLOT_DEFAULT = 0x01;
    /**
     * Lock and result holder shared by the T4T binder calls and handleMessage. The handler stores
     * "readData" or "writeStatus" in mT4tNfceeReturnBundle and notifies mT4tNfcEeObj; the waiting
     * caller then reads the value and clears the bundle.
     */
    private Object mT4tNfcEeObj = new Object();
    private Bundle mT4tNfceeReturnBundle = new Bundle();
    /**
     * Entry types given to clearRoutingEntry and setRoutingEntry, one each for AID, protocol and
     * technology routing entries.
     */
    private static final int AID_ENTRY = 0x01;
    private static final int PROTOCOL_ENTRY = 0x02;
    private static final int TECH_ENTRY = 0x04;
    /**
     * Helper to convert preference value to route and vice versa.
     */
    private IRouteManager.IRouteToPrefsConvert mRouteToPrefsConvert =
            new IRouteManager.IRouteToPrefsConvert() {

                // Packs an ISODEP route entry by combining the stored power state, limited to its
                // low six bits, with the route location shifted into bits 8 and up. For the host
                // (0), bits 0x02 and 0x04 are cleared. Example: power state 0x3B with location 1
                // gives 0x13B, while location 0 gives 0x3B & 0xF9 = 0x39.
                private int MifareDesfireRouteSet(int routeLoc) {
                    int defaultMifareDesfireRoute =
                            (mNxpDeviceHost.getDefaultDesfirePowerState() & 0x3F)
                                    | (routeLoc << 0x08);
                    if (routeLoc == 0) {
                        defaultMifareDesfireRoute = defaultMifareDesfireRoute & 0xF9;
                    }
                    if (NfcService.DBG) {
                        Log.d(TAG, "defaultMifareDesfireRoute : " + defaultMifareDesfireRoute);
                    }
                    return defaultMifareDesfireRoute;
                }

                // Uses the same packing and host masking as MifareDesfireRouteSet, but takes the
                // default AID power state; toPrefs uses it for RouteType.AID.
                private int DefaultRouteSet(int routeLoc) {
                    int defaultAidRoute =
                            (mNxpDeviceHost.getDefaultAidPowerState() & 0x3F) | (routeLoc << 0x08);
                    if (routeLoc == 0) {
                        defaultAidRoute = defaultAidRoute & 0xF9;
                    }
                    if (NfcService.DBG) {
                        Log.d(TAG, "DefaultRouteSet defaultAidRoute : " + defaultAidRoute);
                    }
                    return defaultAidRoute;
                }

                // Packs a technology-F entry from the stored power state and the location. Unlike
                // the AID and ISODEP builders, it keeps bits 0x02 and 0x04 for the host, so power
                // 0x3B with location 0 stays 0x3B.
                private int FelicaCLTRouteSet(int routeLoc) {
                    int defaultFelicaCLTRoute =
                            (mNxpDeviceHost.getDefaultFelicaCLTPowerState() & 0x3F)
                                    | (routeLoc << 0x08);
                    if (NfcService.DBG) {
                        Log.d(TAG, "defaultFelicaCLTRoute : " + defaultFelicaCLTRoute);
                    }
                    return defaultFelicaCLTRoute;
                }

                // Packs a technology A/B entry the same way as FelicaCLTRouteSet, with no
                // host-specific masking. Example: power 0x3B with location 2 gives 0x23B.
                private int MifareCLTRouteSet(int routeLoc) {
                    int defaultMifareCLTRoute =
                            (mNxpDeviceHost.getDefaultMifareCLTPowerState() & 0x3F)
                                    | (routeLoc << 0x08);
                    if (NfcService.DBG) {
                        Log.d(TAG, "defaultMifateCLTRoute : " + defaultMifareCLTRoute);
                    }
                    return defaultMifareCLTRoute;
                }

                // Builds the AID entry from the chip's configured default route instead of a
                // chosen location. It uses the same layout and the same host masking as
                // DefaultRouteSet; getDefault returns it for RouteType.AID.
                private int GetDefaultRouteEntry() {
                    int defaultAidRoute = mNxpDeviceHost.getDefaultAidRoute();
                    int defaultAidRouteEntry =
                            (mNxpDeviceHost.getDefaultAidPowerState() & 0x3F)
                                    | (defaultAidRoute << 0x08);
                    if (defaultAidRoute == 0) {
                        defaultAidRouteEntry = defaultAidRouteEntry & 0xF9;
                    }
                    if (NfcService.DBG) {
                        Log.d(TAG, "GetDefaultRouteEntry defaultAidRoute : " + defaultAidRouteEntry);
                    }
                    return defaultAidRouteEntry;
                }

                // Builds the default ISODEP entry from the chip's configured route and power
                // state, masked like GetDefaultRouteEntry when that route is the host.
                private int GetDefaultMifareDesfireRouteEntry() {
                    int defaultMifareDesfireRoute = mNxpDeviceHost.getDefaultDesfireRoute();
                    int defaultMifareDesfireRouteEntry =
                            (mNxpDeviceHost.getDefaultDesfirePowerState() & 0x3F)
                                    | (defaultMifareDesfireRoute << 0x08);
                    if (defaultMifareDesfireRoute == 0) {
                        defaultMifareDesfireRouteEntry = defaultMifareDesfireRouteEntry & 0xF9;
                    }
                    if (NfcService.DBG) {
                        Log.d(TAG, "defaultMifareDesfireRoute : " + defaultMifareDesfireRouteEntry);
                    }
                    return defaultMifareDesfireRouteEntry;
                }

                // Builds the default technology A/B entry from the chip's configured route and
                // power state, with no host masking.
                private int GetDefaultMifateCLTRouteEntry() {
                    int defaultMifareCLTRoute = mNxpDeviceHost.getDefaultMifareCLTRoute();
                    int defaultMifateCLTRouteEntry =
                            (mNxpDeviceHost.getDefaultMifareCLTPowerState() & 0x3F)
                                    | (mNxpDeviceHost.getDefaultMifareCLTRoute() << 0x08);
                    if (NfcService.DBG) {
                        Log.d(TAG, "defaultMifateCLTRoute : " + defaultMifateCLTRouteEntry);
                    }
                    return defaultMifateCLTRouteEntry;
                }

                // Builds the default technology-F entry the same way, from the chip's configured
                // route and power state.
                private int GetDefaultFelicaCLTRouteEntry() {
                    int defaultFelicaCLTRoute = mNxpDeviceHost.getDefaultFelicaCLTRoute();
                    int defaultFelicaCLTRouteEntry =
                            (mNxpDeviceHost.getDefaultFelicaCLTPowerState() & 0x3F)
                                    | (mNxpDeviceHost.getDefaultFelicaCLTRoute() << 0x08);
                    if (NfcService.DBG) {
                        Log.d(TAG, "defaultFelicaCLTRoute : " + defaultFelicaCLTRouteEntry);
                    }
                    return defaultFelicaCLTRouteEntry;
                }

                // Maps the SE to its id (HCE 0, ESE 1, UICC 2, UICC2 4) and packs that id with the
                // power state for the route type. An SE outside these four cases leaves the id at
                // 0. A route type without a case returns the bare id rather than a packed entry.
                // Example: TECH_F with UICC and power state 0x3B gives 0x3B | (2 << 8) = 0x23B.
                @Override
                public int toPrefs(IRouteManager.RouteType routeType, IRouteManager.SE routeLoc) {
                    int routeLocId = 0;
                    switch (routeLoc) {
                        case HCE:
                            routeLocId = 0;
                            break;
                        case ESE:
                            routeLocId = SMART_MX_ID_TYPE;
                            break;
                        case UICC:
                            routeLocId = UICC_ID_TYPE;
                            break;
                        case UICC2:
                            routeLocId = UICC2_ID_TYPE;
                            break;
                    }
                    switch (routeType) {
                        case AID:
                            return DefaultRouteSet(routeLocId);
                        case ISODEP:
                            return MifareDesfireRouteSet(routeLocId);
                        case TECH_AB:
                            return MifareCLTRouteSet(routeLocId);
                        case TECH_F:
                            return FelicaCLTRouteSet(routeLocId);
                    }
                    return routeLocId;
                }

                // Recovers the location by dropping the low eight bits, for example 0x23B >> 8 =
                // 2, and hands it to SE.fromRoute. The route type is not consulted.
                @Override
                public IRouteManager.SE fromPrefs(
                        IRouteManager.RouteType routeType, int prefValue) {
                    return IRouteManager.SE.fromRoute(prefValue >> 8);
                }

                // Returns the chip-configured entry for each route type; a type without a case
                // gets ROUTE_INVALID (0xFF).
                @Override
                public int getDefault(IRouteManager.RouteType routeType) {
                    switch (routeType) {
                        case AID:
                            return GetDefaultRouteEntry();
                        case ISODEP:
                            return GetDefaultMifareDesfireRouteEntry();
                        case TECH_AB:
                            return GetDefaultMifateCLTRouteEntry();
                        case TECH_F:
                            return GetDefaultFelicaCLTRouteEntry();
                    }
                    return ROUTE_INVALID;
                }
            };
    /**
     * Route manager backed by the vendor preferences.
     */
    private IRouteManager.Default mRouteManager =
            new IRouteManager.Default(mVendorPrefs, mRouteToPrefsConvert) {
                // Only RouteType.AID has an effect here. The empty-AID route comes from the
                // adapter's GetDefaultRouteEntry, which prefers PREF_SET_DEFAULT_ROUTE_ID over the
                // chip default. getSelectSE(type) appears only in the debug log.
                // computeAndSetRoutingParameters calls this last, after the protocol and
                // technology entries are set.
                @Override
                public void applyRoute(IRouteManager.RouteType type) {
                    int defaultRoute;
                    defaultRoute = 0;
                    switch (type) {
                        case AID:
                            defaultRoute = mNxpNfcAdapter.GetDefaultRouteEntry();
                            if (NfcService.DBG) Log.d(TAG,
                                "Function :applyRoute --> getSelectSE(type).routeValue() : "
                                        + getSelectSE(type).routeValue()
                                        + " defaultRoute = " + defaultRoute);
                            mNxpDeviceHost.setEmptyAidRoute(defaultRoute);
                            break;
                    }
                }

                // Clears the chip entry type that backs each route type. TECH_AB and TECH_F both
                // issue the same clearRoutingEntry(TECH_ENTRY) call, and route types without a
                // case are ignored.
                @Override
                public void clearRoute(IRouteManager.RouteType type) {
                    switch (type) {
                        case AID:
                            mDeviceHost.clearRoutingEntry(AID_ENTRY);
                            break;
                        case ISODEP:
                            mDeviceHost.clearRoutingEntry(PROTOCOL_ENTRY);
                            break;
                        case TECH_AB:
                        case TECH_F:
                            mDeviceHost.clearRoutingEntry(TECH_ENTRY);
                            break;
                    }
                }
            };

    /**
     * Wires the service to the native layer. The NxpNativeNfcManager receives this object as both
     * of its listeners, and the vendor device host is then taken from
     * NxpNativeNfcManager.getInstance(). The secure element, the extras binder and the adapter
     * binder are also created here.
     */
    public NxpNfcService(Context context, NfcService nfcService) {
        super(context, nfcService);
        mNfcService = nfcService;
        mDeviceHostListener = nfcService;
        mDeviceHost = new NxpNativeNfcManager(context, this, this);
        mNxpDeviceHost = NxpNativeNfcManager.getInstance();
        mSecureElement = new NativeNfcSecureElement(context);
        mNxpExtrasService = new NxpNfcAdapterExtrasService();
        mNxpNfcAdapter = new NxpNfcAdapterService();
    }

    @Override
    public void onNfcServiceInitDone() {
        super.onNfcServiceInitDone();
    }

    /**
     * After the superclass initialization, pushes to the chip, as the preferred SIM slot, the UICC
     * slot last saved by selectUicc, or slot 1 when none is saved.
     */
    @Override
    public void onNfcInitialized() {
        super.onNfcInitialized();
        int uiccId = mPrefs.getInt(PREF_CUR_SELECTED_UICC_ID, SECURE_ELEMENT_UICC_SLOT_DEFAULT);
        mNxpDeviceHost.setPreferredSimSlot(uiccId);
    }

    @Override
    public void onNfcServiceRegister() {
        super.onNfcServiceRegister();
    }

    /**
     * Beyond the superclass work, notifies DeRegisterHostAid. When NfcUtils reports that eSE sleep
     * must be disabled, it informs EseSleepSwitch of the enable and only then calls
     * enableDisableEseSleep.
     */
    @Override
    public void onNfcEnabled() {
        super.onNfcEnabled();
        DeRegisterHostAid.getInstance().onNfcEnable();
        if (NfcUtils.isNeedDisableEseSleep()) {
            Log.i(TAG, "onNfcEnabled()\uff1a--SN100X_chip do disable ese sleep");
            EseSleepSwitch.getInstance().onNfcEnable();
            EseSleepSwitch.getInstance().enableDisableEseSleep();
        }
    }

    /**
     * Runs before NFC is turned off; when NfcUtils requires the eSE sleep handling, EseSleepSwitch
     * is told about the disable.
     */
    @Override
    public void beforeNfcDisable() {
        super.beforeNfcDisable();
        DeRegisterHostAid.getInstance().onNfcEnable();
        if (NfcUtils.isNeedDisableEseSleep()) {
            Log.i(TAG, "beforeNfcDisable()\uff1a--SN100X_chip do disable ese sleep");
            EseSleepSwitch.getInstance().onNfcDisable();
        }
    }

    /**
     * The superclass gets the first chance at each message, and only messages it leaves unhandled
     * reach this switch. Unknown ids return false, so the caller can treat them as unhandled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            // Posted by onSimActive after a delay. It runs task 31, the same task onRecoveryRF
            // logs as an NFC restart, unless mPrefs is null or the "first_boot" preference is
            // true.
            case 101: { // delayed SIM plug-in handling
                if (mPrefs != null && !mPrefs.getBoolean("first_boot", false)) {
                    executeTask(31);
                }
                break;
            }
            // Runs for doReadT4tData. The result goes into the shared bundle before notify, so the
            // woken caller finds it. notify needs mT4tNfcEeObj, which the caller holds until its
            // wait releases it, so the wake-up cannot come before the caller is waiting.
            case MSG_READ_T4TNFCEE: {
                Bundle t4tNfcEeData = (Bundle) msg.obj;
                byte[] fileId = t4tNfcEeData.getByteArray("fileId");
                byte[] readData = mNxpDeviceHost.doReadT4tData(fileId);
                mT4tNfceeReturnBundle.putByteArray("readData", readData);
                synchronized (mT4tNfcEeObj) {
                    mT4tNfcEeObj.notify();
                }
                break;
            }
            // Write counterpart of the read case: the byte count comes from "length", and the
            // status from doWriteT4tData is stored as "writeStatus" before the caller is woken.
            case MSG_WRITE_T4TNFCEE: {
                Bundle T4tNfceeData = (Bundle) msg.obj;
                byte[] fileId = T4tNfceeData.getByteArray("fileId");
                byte[] writeData = T4tNfceeData.getByteArray("writeData");
                int writeLen = T4tNfceeData.getInt("length");
                int writeStatus = mNxpDeviceHost.doWriteT4tData(fileId, writeData, writeLen);
                mT4tNfceeReturnBundle.putInt("writeStatus", writeStatus);
                synchronized (mT4tNfcEeObj) {
                    mT4tNfcEeObj.notify();
                }
                break;
            }
            // Posted by notifyCoreGenericError for status 0xE3.
            case MSG_TXLDO_OVERCORRENT_RECOVERY: {
                mNxpDeviceHost.restartRFDiscovery();
                break;
            }

            // Posted by applySelectSecurityElement, with the chosen SE as msg.obj.
            case 100: { // apply the selected secure element
                handleApplySelectSecurityElement((IRouteManager.SE) msg.obj);
                break;
            }

            default:
                Log.e(TAG, "Unknown message received -- " + TAG);
                return false;
        }

        return true;
    }

    /**
     * Passes the AID route straight to the generic device host.
     */
    @Override
    public boolean routeAid(byte[] aid, int route, int aidInfo, int power) {
        return mDeviceHost.routeAid(aid, route, aidInfo, power);
    }

    @Override
    public DeviceHost getDeviceHost() {
        return mDeviceHost;
    }

    @Override
    public NxpDeviceHost getChipDeviceHost() {
        return mNxpDeviceHost;
    }

    @Override
    public INativeNfcSecureElement getNativeNfcSecureElement() {
        return mSecureElement;
    }

    @Override
    public IBinder getNfcAdapterVendorInterface() {
        return mNxpNfcAdapter;
    }

    @Override
    public String getVendorName() {
        return VENDOR_NAME;
    }

    /**
     * Delegates listen-technology masking to the vendor host's eSE-specific call, passing both
     * masks unchanged.
     */
    @Override
    public boolean doSetListenTechMask(int oldMask, int disableMask) {
        return mNxpDeviceHost.doSetEseListenTechMask(oldMask, disableMask);
    }

    /**
     * Reads the four packed entries from the route manager's prefs. Each protocol entry is split
     * into a location, ((value >> 8) & 0x07), and a power state, (value & 0x3F), for
     * setRoutingEntry; for example, protoRoute 0x13B gives location 1 and power 0x3B. The callers
     * in this class clear the old entries before calling this and commit afterwards.
     */
    @Override
    public void computeAndSetRoutingParameters() {
        int aidRoute = mRouteManager.getPrefsRoute(IRouteManager.RouteType.AID);
        int protoRoute = mRouteManager.getPrefsRoute(IRouteManager.RouteType.ISODEP);
        int techRoute = mRouteManager.getPrefsRoute(IRouteManager.RouteType.TECH_AB);
        int techFRoute = mRouteManager.getPrefsRoute(IRouteManager.RouteType.TECH_F);
        Log.d(TAG, "computeAndSetRoutingParameters aidRoute=" + aidRoute + ", protoRoute="
                + protoRoute + ", techRoute=" + techRoute + ",techFRoute=" + techFRoute);
        mRouteManager.prefs().dump();

        if (NfcService.DBG) {
            Log.d(TAG, "Set Routing Entry");
        }

        // Only for NCI version 0x10: ISO7816 follows the AID entry's location and power state, and
        // T3T gets a host entry with power value 1. Other versions get neither entry.
        if (mDeviceHost.getNciVersion() == 0x10) {
            mNxpDeviceHost.setRoutingEntry(PROTOCOL_ENTRY,
                    NFC_LISTEN_PROTO_ISO7816, (aidRoute >> 8) & 0x07, aidRoute & 0x3F);

            // T3T protocol always routed to the host
            mNxpDeviceHost.setRoutingEntry(PROTOCOL_ENTRY,
                    NFC_LISTEN_PROTO_T3T, 0, 1);
        }

        mNxpDeviceHost.setRoutingEntry(PROTOCOL_ENTRY,
                NFC_LISTEN_PROTO_ISO_DEP, (protoRoute >> 8) & 0x07, protoRoute & 0x3F);
        {
            int AB_route_location = (techRoute >> 8);
            int F_route_location = (techFRoute >> 8);

            // The whole entries are compared, power bits included. A/B and F are merged into one
            // entry with mask 0x07 only when location and power both match; otherwise A/B get mask
            // 0x03 and F gets TECH_TYPE_F (4). Example: 0x23B and 0x23B merge, while 0x23B and
            // 0x239 split even though both point to location 2.
            if (techRoute == techFRoute) {
                // techs A, B and F share one route
                mNxpDeviceHost.setRoutingEntry(TECH_ENTRY, 0x07,
                        AB_route_location, techRoute & 0x3F);
            } else {
                // techs A and B
                mNxpDeviceHost.setRoutingEntry(TECH_ENTRY, 0x03,
                        AB_route_location, techRoute & 0x3F);
                Log.d(TAG, "Set Routing Entry4" + F_route_location + techFRoute);
                mNxpDeviceHost.setRoutingEntry(TECH_ENTRY, TECH_TYPE_F, F_route_location, techFRoute & 0x3F);
            }
        }

        mRouteManager.applyRoute(IRouteManager.RouteType.AID);
    }

    /**
     * On shutdown, this acts only when NfcUtils.isNfcEseApp holds for the current user and the
     * global "cardType" setting equals "cupcard"; a null setting fails that check. In that case it
     * writes 1 to the global "listenMask" setting, clears the AID, protocol and technology entry
     * types, and commits. Otherwise it only logs.
     */
    @Override
    public void onShutDownReceive() {
        super.onShutDownReceive();
        String cardType = Settings.Global
                .getString(mContext.getContentResolver(), "cardType");
        int userId = OplusNfcInjector.getInstance().getUserId();
        if (NfcUtils.isNfcEseApp(userId) && ("cupcard".equals(cardType))) {
            Log.i(TAG, "is wallet and cardType is cupcard, set abf prefs to 1, and disable card emulation.");
            Settings.Global.putInt(mContext.getContentResolver(), "listenMask", 1);
            mDeviceHost.clearRoutingEntry(AID_ENTRY);
            mDeviceHost.clearRoutingEntry(PROTOCOL_ENTRY);
            mDeviceHost.clearRoutingEntry(TECH_ENTRY);
            mDeviceHost.commitRouting();
        } else {
            Log.i(TAG, "not wallet or cardType is not cupcard | eidcard, do nothing.");
        }
    }

    @Override
    public IRouteManager getRouteManager() {
        return mRouteManager;
    }

    /**
     * Null input returns false without touching the adapter. Otherwise the adapter's setConfig
     * runs with a null package name, so its access check or admin permission applies to the
     * calling context, and only TRANSIT_SETCONFIG_STAT_SUCCESS (0) counts as success.
     */
    @Override
    public boolean setRfConfig(String config) {
        if (config == null) {
            Log.w(TAG, "setRfConfig configStr = null");
            return false;
        }
        int result = mNxpNfcAdapter.setConfig(config, null);
        if (result == TRANSIT_SETCONFIG_STAT_SUCCESS) {
            Log.d(TAG, "set Rfconfig success");
            return true;
        } else {
            Log.d(TAG, "set Rfconfig failed");
            return false;
        }
    }

    /**
     * Builds display names from the active SE ids: 1 adds "Embedded SE", and 2 adds "SIM1" only
     * for the SIM menu or when containerType is 2 and opStatus is 1. Other ids are skipped. "HCE"
     * is appended last in every case, so the list is never empty, even when the chip returns null.
     * Example: ids {1, 2}, forTypeSIMMenu false and containerType 0 give [Embedded SE, HCE].
     */
    @Override
    public ArrayList<String> getAvailableSeList(boolean forTypeSIMMenu, int containerType,
                                                int opStatus) {
        int[] seList = mNxpDeviceHost.doGetActiveSecureElementList();
        Log.d(TAG, "getAvailableSeList() called with: routeId = [" + containerType +
                "], event = [" + opStatus + "], " + Arrays.toString(seList));
        ArrayList<String> outputList = new ArrayList<>();

        if (seList != null) {
            for (int i: seList) {
                if (i == SMART_MX_ID_TYPE) {
                    outputList.add("Embedded SE");
                } else if (i == UICC_ID_TYPE) {
                    if (forTypeSIMMenu || (containerType == 2 && opStatus == 1)) {
                        outputList.add("SIM1");
                    }
                }
            }
        }
        outputList.add("HCE");
        Log.d(TAG, "xxx = " + outputList);
        return outputList;
    }

    /**
     * Defers the work as message 100, whose handleMessage case calls
     * handleApplySelectSecurityElement; the inline flag is only logged.
     */
    @Override
    public void applySelectSecurityElement(IRouteManager.SE se, boolean inline) {
        Log.i(TAG, "applySelectSecurityElement() called with: se = [" + se + "], init = [" + inline + "]");
        mHandler.sendMessage(mHandler.obtainMessage(100, se));
    }

    /**
     * Does nothing unless NFC is on. The AID routing manager is told its table is cleared, the
     * AID, ISODEP and technology entries are cleared, and card emulation re-registers. Every route
     * type is then stored for se before computeAndSetRoutingParameters reads those prefs, and the
     * commit comes last. Running the compute step before the prefs are written would push the
     * previous choice to the chip.
     */
    public void handleApplySelectSecurityElement(IRouteManager.SE se) {
        if (OplusNfcInjector.getInstance().getState() != NfcAdapter.STATE_ON) {
            return;
        }
        if (mAidRoutingManager != null) {
            mAidRoutingManager.onNfccRoutingTableCleared();
        }
        mRouteManager.clearRoute(IRouteManager.RouteType.AID);
        mRouteManager.clearRoute(IRouteManager.RouteType.ISODEP);
        mRouteManager.clearRoute(IRouteManager.RouteType.TECH_AB);
        mCardEmulationManager.onNfcEnabled();
        mRouteManager.setAllRouteToPrefs(se);
        computeAndSetRoutingParameters();
        OplusNfcInjector.getInstance().commitRouting(false);
    }

    /**
     * The SIM id is only logged. The work is posted as message 101 after
     * NfcUtils.SIM_PLUGIN_DELAY_TIME milliseconds.
     */
    @Override
    public void onSimActive(int si) {
        Log.d(TAG, "onSimActive() called with: simId = [" + si + "]");
        Message msg = mHandler.obtainMessage();
        long delay = NfcUtils.SIM_PLUGIN_DELAY_TIME; // ms
        msg.what = 101;
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Reports the activation to NfcService as a type A host card emulation activation, and only on
     * HCE-capable devices; onSeListenDeactivated mirrors this.
     */
    @Override
    public void onSeListenActivated() {
        if (mIsHceCapable) {
            mNfcService.onHostCardEmulationActivated(TECH_TYPE_A);
        }
    }

    @Override
    public void onSeListenDeactivated() {
        if (mIsHceCapable) {
            mNfcService.onHostCardEmulationDeactivated(TECH_TYPE_A);
        }
    }

    public boolean setFirmwareExitFrameTable(List<ExitFrame> exitFrames, int protectFrameSize) {
        return false;
    }

    /**
     * Posts message 59, with no payload, to the vendor handler.
     */
    @Override
    public void onSeInitialized() {
        mVendorNfcserviceHandler.sendMessage(mVendorNfcserviceHandler.
                obtainMessage(59, null));
    }

    @Override
    public void notifyTagAbort() {
        maybeDisconnectTarget();
    }

    /**
     * Uses the event code itself as the message id on the vendor handler, so these codes share an
     * id space with the other messages posted there.
     */
    @Override
    public void onScrNotifyEvents(int pEvent) {
        mVendorNfcserviceHandler.sendMessage(mVendorNfcserviceHandler.
                obtainMessage(pEvent, null));
    }

    /**
     * Restarts NFC through task 31 and, when a recorder factory exists, records a "recovery_rf"
     * switch event.
     */
    @Override
    public void onRecoveryRF() {
        Log.d(TAG, "onRecoveryRF: restart nfc");
        executeTask(31);
        if (mNfcRecorderFactory != null) {
            mNfcRecorderFactory.nfcProcessSwitchEvent("recovery_rf", "recovery_rf", 0);
        }
    }

    /**
     * Sends the AID and the package bytes to the vendor handler as a two-element array, and to
     * NfcStackEventDispatcher as a three-element array with null in the middle slot. packageName
     * must not be null, since getBytes is called on it; the bytes use the platform default
     * charset.
     */
    @Override
    public void onNotifyRFSelectApplet(byte[] aid, String packageName) {
        Log.i(TAG, "onNotifyRFSelectApplet .....");
        byte[][] rfenvet = new byte[][] {aid, packageName.getBytes(Charset.defaultCharset())};
        mVendorNfcserviceHandler.sendMessage(mVendorNfcserviceHandler.
                obtainMessage(MSG_RF_SELECT_APPLET_EVENT, rfenvet));

        byte[][] dispathbyte = new byte[][] {aid, null,
                packageName.getBytes(Charset.defaultCharset())};
        NfcStackEventDispatcher.getInstance().notifyRFSelectApplet(dispathbyte);
    }

    /**
     * Handles chip log data as a hex string; len is only logged and null data is ignored. Data
     * matching the fixed pattern checks goes to dpdCount when the RUS_DPD_FEATURE_NAME feature
     * exists and is enabled, and is dropped otherwise; all other data goes to dpdRecordIfNeed. The
     * exact-match check applies only outside the CN region, while the prefix checks apply
     * everywhere.
     */
    @Override
    public void onNotifyNoDpdLog(int len, byte[] p_data) {
        if (p_data != null) {
            Log.i(TAG, "onNotifyNoDpdLog: data_len=" + len);
            String hex_data  = CplcUtils.toHexString(p_data);
            if (hex_data != null) {
                Log.d(TAG, "onNotifyNoDpdLog: p_data=" + hex_data);
                if ((!NfcUtils.isRegionCN() ? (("010400000400").equals(hex_data)): false) || hex_data.startsWith("6F2E") || hex_data.startsWith("0108") || hex_data.startsWith("0204")) {
                    NfcFeature nfcFeature = NfcFeatureManager.getInstance().getFeature(RUS_DPD_FEATURE_NAME);
                    if (nfcFeature != null && nfcFeature.isEnable()) {
                        NfcDpdCountRecorder.getInstance().dpdCount(hex_data);
                    } else {
                        Log.i(TAG, "DPD Feature is null or disable");
                    }
                } else {
                    NfcDpdCountRecorder.getInstance().dpdRecordIfNeed(hex_data);
                }
            }
        }
    }

    /**
     * Only 242 is acted on: it is posted as MSG_EFDM_EVT_TIMEOUT and passed to the dispatcher.
     * Every other value is only logged.
     */
    @Override
    public void onNotifyEfdmEvt(int efdmEvt) {
        Log.e(TAG, " Broadcasting EFDM evt efdmEvt" + efdmEvt);
        if (efdmEvt == 242) { // card emulation field timeout
            mVendorNfcserviceHandler.sendMessage(mVendorNfcserviceHandler.
                    obtainMessage(MSG_EFDM_EVT_TIMEOUT, null));
            NfcStackEventDispatcher.getInstance().notifyEfdmEvtTimeout(efdmEvt);
        }
    }

    /**
     * Maps 33 and 34 to the timeout and not-supported messages; other values are only logged.
     */
    @Override
    public void onNotifySrdEvt(int srdEvt) {
        Log.e(TAG, " Broadcasting SRD evt" +srdEvt);
        if (srdEvt == 33) { // SRD timeout
            mVendorNfcserviceHandler.sendMessage(mVendorNfcserviceHandler.
                    obtainMessage(MSG_SRD_EVT_TIMEOUT, null));

        } else if (srdEvt == 34) { // SRD feature not supported
            mVendorNfcserviceHandler.sendMessage(mVendorNfcserviceHandler.
                    obtainMessage(MSG_SRD_EVT_FEATURE_NOT_SUPPORT, null));

        }
    }

    @Override
    public int getTagProtocol() {
        return mTagProtocol;
    }

    /**
     * Keeps only mStatus, for getTagProtocol; hciRet and seId are ignored.
     */
    @Override
    public void onNotifyHciEvent(int hciRet, int mStatus, byte[] seId) {
        mTagProtocol = mStatus;
        return;
    }

    /**
     * Returns ROUTE_INVALID (0xFF) when the polling mode switch is unsupported. Otherwise it picks
     * one of four RF parameter sets, by chip family and by normal or lpcd mode, applies it
     * persistently through the adapter's changeRfParams and returns that result. That call
     * enforces user permissions in the calling context.
     */
    @Override
    public int doNormalPollingMode(boolean bNormalMode) {
        int result = 0;
        if (NfcService.DBG) {
            Log.d(TAG, "doNormalPollingMode normal_mode = " + bNormalMode);
        }
        if (!NfcUtils.isSupportPollingModeSwitch()) {
            if (NfcService.DBG) {
                Log.d(TAG, "isSupportPollingModeSwitch dont support !!! ");
            }
            return ROUTE_INVALID;
        }
        if (NfcChipManager.isNxpPN55XChip()) {
            if (bNormalMode) {
                byte parameter[] = NfcUpdateConfigUtil.getInstance().getConfParamByte(PN557_NORMAL_MODE_FILE);
                result = mNxpNfcAdapter.changeRfParams(parameter, true);
            } else {
                byte parameter[] = NfcUpdateConfigUtil.getInstance().getConfParamByte(PN557_LPCD_MODE_FILE);
                result = mNxpNfcAdapter.changeRfParams(parameter, true);
            }
        } else {
            if (bNormalMode) {
                byte parameter[] = NfcUpdateConfigUtil.getInstance().getConfParamByte(SN100_NORMAL_MODE_FILE);
                result = mNxpNfcAdapter.changeRfParams(parameter, true);
            } else {
                byte parameter[] = NfcUpdateConfigUtil.getInstance().getConfParamByte(SN100_LPCD_MODE_FILE);
                result = mNxpNfcAdapter.changeRfParams(parameter, true);
            }
        }
        return result;
    }

    /**
     * Passes the debug data and its length on to NfcStackEventDispatcher.
     */
    @Override
    public void onLxDebugConfigData(int dataLen, byte[] data) {
        if (NfcService.DBG) {
            Log.d(TAG, "onLxDebugConfigData");
        }
        Bundle mbundle = new Bundle();
        mbundle.putByteArray("LxDbgData", data);
        mbundle.putInt("length", dataLen);

        NfcStackEventDispatcher.getInstance().notifyLxDebugConfigData(dataLen, data);
    }

    @Override
    public void onHwErrorReported() {
        mNfcService.onHwErrorReported();
    }

    @Override
    public void onPollingLoopDetected(List<PollingFrame> frames) {
        mNfcService.onPollingLoopDetected(frames);
    }

    /**
     * Any status other than 0xE3 is ignored.
     */
    @Override
    public void notifyCoreGenericError(int status) {
        if (status == STATE_TXLDO_OVERCORRENT_ERROR) {
            mVendorNfcserviceHandler.sendMessage(mVendorNfcserviceHandler.obtainMessage(MSG_TXLDO_OVERCORRENT_RECOVERY, null));
        }
    }

    @Override
    public String getUnionPayChipInfo() {
        return "02";
    }

    @Override
    public void onEndpointRemoved(int handle) {
        Log.d(TAG, "onEndpointRemoved() - Deactivation reason is " + handle);
    }

    /**
     * From here through onEeUpdated, generic listener callbacks are relayed unchanged to the
     * NfcService held in mDeviceHostListener.
     */
    @Override
    public void onRemoteEndpointDiscovered(DeviceHost.TagEndpoint tag) {
        mDeviceHostListener.onRemoteEndpointDiscovered(tag);
    }

    @Override
    public void onHostCardEmulationActivated(int technology) {
        mDeviceHostListener.onHostCardEmulationActivated(technology);
    }

    @Override
    public void onHostCardEmulationData(int technology, byte[] data) {
        mDeviceHostListener.onHostCardEmulationData(technology, data);
    }

    @Override
    public void onHostCardEmulationDeactivated(int technology) {
        mDeviceHostListener.onHostCardEmulationDeactivated(technology);
    }

    @Override
    public void onRemoteFieldActivated() {
        mDeviceHostListener.onRemoteFieldActivated();
    }

    @Override
    public void onRemoteFieldDeactivated() {
        mDeviceHostListener.onRemoteFieldDeactivated();
    }

    /**
     * The transaction is forwarded first and then parsed by NciParser.
     */
    @Override
    public void onNfcTransactionEvent(byte[] aid, byte[] data, String evtSrc) {
        mDeviceHostListener.onNfcTransactionEvent(aid, data, evtSrc);
        NciParser.getInstance().parseHciData(aid, data);
    }

    @Override
    public void onEeUpdated() {
        mDeviceHostListener.onEeUpdated();
    }

    /**
     * Card emulation is told of the firmware-side disable, along with the frame passed in, and
     * then the observe-mode state hook runs with false; in this class that hook has an empty body.
     */
    @Override
    public void onObserveModeDisabledInFirmware(PollingFrame pollFrame) {
        mCardEmulationManager.onObserveModeDisabledInFirmware(pollFrame);
        onObserveModeStateChanged(false);
    }

    @Override
    public void onObserveModeEnabledInFirmware() {
        onObserveModeStateChanged(true);
    }

    /**
     * The callbacks from here to the end of the outer class have empty bodies, so these events are
     * accepted and dropped.
     */
    @Override
    public void onCommandTimeout() {}

    @Override
    public void onEeListenActivated(boolean isActivated) {}

    @Override
    public void onObserveModeStateChanged(boolean enable) {}

    @Override
    public void onRestartRfDiscovery() {}

    @Override
    public void onRfDiscoveryEvent(boolean isDiscoveryStarted) {}

    @Override
    public void onSeSelected(int type) {}

    @Override
    public void onTagRfDiscovered(boolean discovered) {}

    @Override
    public void onVendorSpecificEvent(int gid, int oid, byte[] payload) {}

    @Override
    public void onWlcStopped(int wpt_end_condition) {}

    /**
     * Binder behind getNfcAdapterVendorInterface. Most calls enforce user permissions first. Where
     * a call checks isNfcEnabled, a disabled adapter leads to a quiet return, a default value or a
     * RemoteException, depending on the call. Several calls take the mNfcService lock to serialize
     * with other service work.
     */
    final class NxpNfcAdapterService extends INxpNfcAdapter.Stub {

        @Override
        public INxpNfcAdapterExtras getNxpNfcAdapterExtrasInterface() {
            return mNxpExtrasService;
        }

        /**
         * Stores a packed ISODEP entry under PREF_MIFARE_DESFIRE_PROTO_ROUTE_ID in vendor prefs;
         * this method does not call the chip. UICC2 (4) is rejected. Location 1 maps to 0x100 and
         * location 2 to 0x200. The power bits start from the stored power state only when
         * onPowerState is set; off adds 0x02 and battery-off adds 0x04. Example, NCI 2.0, power
         * 0x3B, all three flags, location 1: (0x3B & 0x39) | 1 = 0x39, then | 0x06 = 0x3F, giving
         * 0x13F. For location 0 the result is 0x3F & 0x11 = 0x11.
         */
        @Override
        public void MifareDesfireRouteSet(int routeLoc, boolean onPowerState,
                                          boolean offPowerState, boolean BatOffPowerState)
                throws RemoteException {
            NfcPermissions.enforceUserPermissions(mContext);

            if (routeLoc == UICC2_ID_TYPE) {
                throw new RemoteException("UICC2 is not supported");
            }

            int uiccId =
                    (routeLoc & 0x07) == 0x04 ? 0x0300 : (routeLoc & 0x07) == 0x02 ? 0x0200 : (routeLoc & 0x07) == 0x01 ? 0x0100 : 0x0000;
            int powerStateMask = 0x39;
            int defaultRoute = 0x11;
            int mifareRouteEntry = 0;

            // NCI version 0x10 uses power mask 0x1F and host mask 0xE9 in place of 0x39 and 0x11.
            if (mDeviceHost.getNciVersion() == 0x10) {
                powerStateMask = 0x1F;
                defaultRoute = 0xE9;
            }
            if (onPowerState) {
                mifareRouteEntry = (mNxpDeviceHost.getDefaultDesfirePowerState() & powerStateMask) | 0x01;
            }
            if (offPowerState) {
                mifareRouteEntry = mifareRouteEntry | 0x02;
            }
            if (BatOffPowerState) {
                mifareRouteEntry = mifareRouteEntry | 0x04;
            }
            mifareRouteEntry = uiccId | mifareRouteEntry;

            if (routeLoc == 0) {
                mifareRouteEntry = mifareRouteEntry & defaultRoute;
            }

            Log.i(TAG, "MifareDesfireRouteSet : " + mifareRouteEntry);

            mVendorPrefsEditor = mVendorPrefs.edit();
            mVendorPrefsEditor.putInt("PREF_MIFARE_DESFIRE_PROTO_ROUTE_ID", mifareRouteEntry);
            mVendorPrefsEditor.commit();
            Log.i(TAG, "MifareDesfireRouteSet function in");

        }

        /**
         * Uses the same flag handling as the ISODEP setter, but with a fixed 0x39 power mask for
         * every NCI version, the 0x0800 technology A/B flag and no host masking. The entry goes to
         * PREF_MIFARE_CLT_ROUTE_ID. Example: location 2, on and off set, power 0x3B: 0x39 | 1 | 2
         * = 0x3B, then 0x3B | 0x200 | 0x800 = 0xA3B.
         */
        @Override
        public void MifareCLTRouteSet(int routeLoc, boolean onPowerState,
                                      boolean offPowerState, boolean BatOffPowerState)
                throws RemoteException {
            NfcPermissions.enforceUserPermissions(mContext);

            if (routeLoc == UICC2_ID_TYPE) {
                throw new RemoteException("UICC2 is not supported");
            }

            int uiccId =
                    (routeLoc & 0x07) == 0x04 ? 0x0300 : (routeLoc & 0x07) == 0x02 ? 0x0200 : (routeLoc & 0x07) == 0x01 ? 0x0100 : 0x0000;
            int MifareCLTRouteEntryTech = 0x0800; // NCI 2.0 techAB
            int mifareCLTRouteEntry = 0;
            if (onPowerState) {
                mifareCLTRouteEntry =
                        (mNxpDeviceHost.getDefaultMifareCLTPowerState() & 0x39) | 0x01;
            }
            if (offPowerState) {
                mifareCLTRouteEntry = mifareCLTRouteEntry | 0x02;
            }
            if (BatOffPowerState) {
                mifareCLTRouteEntry = mifareCLTRouteEntry | 0x04;
            }
            mifareCLTRouteEntry = uiccId | mifareCLTRouteEntry | MifareCLTRouteEntryTech;

            Log.i(TAG, "MifareCLTRouteSet : " + mifareCLTRouteEntry);
            mVendorPrefsEditor = mVendorPrefs.edit();
            mVendorPrefsEditor.putInt("PREF_MIFARE_CLT_ROUTE_ID", mifareCLTRouteEntry);
            mVendorPrefsEditor.commit();
        }

        /**
         * Technology-F variant with power mask 0x1F and flag 0x2000, stored under
         * PREF_FELICA_CLT_ROUTE_ID. Example: location 1, only onPowerState set, power 0x3B: (0x3B
         * & 0x1F) | 1 = 0x1B, then | 0x100 | 0x2000 = 0x211B.
         */
        @Override
        public void NfcFRouteSet(int routeLoc, boolean onPowerState,
                                 boolean offPowerState, boolean BatOffPowerState)
                throws RemoteException {
            NfcPermissions.enforceUserPermissions(mContext);

            if (routeLoc == UICC2_ID_TYPE) {
                throw new RemoteException("UICC2 is not supported");
            }

            int uiccId =
                    (routeLoc & 0x07) == 0x04 ? 0x0300 : (routeLoc & 0x07) == 0x02 ? 0x0200 : (routeLoc & 0x07) == 0x01 ? 0x0100 : 0x0000;
            int felicaCLTRouteEntryTech = 0x2000; // NCI 2.0 techFA
            int felicaCLTRouteEntry = 0;
            if (onPowerState) {
                felicaCLTRouteEntry =
                        (mNxpDeviceHost.getDefaultFelicaCLTPowerState() & 0x1F) | 0x01;
            }
            if (offPowerState) {
                felicaCLTRouteEntry = felicaCLTRouteEntry | 0x02;
            }
            if (BatOffPowerState) {
                felicaCLTRouteEntry = felicaCLTRouteEntry | 0x04;
            }
            felicaCLTRouteEntry = uiccId | felicaCLTRouteEntry | felicaCLTRouteEntryTech;

            Log.i(TAG, "NfcFRouteSet : " + felicaCLTRouteEntry);
            mVendorPrefsEditor = mVendorPrefs.edit();
            mVendorPrefsEditor.putInt("PREF_FELICA_CLT_ROUTE_ID", felicaCLTRouteEntry);
            mVendorPrefsEditor.commit();
        }

        /**
         * Returns null when NFC is off or the chip gives no list; pkg is unused.
         */
        @Override
        public int[] getActiveSecureElementList(String pkg) throws RemoteException {
            int[] UiccMgrList = null;
            if (isNfcEnabled()) {
                UiccMgrList = mNxpDeviceHost.doGetActiveSecureElementList();
            }

            if (null == UiccMgrList) {
                Log.e(TAG, "Array List is null.");
                return null;
            }

            for (int i = 0; i < UiccMgrList.length; i++) {
                Log.d(TAG, "Active element = " + UiccMgrList[i]);
            }

            return UiccMgrList;
        }

        /**
         * Makes no permission check, and pkg is matched case-sensitively.
         */
        public int getReaderMode(String pkg) {
            int reader_mode_status = SE_READER_TYPE_INAVLID;

            if (pkg != null && !pkg.isEmpty()) {
                if (pkg.equals("MPOS")) { //returns 1 for an MPOS reader
                    reader_mode_status = SE_READER_TYPE_MPOS;
                } else if (pkg.equals("MFC")) //returns 2 for an MFC reader
                {
                    reader_mode_status = SE_READER_TYPE_MFC;
                }
            }
            //returns zero for an invalid reader type
            return reader_mode_status;
        }

        /**
         * Returns false without asking the chip when NFC is off; the query itself runs under the
         * mNfcService lock.
         */
        @Override
        public boolean mPOSGetReaderMode(String pkg) throws RemoteException {
            NfcPermissions.enforceUserPermissions(mContext);
            boolean reader_mode_status = false;
            if (!isNfcEnabled()) {
                return reader_mode_status;
            }
            synchronized (mNfcService) {
                reader_mode_status = mNxpDeviceHost.mposGetReaderMode();
            }
            return reader_mode_status;
        }

        /**
         * Acts only while the adapter state is ON, and under the mNfcService lock; the IBinder
         * argument is unused. Both branches change the technologies and then run
         * applyRouting(true). The only difference between them is that when pollTech and
         * listenTech are both 255, a NoSuchElementException is caught and logged.
         */
        @Override
        public void changeDiscoveryTech(IBinder b, int pollTech, int listenTech) {
            NfcPermissions.enforceUserPermissions(mContext);
            synchronized (mNfcService) {
                if (OplusNfcInjector.getInstance().getState() == NfcAdapter.STATE_ON) {
                    if (NfcService.DBG) {
                        Log.d(TAG, "changeDiscoveryTech. pollTech : 0x" + Integer.toHexString(pollTech)
                                + ", listenTech : 0x" + Integer.toHexString(listenTech));
                    }

                    // if polling and listening technologies are disabled, stop discovery
                    if ((pollTech == 255) && (listenTech == 255)) {
                        try {
                            mNxpDeviceHost.doChangeDiscoveryTech(pollTech, listenTech);
                        } catch (NoSuchElementException e) {
                            Log.e(TAG, "Change Tech Binder was never registered.");
                        }
                    } else {
                        // Otherwise re-enable discovery and adjust polling / listening
                        mNxpDeviceHost.doChangeDiscoveryTech(pollTech, listenTech);
                    }
                    if (NfcService.DBG) {
                        Log.d(TAG, "applyRouting #15");
                    }
                    applyRouting(true);
                } else {
                    if (NfcService.DBG) {
                        Log.d(TAG, "changeDiscoveryTech. NFC is not enabled");
                    }
                }
            }
        }

        /**
         * Returns silently when NFC is off; readerType is passed through and pkg is unused.
         * startPoll below follows the same rule.
         */
        @Override
        public void stopPoll(String pkg, int readerType) {
            NfcPermissions.enforceUserPermissions(mContext);
            if (!isNfcEnabled()) {
                return;
            }
            synchronized (mNfcService) {
                mNxpDeviceHost.stopPoll(readerType);
            }
        }

        //start discovery on the DH (for polling)
        @Override
        public void startPoll(String pkg) {
            NfcPermissions.enforceUserPermissions(mContext);
            if (!isNfcEnabled()) {
                return;
            }
            synchronized (mNfcService) {
                mNxpDeviceHost.startPoll();
            }
        }

        public int nfcSelfTest(int selftestType) {
            NfcPermissions.enforceUserPermissions(mContext);
            NfcPermissions.enforceAdminPermissions(mContext);
            Log.i(TAG, "doNfcSelfTest type ENter : " + selftestType);
            int testResponse = ROUTE_INVALID;
            return testResponse;
        }

        /**
         * Converts the integer through SE.fromRoute and stores it with the route manager for
         * ISODEP. The setters for AID, TECH_F and TECH_AB below do the same for their route types.
         */
        @Override
        public void MifareDesfireRouteSet(int modeVal) {
            NfcPermissions.enforceUserPermissions(mContext);
            int route_val = modeVal;
            mRouteManager.setRoute(IRouteManager.RouteType.ISODEP, IRouteManager.SE.fromRoute(route_val));
        }

        @Override
        public void DefaultRouteSet(int modeVal) {
            NfcPermissions.enforceUserPermissions(mContext);
            int route_val = modeVal;
            mRouteManager.setRoute(IRouteManager.RouteType.AID, IRouteManager.SE.fromRoute(route_val));
        }

        public void FelicaCLTRouteSet(int modeVal) {
            NfcPermissions.enforceUserPermissions(mContext);
            int route_val = modeVal;
            mRouteManager.setRoute(IRouteManager.RouteType.TECH_F, IRouteManager.SE.fromRoute(route_val));
        }

        @Override
        public void MifareCLTRouteSet(int modeVal) {
            NfcPermissions.enforceUserPermissions(mContext);
            int route_val = modeVal;
            mRouteManager.setRoute(IRouteManager.RouteType.TECH_AB, IRouteManager.SE.fromRoute(route_val));
        }

        /**
         * @param routeLoc can be DH, HCE, UICC1, UICC2, Embedd SE
         * @param onPowerState whether to switch the route on power
         * @param offPowerState whether to switch the route off power
         * @param BatOffPowerState whether to switch the route off battery
         */
        @Override
        public void DefaultRouteSet(int routeLoc, boolean onPowerState, boolean offPowerState,
                                    boolean BatOffPowerState) throws RemoteException {
            NfcPermissions.enforceUserPermissions(mContext);

            if (routeLoc == UICC2_ID_TYPE) {
                throw new RemoteException("UICC2 is not supported");
            }

            // Host routing (0) is refused on devices without HCE support; this check runs after
            // the UICC2 check.
            if (routeLoc == 0 && !mIsHceCapable) {
                throw new RemoteException("HCE is not supported");
            }

            // Packs the entry the same way as the ISODEP setter. Example, NCI 1.0, power 0x3B,
            // only onPowerState, location 0: (0x3B & 0x1F) | 1 = 0x1B, then 0x1B & 0xE9 = 0x09.
            int uiccId =
                    (routeLoc & 0x07) == 0x04 ? 0x0300 : (routeLoc & 0x07) == 0x02 ? 0x0200 : (routeLoc & 0x07) == 0x01 ? 0x0100 : 0x0000;
            int powerStateMask = 0x39;
            int defaultRoute = 0x11;
            int defaultRouteEntry = 0;

            if (mDeviceHost.getNciVersion() == 0x10) {
                powerStateMask = 0x1F;
                defaultRoute = 0xE9;
            }

            if (onPowerState) {
                defaultRouteEntry = (mNxpDeviceHost.getDefaultAidPowerState() & powerStateMask) | 0x01;
            }
            if (offPowerState) {
                defaultRouteEntry = defaultRouteEntry | 0x02;
            }
            if (BatOffPowerState) {
                defaultRouteEntry = defaultRouteEntry | 0x04;
            }

            defaultRouteEntry = uiccId | defaultRouteEntry;

            if (routeLoc == 0) {
                defaultRouteEntry = defaultRouteEntry & defaultRoute;
            }

            Log.i(TAG, "DefaultRouteSet : " + defaultRouteEntry);

            // Writes only when the entry differs from the stored one; when nothing is stored, the
            // comparison uses the default from GetDefaultRouteEntry. With NFC on, the AID table is
            // cleared and rebuilt through onRoutingTableChanged while mIsRouteForced is true. With
            // NFC off, only the pref changes.
            if (mVendorPrefs.getInt("PREF_SET_DEFAULT_ROUTE_ID", GetDefaultRouteEntry())
                    != defaultRouteEntry) {
                mVendorPrefsEditor = mVendorPrefs.edit();
                mVendorPrefsEditor.putInt("PREF_SET_DEFAULT_ROUTE_ID", defaultRouteEntry);
                mVendorPrefsEditor.commit();
                if (isNfcEnabled()) {
                    mIsRouteForced = true;
                    mAidRoutingManager.onNfccRoutingTableCleared();
                    mDeviceHost.clearRoutingEntry(AID_ENTRY);
                    mCardEmulationManager.onRoutingTableChanged();
                    mIsRouteForced = false;
                }
            }
        }

        /**
         * Prefers the stored PREF_SET_DEFAULT_ROUTE_ID; a missing key and a stored 0xFF both fall
         * through to the chip default. That default is packed as power & 0x3F with the route in
         * bits 8 and up, and bits 0x02 and 0x04 are cleared for the host. Example: no pref, route
         * 0 and power 0x3F give 0x39.
         */
        @Override
        public int GetDefaultRouteEntry() {

            int prefDefRoute =
                    mVendorPrefs.getInt("PREF_SET_DEFAULT_ROUTE_ID", ROUTE_INVALID);

            //If non default route id not set and load from config
            if (prefDefRoute != ROUTE_INVALID) {
                return prefDefRoute;
            }
            int defaultAidRoute = mNxpDeviceHost.getDefaultAidRoute();
            int defaultAidRouteEntry =
                    (mNxpDeviceHost.getDefaultAidPowerState() & 0x3F) | (defaultAidRoute << 0x08);
            if (defaultAidRoute == 0) {
                defaultAidRouteEntry = defaultAidRouteEntry & 0xF9;
            }
            if (NfcService.DBG) {
                Log.d(TAG, "GetDefaultRouteEntry defaultAidRoute : " + defaultAidRouteEntry
                        + "\u3000\uff1b\u3000routeLoc = " + defaultAidRoute);
            }
            return defaultAidRouteEntry;
        }

        /*****************************************************************
         ** Function            getFWVersion
         **
         ** params              void
         ** Returns             ResCode  : byte array containing
         **                                firmware version for nfc chip
         **
         *****************************************************************/
        public byte[] getFWVersion() {
            Log.i(TAG, "Starting getFwVersion");
            // Reorders the three low bytes of the packed value: bits 8-15 first, then bits 0-7,
            // then bits 16-23. Example: 0x123456 gives {0x34, 0x56, 0x12}. This method makes no
            // permission check.
            int fwVersionRes = mNxpDeviceHost.getFWVersion();
            byte[] fwVersion = new byte[]{(byte) ((fwVersionRes & 0xff00) >> 8),
                    (byte) (fwVersionRes & 0x00ff), (byte) ((fwVersionRes & 0xff0000) >> 16)};
            Log.i(TAG, "Firmware version is 0x" + fwVersion[0] + " 0x" + fwVersion[1]);

            return fwVersion;
        }

        /*****************************************************************
         ** Function            WaitForAdapterChange
         **
         ** params              void
         ** Returns             void
         **
         *****************************************************************/
        private void WaitForAdapterChange() {
            // Waits at most 5000 ms on the restart lock. Any exception, including an interruption,
            // is logged and swallowed, so the caller continues either way.
            try {
                //get the lock for NFC changes
                Object lock = getRestartNfcLock();
                //Wait for the END NFC intent
                synchronized (lock) {
                    lock.wait(5000);
                }
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }

        /******************************************************************
         ** Function            readerPassThruMode
         **
         ** params              pattern: type of the pattern
         **                     modulation: modulation settings
         ** Returns:            ResCode  : byte array containing the list
         **                     of mNxpDeviceHost type supported
         **
         *****************************************************************/
        @Override
        public byte[] readerPassThruMode(byte pattern, byte modulation) {
            NfcPermissions.enforceUserPermissions(mContext);
            Log.i(TAG, "Reader pass through mode request: 0x" + pattern + " with modulation: 0x" + modulation);
            return mNxpDeviceHost.readerPassThruMode(pattern, modulation);
        }

        /*****************************************************************
         ** Function            transceiveAppData
         **
         ** params              data: data to transceive
         ** Returns             response data
         **
         *****************************************************************/
        @Override
        public byte[] transceiveAppData(byte[] data) {
            NfcPermissions.enforceUserPermissions(mContext);
            Log.i(TAG, "Transceive requested on reader pass through mode");
            return mNxpDeviceHost.transceiveAppData(data);
        }

        /*****************************************************************
         ** Function            setConfig
         **
         ** params              configStr: config string to e set
         ** Returns             ResCode: status of executions
         **
         *****************************************************************/
        @Override
        public int setConfig(String configStr, String pkg) {
            Log.e(TAG, "Setting configs for Transit");
            // Callers that pass the app access check skip the permission step; all other callers
            // must hold admin permission.
            if (OplusNfcInjector.getInstance().mNfcAppAccessControl.checkPackageAccess()) {
                if (NfcService.DBG) {
                    Log.d(TAG, "access NFC successed");
                }
            } else {
                NfcPermissions.enforceAdminPermissions(mContext);
            }
            OutputStreamWriter storageWriter = null;
            OutputStreamWriter nfcManagerWriter = null;
            // A non-null config is written in full to both files and, when NFC is on, pushed to
            // the chip with setTransitConfig. Any exception closes whichever writers exist and
            // returns TRANSIT_SETCONFIG_STAT_FAILED (255).
            if (configStr != null) {
                File storeFile = new File("/data/nfc/libnfc-nxpTransit.conf");
                File nfcManagerFile = new File("/data/vendor/nfc/libnfc-nxpTransit.conf");
                try {
                    storageWriter = new OutputStreamWriter(new FileOutputStream(storeFile),
                        Charset.defaultCharset());
                    nfcManagerWriter = new OutputStreamWriter(new FileOutputStream(nfcManagerFile),
                        Charset.defaultCharset());
                    storageWriter.write(configStr);
                    storageWriter.flush();
                    storageWriter.close();
                    nfcManagerWriter.write(configStr);
                    nfcManagerWriter.flush();
                    nfcManagerWriter.close();
                    Log.e(TAG, "File Written to libnfc-nxpTransit.conf successfully");
                    if (isNfcEnabled()) {
                        Log.e(TAG, "Nfc is enable, so set TransitConfig");
                        mNxpDeviceHost.setTransitConfig(configStr);
                    }
                } catch (Exception e) {
                    if (storageWriter != null) {
                        try {
                            storageWriter.close();
                        } catch (IOException exp) {
                            exp.printStackTrace();
                        }
                    }
                    if (nfcManagerWriter != null) {
                        try {
                            nfcManagerWriter.close();
                        } catch (IOException exp) {
                            exp.printStackTrace();
                        }
                    }
                    e.printStackTrace();
                    return TRANSIT_SETCONFIG_STAT_FAILED;
                }

            } else {
                // A null config deletes both files; a failed delete is only reported.
                new File("/data/vendor/nfc/libnfc-nxpTransit.conf").delete();
                File file = new File("/data/nfc/libnfc-nxpTransit.conf");
                if (file.delete()) {
                    Log.e(TAG, "Removing transit config file. Taking default Value");
                } else {
                    System.out.println("Error taking defualt value");
                }
            }

            //configstr is NULL? remove the conf file and restart NFC which will set it to default
            if (configStr != null) {
                // A non-null config is also applied through changeRfParamsByConfig, and a result
                // of 0 ends the call with success and no restart. Otherwise, with NFC on, task 31
                // restarts NFC and the call waits up to 5 s. With NFC off, the result is still
                // TRANSIT_SETCONFIG_STAT_SUCCESS.
                int ret = mNxpNfcAdapter.changeRfParamsByConfig(configStr.getBytes(Charset.defaultCharset()));
                if (ret == 0) {
                    Log.e(TAG, "changeRfParamsByConfig SUCCESS");
                    return TRANSIT_SETCONFIG_STAT_SUCCESS;
                }
            }

            if (isNfcEnabled()) {
                try {
                    Log.d(TAG, "restart nfc");
                    executeTask(31);
                    WaitForAdapterChange();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to restart NFC Service");
                    e.printStackTrace();
                    return TRANSIT_SETCONFIG_STAT_FAILED;
                }
            }
            return TRANSIT_SETCONFIG_STAT_SUCCESS;
        }

        @Override
        public int changeRfParams(byte[] parameter, boolean persist) {
            Log.i(TAG, "Setting configs Rf params");
            NfcPermissions.enforceUserPermissions(mContext);
            return mNxpDeviceHost.changeRfParams(parameter, persist);
        }

        @Override
        public int changeRfParamsByConfig(byte[] config) {
            Log.i(TAG, "Setting configs Rf params by config");
            // Applies the same access rule as setConfig: the app access check, or else admin
            // permission.
            if (OplusNfcInjector.getInstance().mNfcAppAccessControl.checkPackageAccess()) {
                if (NfcService.DBG) {
                    Log.d(TAG, "access NFC successed");
                }
            } else {
                NfcPermissions.enforceAdminPermissions(mContext);
            }
            return mNxpDeviceHost.changeRfParamsByConfig(config);
        }

        /**
         * Throws when NFC is off. For UICC_CONFIGURED or UICC_NOT_CONFIGURED, the slot is saved
         * with apply, which writes asynchronously, for onNfcInitialized to reuse, and routing is
         * rebuilt. With both managers present, all three entry types are cleared, card emulation
         * re-registers, and routing is recomputed and committed; otherwise applyRouting(false)
         * runs. The chip status is returned in every case.
         */
        @Override
        public int selectUicc(int uiccSlot) throws RemoteException {
            NfcPermissions.enforceUserPermissions(mContext);
            int status = EE_ERROR_IO;
            synchronized (mNfcService) {
                if (!isNfcEnabled()) {
                    throw new RemoteException("NFC is not enabled");
                }
                status = mNxpDeviceHost.doselectUicc(uiccSlot);
                //Update Routing table only if NFC is ON.
                Log.i(TAG, "Update routing table");
                if (UICC_CONFIGURED == status || UICC_NOT_CONFIGURED == status) {
                    mPrefsEditor.putInt(PREF_CUR_SELECTED_UICC_ID, uiccSlot);
                    mPrefsEditor.apply();
                    if (mAidRoutingManager != null && mCardEmulationManager != null) {
                        Log.i(TAG, "Update routing table");
                        mAidRoutingManager.onNfccRoutingTableCleared();
                        mDeviceHost.clearRoutingEntry(AID_ENTRY);
                        mDeviceHost.clearRoutingEntry(TECH_ENTRY);
                        mDeviceHost.clearRoutingEntry(PROTOCOL_ENTRY);
                        mCardEmulationManager.onNfcEnabled();
                        computeAndSetRoutingParameters();
                        OplusNfcInjector.getInstance().commitRouting(false);
                    } else {
                        Log.i(TAG, "Update only Mifare and Desfire route");
                        applyRouting(false);
                    }
                }
            }
            return status;
        }

        @Override
        public List<NfcAidServiceInfo> getServicesAidInfo(int category, String className) {
            if (mCardEmulationManager == null) {
                return null;
            }
            return mCardEmulationManager.getServicesAidInfo(category, className);
        }

        @Override
        public int updateServiceState(int userId, Map map) {
            return mCardEmulationManager.updateServiceState(userId, map);
        }

        @Override
        public int getMaxAidRoutingTableSize() {
            NfcPermissions.enforceUserPermissions(mContext);
            int defaultListSize = mDeviceHost.getAidTableSize();
            return defaultListSize;
        }

        /**
         * The committed size is the total AID table size minus what the chip reports as remaining;
         * for example, 64 total and 40 remaining give 24.
         */
        @Override
        public int getCommittedAidRoutingTableSize() {
            NfcPermissions.enforceUserPermissions(mContext);
            int committedListSize =
                    mDeviceHost.getAidTableSize() - mNxpDeviceHost.getRemainingAidTableSize();
            return committedListSize;
        }

        /**
         * Get current selected uicc id
         *
         * @throws RemoteException
         */
        @Override
        public int getSelectedUicc() throws RemoteException {
            // Throws RemoteException when NFC is off instead of returning EE_ERROR_IO.
            int uiccId = EE_ERROR_IO;
            if (!isNfcEnabled()) {
                throw new RemoteException("NFC is not enabled");
            }
            uiccId = mNxpDeviceHost.doGetSelectedUicc();
            return uiccId;
        }

        /**
         * The status flag on NfcService is set before the SE call, and both run under the
         * mNfcService lock; deactivateSeInterface mirrors this with false.
         */
        @Override
        public int activateSeInterface() {
            synchronized (mNfcService) {
                mNfcService.setActivateSeInterfaceStatus(true);
                return mSecureElement.activateSeInterface();
            }
        }

        @Override
        public int deactivateSeInterface() {
            synchronized (mNfcService) {
                mNfcService.setActivateSeInterfaceStatus(false);
                return mSecureElement.deactivateSeInterface();
            }
        }

        @Override
        public int setFieldDetectMode(boolean enable) {
            NfcPermissions.enforceUserPermissions(mContext);
            return mNxpDeviceHost.doSetFieldDetectMode(enable);
        }

        @Override
        public boolean isFieldDetectEnabled() {
            NfcPermissions.enforceUserPermissions(mContext);
            return mNxpDeviceHost.isFieldDetectEnabled();
        }

        @Override
        public int startRssiMode(int interval) {
            NfcPermissions.enforceUserPermissions(mContext);
            return mNxpDeviceHost.doStartRssiMode(interval);
        }

        @Override
        public int stopRssiMode() {
            NfcPermissions.enforceUserPermissions(mContext);
            return mNxpDeviceHost.doStopRssiMode();
        }

        @Override
        public boolean isRssiEnabled() {
            NfcPermissions.enforceUserPermissions(mContext);
            return mNxpDeviceHost.isRssiEnabled();
        }

        /**
         * The synchronized method serializes T4T calls on this binder, so only one request at a
         * time uses the shared result bundle. The request is posted while mT4tNfcEeObj is held,
         * and only wait releases it. After at most 1000 ms, or after an exception, the stored
         * "writeStatus" is read with T4TNFCEE_STATUS_FAILED (-1) as the fallback, and the bundle
         * is cleared.
         */
        @Override
        public synchronized int doWriteT4tData(byte[] fileId, byte[] data, int numBytes) {
            NfcPermissions.enforceUserPermissions(mContext);
            Bundle writeT4tNfceeData = new Bundle();
            int writeStatus = T4TNFCEE_STATUS_FAILED;
            writeT4tNfceeData.putByteArray("fileId", fileId);
            writeT4tNfceeData.putByteArray("writeData", data);
            writeT4tNfceeData.putInt("length", numBytes);

            try {
                synchronized (mT4tNfcEeObj) {
                    mVendorNfcserviceHandler.sendMessage(mVendorNfcserviceHandler.
                            obtainMessage(MSG_WRITE_T4TNFCEE, writeT4tNfceeData));
                    mT4tNfcEeObj.wait(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            writeStatus = mT4tNfceeReturnBundle.getInt("writeStatus", T4TNFCEE_STATUS_FAILED);
            mT4tNfceeReturnBundle.clear();
            return writeStatus;
        }

        /**
         * Read counterpart of doWriteT4tData. It returns null when no "readData" arrived within
         * 1000 ms, and it clears the bundle so a later call does not see this result.
         */
        @Override
        public synchronized byte[] doReadT4tData(byte[] fileId) {
            NfcPermissions.enforceUserPermissions(mContext);
            Bundle readT4tNfceeData = new Bundle();
            byte[] readData = null;
            readT4tNfceeData.putByteArray("fileId", fileId);

            try {
                synchronized (mT4tNfcEeObj) {
                    mVendorNfcserviceHandler.sendMessage(mVendorNfcserviceHandler.
                            obtainMessage(MSG_READ_T4TNFCEE, readT4tNfceeData));
                    mT4tNfcEeObj.wait(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            readData = mT4tNfceeReturnBundle.getByteArray("readData");
            mT4tNfceeReturnBundle.clear();
            return readData;
        }

        @Override
        public int enableDebugNtf(byte type) {
            NfcPermissions.enforceUserPermissions(mContext);
            return mNxpDeviceHost.doEnableDebugNtf(type);
        }


        @Override
        public int startExtendedFieldDetectMode(int onTime) {
            NfcPermissions.enforceUserPermissions(mContext);
            return mNxpDeviceHost.startExtendedFieldDetectMode(onTime);
        }


        @Override
        public int stopExtendedFieldDetectMode() {
            NfcPermissions.enforceUserPermissions(mContext);
            return mNxpDeviceHost.stopExtendedFieldDetectMode();
        }

        @Override
        public int startCardEmulation() {
            NfcPermissions.enforceUserPermissions(mContext);
            return mNxpDeviceHost.startCardEmulation();
        }

    }

    /**
     * Extras binder returned by getNxpNfcAdapterExtrasInterface. Results are reported in Bundles
     * where key "e" holds 0 or an EE_ERROR code and key "m" holds the error message.
     */
    final class NxpNfcAdapterExtrasService extends INxpNfcAdapterExtras.Stub {
        private Bundle writeNoException() {
            Bundle p = new Bundle();
            p.putInt("e", 0);
            return p;
        }

        private Bundle writeEeException(int exceptionType, String message) {
            Bundle p = new Bundle();
            p.putInt("e", exceptionType);
            p.putString("m", message);
            return p;
        }

        @Override
        public boolean accessControlForCOSU(int type) {
            return mNxpDeviceHost.accessControlForCOSU(type);
        }

        /**
         * Returns false when the reset throws an IOException; the status is logged in either case.
         */
        @Override
        public boolean reset(String pkg) {
            NfcPermissions.enforceUserPermissions(mContext);
            boolean status = false;
            try {
                status = _nfcEeReset();
                writeNoException();
            } catch (IOException e) {
                writeEeException(EE_ERROR_IO, e.getMessage());
            }
            Log.d(TAG, "reset" + status);
            return status;

        }

        /**
         * Resets the SE at EE_HANDLE_0xF3 under the mNfcService lock.
         */
        boolean _nfcEeReset() throws IOException {
            synchronized (mNfcService) {
                boolean status = mSecureElement.doReset(EE_HANDLE_0xF3);
                return status;
            }
        }

        /**
         * On success, the bundle carries "e" = 0 and the ATR under "out". On an IOException,
         * including when NFC is off, "e" is EE_ERROR_IO (-1) and "m" holds the exception message.
         */
        @Override
        public Bundle getAtr(String pkg) {
            NfcPermissions.enforceUserPermissions(mContext);
            Bundle result;
            try {
                byte[] atr = _getAtr();
                result = writeNoException();
                result.putByteArray("out", atr);
            } catch (IOException e) {
                result = writeEeException(EE_ERROR_IO, e.getMessage());
            }
            Log.d(TAG, "getAtr result " + result);
            return result;
        }

        /**
         * The enabled check runs under the mNfcService lock, but the ATR read itself happens after
         * that lock is released.
         */
        private byte[] _getAtr() throws IOException {
            synchronized (mNfcService) {
                if (!isNfcEnabled()) {
                    throw new IOException("NFC is not enabled");
                }
            }
            return mSecureElement.doGetAtr(EE_HANDLE_0xF3);
        }
    }
}

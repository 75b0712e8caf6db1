/*
 * Watches the default NFC payment component setting for every user and, when it changes while NFC
 * is on, tells the matching wallet apps by broadcast. In the CN region it also reprograms the
 * chip's DH card-emulation parameters before broadcasting, but only when the super card is
 * enabled. The lazily created singleton registers the observer in its constructor, so nothing is
 * watched until getInstance is first called. getAppList trims a resolved service list so only one
 * of two wallet packages remains, and two checks decide wallet-uninstall support from a ROM
 * property or from package metadata.
 */
package com.oplus.nfc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;

import com.android.nfc.NfcChipManager;
import com.android.nfc.NfcService;
import com.oplus.nfc.common.NfcChipDeviceImpl;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.records.switchcard.NfcSwitchCardRecorder;
import com.oplus.nfc.smartswitchcard.AidSwitchManager;
import com.oplus.nfc.util.CplcUtils;
import com.oplus.nfc.util.NfcUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OplusWalletObserver {
    private static final String TAG = "OplusWalletObserver";
    /**
     * Compared lexicographically, not numerically, against the ROM version property in
     * isSupportWalletUninstall.
     */
    public static final String WALLET_UNINSTALL_SUPPORT_COLOROS = "V13.1.0";

    // CN wallet packages
    public static final String[] WALLET_PACKAGES_LIST = {"com.finshell.wallet", "com.heytap.tas"};
    // broadcast sent to the wallets when the default payment component changes
    private static final String ACTION_OPLUS_DEFAULT_PAY_CHANGED = "com.nfc.action.default_pay.changed";

    /**
     * Created by the first getInstance call and reused afterwards, so the observer is registered
     * only once per instance.
     */
    private static OplusWalletObserver sInstance = null;

    // oversea wallet packages
    public static final String[] OVER_SEA_WALLET_PACKAGES_LIST = {"com.fintech.life", "com.oplus.accesscard", "com.heytap.wallet"};

    /**
     * Registration happens here, so the observer starts listening as soon as the instance is first
     * obtained.
     */
    private OplusWalletObserver(){
        registerObserver();
    }

    public static OplusWalletObserver getInstance(){
        if (sInstance == null) {
            sInstance = new OplusWalletObserver();
        }
        return sInstance;
    }

    private void registerObserver() {
        // Registered for UserHandle.ALL, so a change made by any user triggers onChange;
        // descendant URIs are not watched.
        OplusNfcInjector.getInstance().getContext().getContentResolver().registerContentObserverAsUser(Settings.Secure.getUriFor(Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT), false, mHCEObserver, UserHandle.ALL);
    }

    /**
     * Built with a null handler, so onChange is not posted to a looper and runs on the calling
     * binder thread.
     */
    private final ContentObserver mHCEObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Starts with the first CN wallet and falls back to the second only when the first is
            // not installed.
            String builtWallet = WALLET_PACKAGES_LIST[0];
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(OplusNfcInjector.getInstance().getContext());
            // With no adapter or NFC off the change is dropped entirely and is not replayed when
            // NFC is later enabled.
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                if (NfcUtils.isRegionCN()) {
                    if (!NfcUtils.isPackageInstalled(WALLET_PACKAGES_LIST[0])) {
                        builtWallet = WALLET_PACKAGES_LIST[1];
                    }
                    Intent Intent = new Intent().setPackage(builtWallet).setAction(ACTION_OPLUS_DEFAULT_PAY_CHANGED);

                    // Chip reconfiguration depends on the super card flag, but the CN broadcast
                    // below is sent either way.
                    if (AidSwitchManager.getInstance().isWalletSuperCardEnabled()) {
                        Context context = OplusNfcInjector.getInstance().getContext();
                        NfcChipDeviceImpl oplusNfcChipDevice =  NfcChipDeviceImpl.getInstance();
                        boolean result;
                        String defaultPaymentComponentString = Settings.Secure.getStringForUser(context.getContentResolver(),
                                Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT, OplusNfcInjector.getInstance().getUserId());
                        String defaultPaymentApp = null;
                        if (defaultPaymentComponentString != null) {
                            // The setting holds a flattened component "package/class", so
                            // "com.finshell.wallet/.PayService" yields "com.finshell.wallet".
                            defaultPaymentApp = defaultPaymentComponentString.split("/")[0];
                            Log.i(TAG, "defaultPaymentApp: " + defaultPaymentApp);
                        }

                        // if default component is wallet, using dh enabled
                        List<String> list = Arrays.stream(WALLET_PACKAGES_LIST).toList();
                        // Only the CN wallet list is checked; any other default, including a null
                        // setting, takes the random-parameter branch.
                        if (defaultPaymentApp != null && list.contains(defaultPaymentApp)) {
                            if (AidSwitchManager.getInstance().isUsingDH()) {
                                // The three card values come from global settings, and a missing
                                // or unconvertible value skips both chip calls and the recorded
                                // events.
                                String atqa = Settings.Global.getString(context.getContentResolver(), "set_atqa_value");
                                byte[] atqa_byte = CplcUtils.toByteArray(atqa);
                                String sak = Settings.Global.getString(context.getContentResolver(), "set_sak_value");
                                byte[] sak_byte = CplcUtils.toByteArray(sak);
                                String uid = Settings.Global.getString(context.getContentResolver(), "set_uid_value");
                                byte[] uid_byte = CplcUtils.toByteArray(uid);

                                if (atqa_byte != null && sak_byte != null && uid_byte != null) {
                                    // The 85 config is turned on only when the chip accepted the
                                    // supplied ATQA, SAK and UID.
                                    result = oplusNfcChipDevice.doSetDHAtqaSakUid(true, atqa_byte, sak_byte, uid_byte);
                                    NfcSwitchCardRecorder.getInstance().uploadSetDhParamEvent(atqa, sak, uid, "default_wallet_isUsingDH");

                                    if (result) {
                                        oplusNfcChipDevice.doSetDH85Config(true);
                                        NfcSwitchCardRecorder.getInstance().uploadSetDh85ConfigEvent("true", "default_wallet_isUsingDH");
                                    }
                                }
                            } else {
                                // Without DH the 85 config is turned off unconditionally; newer
                                // chips also get their eSE SAK restored.
                                oplusNfcChipDevice.doSetDH85Config(false);
                                NfcSwitchCardRecorder.getInstance().uploadSetDh85ConfigEvent(String.valueOf(false), "default_wallet_isUsingDH_false");
                                // restore eSE SAK on SN100 and later chips
                                if (NfcChipManager.isSN100ChipAbove()) {
                                    NfcUtils.setSak(false, 8, "restore ese config");
                                }
                            }
                        } else {
                            // default payment app is not a wallet: use random DH parameters
                            result = oplusNfcChipDevice.doSetDHAtqaSakUid(false, null, null, null);
                            // The recorded values are fixed strings for the event log; they are
                            // not read back from the chip.
                            NfcSwitchCardRecorder.getInstance().uploadSetDhParamEvent("0400", "20", "random", "default_other_app");

                            if (result) {
                                oplusNfcChipDevice.doSetDH85Config(true);
                                NfcSwitchCardRecorder.getInstance().uploadSetDh85ConfigEvent("true", "default_other_app");
                            }
                        }
                    }
                    // Sent after the chip steps finish, targeted to one package and to the current
                    // user only.
                    OplusNfcInjector.getInstance().getContext().sendBroadcastAsUser(Intent, UserHandle.CURRENT);
                } else {
                    // exp wallet hce default pay Broadcasting -exp wallet
                    if (NfcUtils.hceAccessCardFeatureIsEnable("HCE_ACCESSCARD")) {
                            Intent mIntent = new Intent().setPackage(OVER_SEA_WALLET_PACKAGES_LIST[0]).setAction(ACTION_OPLUS_DEFAULT_PAY_CHANGED);
                            OplusNfcInjector.getInstance().getContext().sendBroadcastAsUser(mIntent, UserHandle.CURRENT);
                    }

                    // exp wallet hce default pay Broadcasting -super access card
                    if(NfcUtils.hceAccessCardFeatureIsEnable("SYSTEM_HCE_ACCESSCARD")) {
                            Intent mIntent = new Intent().setPackage(OVER_SEA_WALLET_PACKAGES_LIST[1]).setAction(ACTION_OPLUS_DEFAULT_PAY_CHANGED);
                            OplusNfcInjector.getInstance().getContext().sendBroadcastAsUser(mIntent, UserHandle.CURRENT);
                    }

                    // exp wallet hce default pay Broadcasting -heytap wallet
                    if (NfcUtils.hceAccessCardFeatureIsEnable("OVERSEA_HEYTAP_WALLET")) {
                        Intent mIntent = new Intent().setPackage(OVER_SEA_WALLET_PACKAGES_LIST[2]).setAction(ACTION_OPLUS_DEFAULT_PAY_CHANGED);
                        OplusNfcInjector.getInstance().getContext().sendBroadcastAsUser(mIntent, UserHandle.CURRENT);
                    }
                }

                // Logged whenever NFC is on, even if no oversea flag was set and nothing was
                // broadcast.
                if (NfcService.DBG) {
                    Log.d(TAG, "send default pay change action success!");
                }
            }
        }
    };

    /**
     * Edits the given list in place and returns the same object; a null list or one with fewer
     * than two entries comes back untouched. When both wallet packages appear, the entry of the
     * second package is removed and the first kept. Example: [com.heytap.tas, com.finshell.wallet]
     * records index 0 for tas, then on reaching finshell removes index 0, leaving
     * [com.finshell.wallet].
     */
    public ArrayList<ResolveInfo> getAppList(ArrayList<ResolveInfo> serviceList) {
        boolean builtWallet = false;
        boolean installedWallet = false;
        // position of the installed wallet entry, which is the one removed when both are present
        int installedWalletIndex = 0;

        if (NfcUtils.isRegionCN()) {
            if (serviceList != null && serviceList.size() > 1) {
                for (ResolveInfo resolveInfo : serviceList) {
                    if (!builtWallet && WALLET_PACKAGES_LIST[0].equals(resolveInfo.getComponentInfo().packageName)) {
                        if (installedWallet) {
                            // Breaking right after the removal is required, because continuing the
                            // for-each loop over a modified list would throw
                            // ConcurrentModificationException.
                            serviceList.remove(serviceList.get(installedWalletIndex));
                            break;
                        }
                        builtWallet = true;
                    } else if (!installedWallet && WALLET_PACKAGES_LIST[1].equals(resolveInfo.getComponentInfo().packageName)) {
                        // Remembered so the entry can be removed later if the first wallet package
                        // turns up after it.
                        installedWalletIndex = serviceList.indexOf(resolveInfo);
                        installedWallet = true;
                        if (builtWallet) {
                            serviceList.remove(serviceList.get(installedWalletIndex));
                            break;
                        }
                    }
                }
            }
        } else {
            // Same pairing for oversea builds: com.heytap.wallet is kept and com.oplus.accesscard
            // is removed when both are present.
            if (serviceList != null && serviceList.size() > 1) {
                for (ResolveInfo resolveInfo : serviceList) {
                    if (!builtWallet && OVER_SEA_WALLET_PACKAGES_LIST[2].equals(resolveInfo.getComponentInfo().packageName)) {
                            if (installedWallet) {
                                serviceList.remove(serviceList.get(installedWalletIndex));
                                break;
                            }
                            builtWallet = true;
                    } else if (!installedWallet && OVER_SEA_WALLET_PACKAGES_LIST[1].equals(resolveInfo.getComponentInfo().packageName)) {
                            installedWalletIndex = serviceList.indexOf(resolveInfo);
                            installedWallet = true;
                        if (builtWallet) {
                            serviceList.remove(serviceList.get(installedWalletIndex));
                            break;
                        }
                    }
                }
            }
        }
        return serviceList;
    }

    public boolean isSupportWalletUninstall() {
        String get = SystemProperties.get("ro.build.version.oplusrom.confidential", "");
        // Lexicographic comparison: "V9.0" counts as newer because '9' sorts after '1', giving
        // true, while a missing property returns "" and compares positive, giving false.
        if (WALLET_UNINSTALL_SUPPORT_COLOROS.compareToIgnoreCase(get) <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns a boxed Boolean that is never null; true only when the access card package declares
     * a support level of at least 100.
     */
    public static Boolean isSupportOverseaWalletUninstall() {
        boolean OverseaWalletUninstall = false;
        try {
            // A package that is not installed throws here and is caught below, so the result stays
            // false.
            ApplicationInfo applicationInfo =  OplusNfcInjector.getInstance().getContext().getPackageManager().getApplicationInfo(OVER_SEA_WALLET_PACKAGES_LIST[1], PackageManager.GET_META_DATA);
            // Missing metadata or a missing key both count as level 0.
            int SysAccessCardSupportCard = (applicationInfo == null || applicationInfo.metaData == null) ? 0 : applicationInfo.metaData.getInt("SysAccessCardSupportCard", 0);
            if (SysAccessCardSupportCard >= 100) OverseaWalletUninstall = true;
        } catch (Exception e) {
            Log.e(TAG, "Not support oversea wallet uninstall" + e.getMessage());
        }
        return OverseaWalletUninstall;
    }
}

/*
 * Declares an NFC device host contract that layers extra operations on VendorDeviceHost, plus a
 * listener interface that extends the vendor listener with further event callbacks. Most
 * operations report an int or boolean result and pass payloads as raw byte arrays, leaving their
 * encoding to implementers.
 */
package com.android.nfc.nxp;

import com.android.nfc.vendor.VendorDeviceHost;

public interface NxpDeviceHost extends VendorDeviceHost {
  /**
   * Implementations must supply these callbacks in addition to every one inherited from
   * VendorDeviceHostListener, since this nested interface extends it.
   */
  interface NxpDeviceHostListener
      extends com.android.nfc.vendor.VendorDeviceHost.VendorDeviceHostListener {
    void notifyCoreGenericError(int errorData);

    void notifyTagAbort();

    void onLxDebugConfigData(int cfgStatus, byte[] p_data);

    void onNotifyEfdmEvt(int state);

    void onNotifyHciEvent(int host, int event, byte[] data);

    void onNotifyNoDpdLog(int format, byte[] data);

    void onNotifyRFSelectApplet(byte[] aid, String state);

    void onNotifySrdEvt(int state);

    void onRecoveryRF();

    void onScrNotifyEvents(int message);

    void onSeInitialized();

    void onSeListenActivated();

    void onSeListenDeactivated();
  }

  boolean accessControlForCOSU(int mode);

  int changeRfParams(byte[] data, boolean lastCmd);

  int changeRfParamsByConfig(byte[] config);

  void clearRoutingEntry(int type);

  int doChangeDiscoveryTech(int pollTech, int listenTech);

  int[] doGetActiveSecureElementList();

  int doGetSelectedUicc();

  boolean doLockT4tData(boolean lock);

  int doNfcSelfTest(int type);

  byte[] doReadT4tData(byte[] fileId);

  void doResonantFrequency(boolean enable);

  boolean doSetEseListenTechMask(int seId, int techMask);

  int doSetFieldDetectMode(boolean mode);

  int doStartRssiMode(int interval);

  int doStopRssiMode();

  /**
   * The length is passed separately from the array, so callers state how many bytes count rather
   * than relying on data.length.
   */
  int doWriteT4tData(byte[] fileId, byte[] data, int length);

  int doselectUicc(int uiccSlot);

  int getDefaultAidPowerState();

  int getDefaultAidRoute();

  int getDefaultDesfirePowerState();

  int getDefaultDesfireRoute();

  int getDefaultFelicaCLTPowerState();

  int getDefaultFelicaCLTRoute();

  int getDefaultMifareCLTPowerState();

  int getDefaultMifareCLTRoute();

  int getFWVersion();

  int getRemainingAidTableSize();

  boolean isFieldDetectEnabled();

  boolean isLockedT4tData();

  boolean isNfccBusy();

  boolean isRssiEnabled();

  boolean mposGetReaderMode();

  int mposSetReaderMode(boolean on);

  /**
   * Both parameters are single bytes rather than ints, so callers must narrow any wider value
   * before passing it.
   */
  byte[] readerPassThruMode(byte status, byte modulationTyp);

  void restartRFDiscovery();

  boolean routeAid(byte[] aid, int route, int aidInfo, int power);

  void setEmptyAidRoute(int route);

  int setPreferredSimSlot(int uiccSlot);

  boolean setRoutingEntry(int type, int value, int route, int power);

  /**
   * Unlike the byte-array setters above, this one takes its configuration as a single String.
   */
  int setTransitConfig(String configs);

  int startCardEmulation();

  int startExtendedFieldDetectMode(int detectionTimeout);

  void startPoll();

  int stopExtendedFieldDetectMode();

  void stopPoll(int mode);

  byte[] transceiveAppData(byte[] data);
}

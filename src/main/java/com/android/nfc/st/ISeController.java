/*
 * Declares a package-private secure element controller contract with init and deinit calls, status
 * queries and a nested Callback reporting change progress and status updates.
 */
package com.android.nfc.st;

import java.util.List;

interface ISeController {

  interface Callback {

    void onSecureElementChangeProgress(boolean in_progress);

    void onSecureElementStatusChanged();
  }

  boolean EnableSecureElement(String secure_element, boolean enable);

  void deinit(boolean usedByMpos);

  int getActiveUiccValue();

  List<String> getSecureElementsStatus(boolean blocking);

  boolean init();

  void onActiveUiccChangedByUser(int value);
}

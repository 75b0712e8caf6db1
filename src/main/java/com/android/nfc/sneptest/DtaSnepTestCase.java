/*
 * Contract for a SNEP test case that reports its numeric identifier.
 */
package com.android.nfc.sneptest;

public interface DtaSnepTestCase {
    public int getTestCaseId();
}

/*
 * Sends NFC log messages and NCI packets to SLF4J loggers. Both entry points first check the
 * volatile sLogCollectionEnable switch and do nothing while it is false. logNfc maps an integer
 * level onto the matching method of a logger named by the tag. logNci writes each packet as a
 * direction label plus uppercase hex under the NfcNci logger.
 */
package com.oplus.nfc.ndkhelper;

import com.android.internal.org.bouncycastle.util.encoders.Hex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCollectionHelper {
    private static final String TAG = "LogCollectionHelper";
    private static final String NCI_TAG = "NfcNci";

    // switch of sLogCollectionEnable is for collect or not collect log.
    // sLogCollectionEnable = true(default) for collect log,
    // sLogCollectionEnable = false for not collect log.
    public static volatile boolean sLogCollectionEnable = true;

    private static final Logger NCI_LOGGER = LoggerFactory.getLogger(NCI_TAG);


    /**
     * Level codes accepted by logNfc; any other value falls to the default case and is dropped
     * silently.
     */
    private static final int LEVEL_TRACE = 0;
    private static final int LEVEL_DEBUG = 1;
    private static final int LEVEL_INFO = 2;
    private static final int LEVEL_WARN = 3;
    private static final int LEVEL_ERROR = 4;

    private static final int NCI_TYPE_TX = 0;
    private static final int NCI_TYPE_RX = 1;

    public static void logNfc(int level, String tag, String msg) {
        if (!sLogCollectionEnable) {
            return;
        }
        // The logger is looked up by tag on every call rather than cached here.
        Logger nfcLogger = LoggerFactory.getLogger(tag);
        switch (level) {
            case LEVEL_TRACE:
                nfcLogger.trace(msg);
                break;
            case LEVEL_DEBUG:
                nfcLogger.debug(msg);
                break;
            case LEVEL_INFO:
                nfcLogger.info(msg);
                break;
            case LEVEL_WARN:
                nfcLogger.warn(msg);
                break;
            case LEVEL_ERROR:
                nfcLogger.error(msg);
                break;
            default:
                break;
        }
    }

    public static void logNci(int type, byte[] data) {
        if (!sLogCollectionEnable) {
            return;
        }

        // Bytes 0x20 and 0x00 become "2000". Only type 1 is labelled RX; every other value,
        // including 0, is logged as TX.
        String hexdata = Hex.toHexString(data).toUpperCase();
        String str = "TX";
        if (type == NCI_TYPE_RX) {
            str = "RX";
        }
        NCI_LOGGER.info("{} {}", str, hexdata);
    }
}

/*
 * Defines the internal NFC manager. Callers pass mode, type, default-app flag and a returned PDU
 * to get APDU bytes back, and report when an NFC device comes near or goes away. Instances come
 * from the static create, which delegates to the Companion singleton and builds an
 * InternalNfcManagerImpl.
 */
package com.heytap.accessory.nfc.sdk.internal;

import android.content.Context;

import com.heytap.accessory.nfc.sdk.internal.impl.InternalNfcManagerImpl;

/**
 * @description: 内部 Nfc 管理类
 */
public interface InternalNfcManager {
    Companion INSTANCE = Companion.INSTANCE;
    /**
     * Companion declares the same value, 2; keep both in step when changing either.
     */
    int CURRENT_SDK_VERSION = 2;


    byte[] notifyAndGetApduData(final NfcMode nfcMode,
                                final NfcType nfcType,
                                final boolean appIsDefaultNfc,
                                final byte[] returnPdu);

    void notifyNfcNear(NfcDeviceBrand brand);

    void notifyNfcAway();

    static InternalNfcManager create(Context context) {
        return INSTANCE.create(context);
    }

    final class Companion {
        public final static int CURRENT_SDK_VERSION = 2;
        static final Companion INSTANCE = new Companion();

        private Companion() {}

        public InternalNfcManager create(Context context) {
            return new InternalNfcManagerImpl(context);
        }
    }
}

// Host stand-in for the secure-element service (the com.android.se program behind android.se.omapi):
// its ISecureElementService with one reader, "eSE1", over the NfcEse card model. Sessions and channels
// open on that card and pass APDUs to it; isNfcEventAllowed answers from the card's access rules. It is
// reachable as the "secure_element" system service (ShadowNfcServiceManager) and as the bound service
// the OMAPI SEService client binds to (ShadowNfcContextImpl). When the program starts again (restart) it
// registers a new service and announces it with the SERVICE_UP broadcast.
package com.android.nfc.host;

import android.content.ComponentName;
import android.content.Intent;
import android.os.ServiceManager;
import android.os.ServiceSpecificException;
import android.se.omapi.ISecureElementChannel;
import android.se.omapi.ISecureElementListener;
import android.se.omapi.ISecureElementReader;
import android.se.omapi.ISecureElementService;
import android.se.omapi.ISecureElementSession;
import android.se.omapi.SEService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public final class SecureElementServiceHost extends ISecureElementService.Stub {
    static final String SERVICE_NAME = "secure_element";
    static final String ESE_READER = "eSE1";
    static final ComponentName COMPONENT =
            new ComponentName("com.android.se", "com.android.se.SecureElementService");
    static final String ACTION_SERVICE_UP = "android.nfc.seservice.intent.action.SERVICE_UP";
    private static SecureElementServiceHost sInstance;

    public static synchronized SecureElementServiceHost get() {
        if (sInstance == null) {
            sInstance = new SecureElementServiceHost();
        }
        return sInstance;
    }

    /** The secure-element program comes up again: a new service, registered and announced. */
    public static void restart() {
        SecureElementServiceHost service = new SecureElementServiceHost();
        synchronized (SecureElementServiceHost.class) {
            sInstance = service;
        }
        ServiceManager.addService(SERVICE_NAME, service);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION_SERVICE_UP));
    }

    @Override
    public String[] getReaders() {
        return new String[] {ESE_READER};
    }

    @Override
    public ISecureElementReader getReader(String reader) {
        if (!ESE_READER.equals(reader)) {
            throw new IllegalArgumentException("no reader " + reader);
        }
        return new Reader(NfcEse.ESE1);
    }

    @Override
    public boolean[] isNfcEventAllowed(String reader, byte[] aid, String[] packageNames, int userId) {
        if (!ESE_READER.equals(reader)) {
            return null;
        }
        boolean[] allowed = new boolean[packageNames.length];
        for (int i = 0; i < packageNames.length; i++) {
            allowed[i] = NfcEse.ESE1.isEventAllowed(aid, packageNames[i]);
        }
        return allowed;
    }

    @Override
    public int getInterfaceVersion() {
        return VERSION;
    }

    @Override
    public String getInterfaceHash() {
        return HASH;
    }

    static final class Reader extends ISecureElementReader.Stub {
        final NfcEse mEse;
        final List<Session> mSessions = new ArrayList<>();

        Reader(NfcEse ese) {
            mEse = ese;
        }

        @Override
        public boolean isSecureElementPresent() {
            return mEse.present;
        }

        @Override
        public ISecureElementSession openSession() {
            if (!mEse.present) {
                throw new ServiceSpecificException(SEService.IO_ERROR, "secure element not present");
            }
            Session session = new Session(mEse);
            synchronized (mSessions) {
                mSessions.add(session);
            }
            return session;
        }

        @Override
        public void closeSessions() {
            synchronized (mSessions) {
                for (Session session : mSessions) {
                    session.close();
                }
                mSessions.clear();
            }
        }

        @Override
        public boolean reset() {
            closeSessions();
            mEse.reset();
            return mEse.present;
        }

        @Override
        public int getInterfaceVersion() {
            return VERSION;
        }

        @Override
        public String getInterfaceHash() {
            return HASH;
        }
    }

    static final class Session extends ISecureElementSession.Stub {
        final NfcEse mEse;
        final List<Channel> mChannels = new ArrayList<>();
        boolean mClosed;

        Session(NfcEse ese) {
            mEse = ese;
        }

        @Override
        public byte[] getAtr() {
            return mEse.atr;
        }

        @Override
        public void close() {
            closeChannels();
            mClosed = true;
        }

        @Override
        public void closeChannels() {
            synchronized (mChannels) {
                for (Channel channel : mChannels) {
                    channel.close();
                }
                mChannels.clear();
            }
        }

        @Override
        public boolean isClosed() {
            return mClosed;
        }

        /**
         * Both open methods ignore p2 and the listener, while the real service puts p2 into the
         * SELECT command it sends to the card.
         */
        @Override
        public ISecureElementChannel openBasicChannel(byte[] aid, byte p2, ISecureElementListener listener) {
            return open(aid, true);
        }

        @Override
        public ISecureElementChannel openLogicalChannel(byte[] aid, byte p2, ISecureElementListener listener) {
            return open(aid, false);
        }

        private ISecureElementChannel open(byte[] aid, boolean basic) {
            if (mClosed) {
                throw new IllegalStateException("session is closed");
            }
            NfcEse.Applet applet = mEse.select(aid);
            if (applet == null) {
                throw new ServiceSpecificException(SEService.NO_SUCH_ELEMENT_ERROR,
                        "applet not found");
            }
            if (!mEse.openChannel(basic)) {
                return null;
            }
            Channel channel = new Channel(mEse, applet, basic);
            synchronized (mChannels) {
                mChannels.add(channel);
            }
            return channel;
        }

        @Override
        public int getInterfaceVersion() {
            return VERSION;
        }

        @Override
        public String getInterfaceHash() {
            return HASH;
        }
    }

    static final class Channel extends ISecureElementChannel.Stub {
        final NfcEse mEse;
        final NfcEse.Applet mApplet;
        final boolean mBasic;
        boolean mClosed;

        Channel(NfcEse ese, NfcEse.Applet applet, boolean basic) {
            mEse = ese;
            mApplet = applet;
            mBasic = basic;
        }

        @Override
        public synchronized void close() {
            if (!mClosed) {
                mClosed = true;
                mEse.closeChannel(mBasic);
            }
        }

        @Override
        public boolean isClosed() {
            return mClosed;
        }

        @Override
        public boolean isBasicChannel() {
            return mBasic;
        }

        /**
         * A fixed success status whatever the applet, where the real service returns the card's
         * own answer to the SELECT that opened the channel.
         */
        @Override
        public byte[] getSelectResponse() {
            return NfcEse.sw(0x9000);
        }

        /**
         * Commands go straight to the card model without the APDU and access-rule checks the real
         * service makes first, such as its refusal of MANAGE CHANNEL.
         */
        @Override
        public byte[] transmit(byte[] command) {
            if (mClosed) {
                throw new IllegalStateException("channel is closed");
            }
            return mEse.process(mApplet, command);
        }

        /**
         * Always false here, while the real service sends a SELECT NEXT to the card and reports
         * whether another applet answered it.
         */
        @Override
        public boolean selectNext() {
            return false;
        }

        @Override
        public int getInterfaceVersion() {
            return VERSION;
        }

        @Override
        public String getInterfaceHash() {
            return HASH;
        }
    }
}

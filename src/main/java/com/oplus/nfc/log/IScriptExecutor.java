/*
 * The binder interface of ScriptExecutorService, in the form the AIDL compiler gives for:
 *
 *     package com.oplus.nfc.log;
 *     interface IScriptExecutor {
 *         String execute(String name, in Map param);
 *     }
 */
package com.oplus.nfc.log;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IScriptExecutor extends IInterface {

    /** Runs the named script of the script folder with the parameters; returns its result. */
    String execute(String name, Map param) throws RemoteException;

    abstract class Stub extends Binder implements IScriptExecutor {
        private static final String DESCRIPTOR = "com.oplus.nfc.log.IScriptExecutor";
        /**
         * Proxy and onTransact must use the same code. FIRST_CALL_TRANSACTION is the first code
         * open to interface calls.
         */
        static final int TRANSACTION_execute = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScriptExecutor asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IScriptExecutor) {
                return (IScriptExecutor) iin;
            }
            // A binder from another process is wrapped in a Proxy, which marshals each execute
            // call into a transaction.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the descriptor query that Binder uses to learn a remote object's
                // interface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_execute: {
                    // Checks for the token that Proxy writes first. The reads below must follow
                    // Proxy's write order: the name, then the map.
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    // Uses the stub's class loader to unmarshal the map's values.
                    Map param = data.readHashMap(getClass().getClassLoader());
                    String result = execute(name, param);
                    // The no-exception header goes before the result, because Proxy calls
                    // readException before it reads the string.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IScriptExecutor {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String execute(String name, Map param) throws RemoteException {
                // Both parcels come from a pool and are recycled in the finally block, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeMap(param);
                    // Flags 0 make the call synchronous, so it blocks until the service has
                    // written the reply.
                    mRemote.transact(TRANSACTION_execute, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

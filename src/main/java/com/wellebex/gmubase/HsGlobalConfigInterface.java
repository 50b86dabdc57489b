/*
 * Defines a Binder IPC contract for reading and writing string configuration entries by name, in
 * the AIDL stub and proxy pattern. A caller turns a received IBinder into the interface with
 * Stub.asInterface, which returns the local object when the binder lives in the same process and
 * otherwise wraps it in a Proxy. The Proxy writes the interface token and string arguments into a
 * Parcel and sends them with a transaction code. Stub.onTransact checks the token, reads the
 * arguments in the same order, calls the concrete implementation and writes back any result, so
 * both sides must agree on descriptor, codes and argument order.
 */
package com.wellebex.gmubase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HsGlobalConfigInterface extends IInterface {
    String readData(String name) throws RemoteException;

    void setData(String name, String value) throws RemoteException;

    /**
     * Server-side base class: a service subclasses it and implements readData and setData, and the
     * constructor attaches the instance under DESCRIPTOR so in-process lookups find it.
     */
    public static abstract class Stub extends Binder implements HsGlobalConfigInterface {
        /**
         * Interface token written first in every request and checked by enforceInterface; proxy
         * and stub must use the identical string or calls are rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.wellebex.gmubase.HsGlobalConfigInterface";

        /**
         * Codes start at FIRST_CALL_TRANSACTION, the lowest code for user calls; reordering these
         * offsets breaks callers that use the old numbering.
         */
        static final int TRANSACTION_readData = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setData = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static HsGlobalConfigInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the attached object only when the binder belongs to this
            // process, so in-process callers skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof HsGlobalConfigInterface))) {
                return ((HsGlobalConfigInterface) iin);
            }
            return new HsGlobalConfigInterface.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's request for the descriptor, answered without checking an
                // interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_readData: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _result = this.readData(_arg0);
                    // writeNoException must come before the result because the proxy reads the
                    // exception header first through readException.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setData: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.setData(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements HsGlobalConfigInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String readData(String name) throws RemoteException {
                // Both parcels come from the pool and are recycled in the finally block even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_readData, _data, _reply, 0);
                    // Rethrows here any exception the stub recorded in the reply.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setData(String name, String value) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(value);
                    // Flag 0 makes the call synchronous, so it blocks until the remote setData
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_setData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

}

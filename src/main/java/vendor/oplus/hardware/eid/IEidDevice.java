/*
 * Declares the client side of a binder interface to an eID device service and turns each of its
 * seventeen calls into one synchronous binder transaction. Callers get an IEidDevice from
 * Stub.asInterface. That returns the in-process object when the binder has one and otherwise wraps
 * the binder in Proxy. Each Proxy method writes the interface token and its arguments into a fresh
 * request Parcel and sends it under a fixed transaction code. It then rethrows any exception the
 * service reported and reads exactly one result from the reply. No state is kept between calls
 * beyond the remote binder, so calls do not depend on each other on this side.
 */
package vendor.oplus.hardware.eid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEidDevice extends IInterface {
    /**
     * The replace turns every '$' into '.', so the token is the dotted name
     * vendor.oplus.hardware.eid.IEidDevice. The local lookup in asInterface and the interface
     * token of every proxy call both use this one string, so the receiving side must register and
     * expect exactly the same value.
     */
    String DESCRIPTOR = "vendor$oplus$hardware$eid$IEidDevice".replace('$', '.');
    boolean abort(long session) throws RemoteException;

    byte[] begin(byte[] input) throws RemoteException;

    boolean clear(int type) throws RemoteException;

    byte[] csr() throws RemoteException;

    byte[] encrypt(byte[] input, int length) throws RemoteException;

    byte[] finish(long session, int timeout) throws RemoteException;

    byte[] finish_ex(long session, int timeout, byte[] input, int length) throws RemoteException;

    byte[] geteIDDesensitizedIDData(int type) throws RemoteException;

    byte[] geteIDIDCard(int type) throws RemoteException;

    byte[] geteIDInfo() throws RemoteException;

    byte[] geteIDSecureIDData(byte[] input) throws RemoteException;

    int geteIDState() throws RemoteException;

    byte[] getRandomData() throws RemoteException;

    byte haseIDCertificate() throws RemoteException;

    byte[] sign_by_tui(byte[] input) throws RemoteException;

    byte[] snap() throws RemoteException;

    byte[] write(byte[] input) throws RemoteException;

    public static abstract class Stub extends Binder implements IEidDevice {
        /**
         * Returns null for a null binder. Otherwise it returns either the same-process
         * implementation or a new Proxy, so callers never need to know which side of a process
         * boundary the service is on.
         */
        public static IEidDevice asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // When the binder lives in this process and was registered under DESCRIPTOR, this
            // yields that object, and calls then go to it directly without any parceling. For a
            // remote binder it yields null.
            IInterface localInterface = binder.queryLocalInterface(IEidDevice.DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IEidDevice)) {
                // A new Proxy is created on each call here, but Proxy holds nothing besides the
                // binder, so two proxies for the same binder behave identically.
                return new Proxy(binder);
            }
            return (IEidDevice) localInterface;
        }

        /**
         * Every method follows one pattern: obtain a request and a reply Parcel, write the token
         * and the arguments, transact, read the result, and recycle both parcels. Only mRemote is
         * read by these methods.
         */
        private static class Proxy implements IEidDevice {
            private String mCachedHash = "-1";
            private int mCachedVersion = -1;
            private IBinder mRemote;

            /**
             * asInterface only reaches this constructor with a non-null binder.
             */
            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public boolean abort(long session) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first so the receiving stub can check it before it reads any
                    // argument. Every method below writes it before anything else.
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    data.writeLong(session);
                    // Flags 0 make the call synchronous: transact blocks until the service has
                    // filled reply. A false return means the code was not handled, and that case
                    // falls through to the RemoteException below.
                    if (this.mRemote.transact(1, data, reply, 0)) {
                        // Rethrows an exception the service wrote into the reply. This must happen
                        // before the result is read, because the exception header comes first in
                        // the reply.
                        reply.readException();
                        return reply.readBoolean();
                    }
                    throw new RemoteException("Method abort is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] begin(byte[] input) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    // writeByteArray records a null array as length -1, and createByteArray on the
                    // other side turns that back into null. So null input and null results pass
                    // through unchanged.
                    data.writeByteArray(input);
                    if (this.mRemote.transact(2, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method begin is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean clear(int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    // The type value is sent as given, with no range check on this side. The same
                    // holds for the int parameters of geteIDDesensitizedIDData and geteIDIDCard.
                    data.writeInt(type);
                    if (this.mRemote.transact(3, data, reply, 0)) {
                        reply.readException();
                        return reply.readBoolean();
                    }
                    throw new RemoteException("Method clear is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] csr() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    if (this.mRemote.transact(4, data, reply, 0)) {
                        reply.readException();
                        // Any result array comes back as a new array built from the reply, so the
                        // caller owns it after the reply is recycled.
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method csr is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] encrypt(byte[] input, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    data.writeByteArray(input);
                    // length is sent as its own int after the array and is not derived from
                    // input.length. The receiver sees both exactly as the caller passed them, for
                    // example a 32-byte array with length 16.
                    data.writeInt(length);
                    if (this.mRemote.transact(5, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method encrypt is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] finish(long session, int timeout) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    // The receiver must read the arguments in this order: an 8-byte long and then
                    // a 4-byte int. Swapping the two writes would make the service read part of
                    // the session as the timeout.
                    data.writeLong(session);
                    data.writeInt(timeout);
                    if (this.mRemote.transact(6, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method finish is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] finish_ex(long session, int timeout, byte[] input, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The four arguments go out as session, timeout, input array and length, the
                    // same leading pair as finish followed by the array-and-length pair used by
                    // encrypt.
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    data.writeLong(session);
                    data.writeInt(timeout);
                    data.writeByteArray(input);
                    data.writeInt(length);
                    if (this.mRemote.transact(7, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method finish_ex is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] geteIDDesensitizedIDData(int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    data.writeInt(type);
                    // Code 9 follows finish_ex at 7 because getRandomData holds 8. The codes are
                    // fixed numbers, not positions in this file, so each must keep matching the
                    // number the service dispatches on.
                    if (this.mRemote.transact(9, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method geteIDDesensitizedIDData is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] geteIDIDCard(int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    data.writeInt(type);
                    // Code 10 pairs geteIDIDCard with the service handler. Reordering methods here
                    // changes nothing, but editing a code number would route the call to another
                    // operation.
                    if (this.mRemote.transact(10, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method geteIDIDCard is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] geteIDInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    // This call sends no arguments beyond the token. The same holds for csr,
                    // geteIDState, getRandomData, haseIDCertificate and snap.
                    if (this.mRemote.transact(11, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method geteIDInfo is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] geteIDSecureIDData(byte[] input) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    data.writeByteArray(input);
                    if (this.mRemote.transact(12, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method geteIDSecureIDData is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int geteIDState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    if (this.mRemote.transact(13, data, reply, 0)) {
                        reply.readException();
                        // The state comes back as a plain int with no interpretation on this side.
                        // Callers must compare it against the values the service defines.
                        return reply.readInt();
                    }
                    throw new RemoteException("Method geteIDState is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] getRandomData() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    // Although declared after geteIDState, this method uses code 8, between
                    // finish_ex at 7 and geteIDDesensitizedIDData at 9.
                    if (this.mRemote.transact(8, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method getRandomData is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte haseIDCertificate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    if (this.mRemote.transact(14, data, reply, 0)) {
                        reply.readException();
                        // Returns the raw byte the service wrote rather than a boolean, so any
                        // nonzero value passes through as-is for the caller to interpret.
                        return reply.readByte();
                    }
                    throw new RemoteException("Method haseIDCertificate is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] sign_by_tui(byte[] input) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    data.writeByteArray(input);
                    // Like begin and write, this sends one byte array and returns the service's
                    // byte array unchanged.
                    if (this.mRemote.transact(15, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method sign_by_tui is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] snap() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    // Code 16 carries no arguments, and the reply holds a single byte array,
                    // possibly null.
                    if (this.mRemote.transact(16, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method snap is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] write(byte[] input) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IEidDevice.DESCRIPTOR);
                    data.writeByteArray(input);
                    // Code 17 is the highest transaction code this proxy sends, with 1 for abort
                    // the lowest.
                    if (this.mRemote.transact(17, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method write is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

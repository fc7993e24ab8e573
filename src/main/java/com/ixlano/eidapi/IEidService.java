/*
 * Declares the Binder interface for an eID service and the receiving-side dispatcher that turns
 * incoming transactions into calls on it. A caller sends a transaction code and a Parcel whose
 * arguments sit in the order each case reads them. Stub.onTransact checks the interface token,
 * unpacks the arguments, calls the matching abstract method on the subclass, then writes a
 * no-exception header followed by the result into the reply. The transaction numbers and
 * DESCRIPTOR form the wire contract with callers, and implementations extend Stub to supply the
 * eighteen methods.
 */
package com.ixlano.eidapi;

public interface IEidService extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.ixlano.eidapi.IEidService
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object as the local implementation for DESCRIPTOR, so a queryLocalInterface
      // lookup with the same descriptor in the same process returns it directly instead of going
      // through parcels.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * The stub is itself the Binder, so it is its own transport object.
     */
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // Only user-defined codes in the FIRST..LAST call range carry the interface token at the
      // head of data. enforceInterface reads that token and throws SecurityException when it
      // differs from DESCRIPTOR. System codes such as INTERFACE_TRANSACTION carry no token and
      // skip the check.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        // Answers a descriptor query and returns at once, without a no-exception header, unlike
        // every user call below.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_getVersion:
        {
          int _result = this.getVersion();
          // The exception header must come before the payload, because the reply is read back in
          // the same order it was written.
          reply.writeNoException();
          reply.writeInt(_result);
          break;
        }
        case TRANSACTION_haseIDCertificate:
        {
          boolean _result = this.haseIDCertificate();
          reply.writeNoException();
          // Booleans are encoded as an int, 1 for true and 0 for false.
          reply.writeInt(((_result)?(1):(0)));
          break;
        }
        case TRANSACTION_geteIDState:
        {
          int _result = this.geteIDState();
          reply.writeNoException();
          reply.writeInt(_result);
          break;
        }
        case TRANSACTION_getSecureFaceData:
        {
          java.lang.String _result = this.getSecureFaceData();
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_getSecureFaceData_ex:
        {
          byte[] _arg0;
          // createByteArray reads a length-prefixed array, and a written null comes back as null,
          // so implementations may receive a null plain. The array is read before the int because
          // the sender writes them in that order.
          _arg0 = data.createByteArray();
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _result = this.getSecureFaceData_ex(_arg0, _arg1);
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_applyeIDCertificate:
        {
          java.lang.String _result = this.applyeIDCertificate();
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_installeIDCertificate:
        {
          java.lang.String _arg0;
          // readString returns null when the sender wrote a null string, so cert may be null.
          _arg0 = data.readString();
          java.lang.String _result = this.installeIDCertificate(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_geteIDInfo:
        {
          byte[] _result = this.geteIDInfo();
          reply.writeNoException();
          reply.writeByteArray(_result);
          break;
        }
        case TRANSACTION_initSign:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          byte[] _result = this.initSign(_arg0);
          reply.writeNoException();
          reply.writeByteArray(_result);
          break;
        }
        case TRANSACTION_finishSign:
        {
          long _arg0;
          // The 64-bit session id is read first, then the int timeout; swapping the reads would
          // misread both values.
          _arg0 = data.readLong();
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _result = this.finishSign(_arg0, _arg1);
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_abortSign:
        {
          long _arg0;
          _arg0 = data.readLong();
          boolean _result = this.abortSign(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          break;
        }
        case TRANSACTION_geteIDIDCard:
        {
          int _arg0;
          _arg0 = data.readInt();
          byte[] _result = this.geteIDIDCard(_arg0);
          reply.writeNoException();
          reply.writeByteArray(_result);
          break;
        }
        case TRANSACTION_clear:
        {
          int _arg0;
          _arg0 = data.readInt();
          boolean _result = this.clear(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          break;
        }
        case TRANSACTION_finishSign_ex:
        {
          long _arg0;
          _arg0 = data.readLong();
          int _arg1;
          _arg1 = data.readInt();
          byte[] _arg2;
          // Four arguments are read in declared order: session, timeout, plain bytes, length.
          _arg2 = data.createByteArray();
          int _arg3;
          _arg3 = data.readInt();
          byte[] _result = this.finishSign_ex(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeByteArray(_result);
          break;
        }
        case TRANSACTION_sign:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _result = this.sign(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_getRandomData:
        {
          byte[] _result = this.getRandomData();
          reply.writeNoException();
          reply.writeByteArray(_result);
          break;
        }
        case TRANSACTION_geteIDSecureIDData:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _result = this.geteIDSecureIDData(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_geteIDDesensitizedIDData:
        {
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _result = this.geteIDDesensitizedIDData(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        default:
        {
          // Unknown codes go to Binder.onTransact, which handles the remaining system transactions
          // and returns false for codes it does not know.
          return super.onTransact(code, data, reply, flags);
        }
      }
      // Returning true reports that the code was handled, so the filled reply is sent back.
      return true;
    }
    /**
     * Each code is an offset from FIRST_CALL_TRANSACTION. Declaration order differs from numeric
     * order, for example getVersion is +0 and getSecureFaceData_ex is +4. Every value is part of
     * the wire contract, so renumbering one breaks callers built against the old numbers.
     */
    static final int TRANSACTION_haseIDCertificate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_geteIDState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getSecureFaceData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_applyeIDCertificate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_installeIDCertificate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_geteIDInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_initSign = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_finishSign = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_abortSign = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_geteIDIDCard = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_clear = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_finishSign_ex = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_sign = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_getRandomData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
    static final int TRANSACTION_geteIDSecureIDData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
    static final int TRANSACTION_geteIDDesensitizedIDData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
    static final int TRANSACTION_getSecureFaceData_ex = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_getVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  /**
   * Serves both as the token checked by enforceInterface and as the key given to attachInterface,
   * so both ends must use exactly this string.
   */
  public static final java.lang.String DESCRIPTOR = "com.ixlano.eidapi.IEidService";
  public boolean haseIDCertificate() throws android.os.RemoteException;
  public int geteIDState() throws android.os.RemoteException;
  public java.lang.String getSecureFaceData() throws android.os.RemoteException;
  /**
   * plain and length are passed unchanged from the parcel, with no check that length matches the
   * array size.
   */
  public java.lang.String getSecureFaceData_ex(byte[] plain, int length) throws android.os.RemoteException;
  public java.lang.String applyeIDCertificate() throws android.os.RemoteException;
  public java.lang.String installeIDCertificate(java.lang.String cert) throws android.os.RemoteException;
  public byte[] geteIDInfo() throws android.os.RemoteException;
  public byte[] initSign(java.lang.String r) throws android.os.RemoteException;
  public java.lang.String finishSign(long session, int timeout) throws android.os.RemoteException;
  public boolean abortSign(long session) throws android.os.RemoteException;
  public byte[] geteIDIDCard(int type) throws android.os.RemoteException;
  public boolean clear(int type) throws android.os.RemoteException;
  public byte[] finishSign_ex(long session, int timeout, byte[] plain, int length) throws android.os.RemoteException;
  public java.lang.String sign(java.lang.String r) throws android.os.RemoteException;
  public byte[] getRandomData() throws android.os.RemoteException;
  public java.lang.String geteIDSecureIDData(java.lang.String r) throws android.os.RemoteException;
  public java.lang.String geteIDDesensitizedIDData(int type) throws android.os.RemoteException;
  /**
   * Dispatched as code FIRST_CALL_TRANSACTION + 0 even though it is declared last.
   */
  public int getVersion() throws android.os.RemoteException;
}

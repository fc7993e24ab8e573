/*
 * Exposes IEidService to bound clients and forwards each call to a hardware eID device reached
 * through an AIDL HAL service, converting encodings along the way. onBind hands out one shared
 * ServiceStub. Each stub method obtains the HAL through getHalInstance, which looks up the
 * declared default instance on first use and caches it in mDaemon under the service's monitor. A
 * death recipient clears mDaemon when the HAL process dies, so the next call looks it up again.
 * Clients see Base64 or hex strings for some methods while the HAL works on raw bytes, and HAL
 * failures come back as null, false or a fixed value instead of an exception.
 */
package com.oplus.eid;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Base64;
import android.util.Log;

import com.ixlano.eidapi.IEidService;

import java.lang.ref.WeakReference;

import vendor.oplus.hardware.eid.IEidDevice;

public final class EidService extends Service {

    private final String TAG = "eID-Service";
    /**
     * Not final, because onBind reloads it from a system property on each bind. It only gates the
     * per-call info logging.
     */
    private boolean DEBUG = false;

    /**
     * Cached HAL proxy. It is null before the first lookup and after the HAL dies, and it is read
     * and written only while holding this service's monitor.
     */
    private IEidDevice mDaemon;
    private EidAidlDeathRecipient mAidlDeathRecipient;

    final class EidAidlDeathRecipient implements IBinder.DeathRecipient {
        public void binderDied() {
            Log.e(TAG, "Eid AIDL service died");
            // Locks the same outer instance that getHalInstance synchronizes on, so clearing
            // cannot interleave with a lookup in progress.
            synchronized (EidService.this) {
                mDaemon = null;
            }
        }
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        // Created here because onCreate runs before onBind, so the recipient exists before any
        // client call can reach getHalInstance and link it.
        mAidlDeathRecipient = new EidAidlDeathRecipient();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        // Read on every bind, so a property change takes effect on the next bind rather than
        // immediately.
        DEBUG = SystemProperties.getBoolean("persist.sys.assert.panic", false);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        synchronized (this) {
            if (mDaemon != null) {
                // Detaches the recipient so binderDied no longer fires for a destroyed service.
                mDaemon.asBinder().unlinkToDeath(mAidlDeathRecipient, 0);
            }
        }
    }

    public EidService() {
        Log.v(TAG, "eID-Service");
    }

    /**
     * Returns the cached proxy when one is present. Otherwise it blocks, still holding the
     * monitor, while it looks up the HAL, so concurrent client calls queue behind the first
     * lookup.
     */
    private synchronized IEidDevice getHalInstance() {
        if (null != mDaemon) {
            return mDaemon;
        }
        Log.d(TAG, "Daemon was null, reconnecting");
        // waitForDeclaredService waits for the instance named DESCRIPTOR + "/default" to be
        // registered and returns null if that instance is not declared. allowBlocking permits
        // synchronous calls on the resulting proxy, and asInterface wraps it in the IEidDevice
        // API.
        mDaemon =
                IEidDevice.Stub.asInterface(
                        Binder.allowBlocking(
                                ServiceManager.waitForDeclaredService(
                                        IEidDevice.DESCRIPTOR + "/default")));
        // A failed lookup is not cached, so every later call tries again.
        if (null == mDaemon) {
            Log.e(TAG, "Unable to get daemon");
            return null;
        }
        try {
            // If linking throws, for example because the HAL has already died, the proxy is still
            // cached and returned, but binderDied will not clear it.
            mDaemon.asBinder().linkToDeath(mAidlDeathRecipient, 0);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to linkToDeath", e);
        }
        return mDaemon;
    }

    /**
     * One stub instance is created with the service and returned from every onBind.
     */
    private final IBinder mBinder = new ServiceStub(this);

    /**
     * Every method follows one pattern: fetch the HAL, call it, convert the result, and on a
     * missing HAL, a null result or any exception, log and return a fallback.
     */
    private final class ServiceStub extends IEidService.Stub {
        WeakReference<EidService> mService;

        ServiceStub(EidService service) {
            mService = new WeakReference<EidService>(service);
        }

        @Override
        public boolean haseIDCertificate() throws RemoteException {
            if (DEBUG) Log.i(TAG, "haseIDCertificate");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    // The HAL reports an int status. Only 0 maps to true, and any other code, a
                    // missing HAL or an exception gives false.
                    return eid.haseIDCertificate() == 0;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return false;
        }

        @Override
        public int geteIDState() throws RemoteException {
            if (DEBUG) Log.i(TAG, "geteIDState");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    return eid.geteIDState();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            // Fallback when no HAL is available or the call throws.
            return 47;
        }

        @Override
        public String getSecureFaceData() throws RemoteException {
            if (DEBUG) Log.i(TAG, "getSecureFaceData");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    // The HAL bytes are sent to the client as single-line Base64, and NO_WRAP
                    // keeps line breaks out of the output.
                    byte[] snap = eid.snap();
                    if (snap != null) {
                        return Base64.encodeToString(snap, 0, snap.length, Base64.NO_WRAP);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public String getSecureFaceData_ex(byte[] plain, int length) throws RemoteException {
            if (DEBUG) Log.i(TAG, "getSecureFaceData_ex");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    // The client's plain and length go to encrypt unchanged, and the result is
                    // Base64-encoded like getSecureFaceData.
                    byte[] snap_ex = eid.encrypt(plain, length);
                    if (snap_ex != null) {
                        return Base64.encodeToString(snap_ex, 0, snap_ex.length, Base64.NO_WRAP);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public String applyeIDCertificate() throws RemoteException {
            if (DEBUG) Log.i(TAG, "applyeIDCertificate");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    // The HAL's csr bytes become a single-line Base64 string for the client.
                    byte[] csr = eid.csr();
                    if (csr != null) {
                        return Base64.encodeToString(csr, 0, csr.length, Base64.NO_WRAP);
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, e.toString());
            }
            return null;
        }

        @Override
        public String installeIDCertificate(String cert) throws RemoteException {
            if (DEBUG) Log.i(TAG, "installeIDCertificate");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    // The client sends Base64 text. Malformed input makes decode throw
                    // IllegalArgumentException, which the catch turns into a null result. The
                    // HAL's reply is Base64-encoded back.
                    byte[] dec_cert = Base64.decode(cert, Base64.NO_WRAP);
                    byte[] ret = eid.write(dec_cert);
                    if (ret != null) {
                        return Base64.encodeToString(ret, 0, ret.length, Base64.NO_WRAP);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public byte[] geteIDInfo() throws RemoteException {
            if (DEBUG) Log.i(TAG, "geteIDInfo");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    // Raw bytes pass through unchanged, and a null from the HAL stays null.
                    byte[] eid_info = eid.geteIDInfo();
                    if (eid_info != null) {
                        return eid_info;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public byte[] initSign(String r) throws RemoteException {
            if (DEBUG) Log.i(TAG, "initSign");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    // r is hex text. For example "0a" becomes {0x0A}, and a null or empty r hands
                    // null to begin.
                    byte[] dec_data = hexStringToBytes(r);
                    byte[] ret = eid.begin(dec_data);
                    if (ret != null) {
                        return ret;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public String finishSign(long session, int timeout) {
            if (DEBUG) Log.i(TAG, "finishSign");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    // The result goes back as lowercase hex. An empty HAL result also gives null,
                    // because BytesTohexString returns null for an empty array.
                    byte[] ret = eid.finish(session, timeout);
                    if (ret != null) {
                        return BytesTohexString(ret);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public byte[] finishSign_ex(long session, int timeout, byte[] plain, int length) {
            if (DEBUG) Log.i(TAG, "finishSign_ex");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    // Unlike finishSign, the bytes are returned raw, without hex conversion.
                    byte[] ret = eid.finish_ex(session, timeout, plain, length);
                    if (ret != null) {
                        return ret;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public boolean abortSign(long session) {
            if (DEBUG) Log.i(TAG, "abortSign");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    // The HAL's boolean is passed straight through, and only a missing HAL or an
                    // exception forces false.
                    return eid.abort(session);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return false;
        }

        @Override
        public byte[] geteIDIDCard(int type) throws RemoteException {
            if (DEBUG) Log.i(TAG, "geteIDIDCard");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    byte[] id_card = eid.geteIDIDCard(type);
                    if (id_card != null) {
                        return id_card;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public boolean clear(int type) throws RemoteException {
            if (DEBUG) Log.i(TAG, "clear");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    return eid.clear(type);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return false;
        }

        @Override
        public String sign(String r) {
            if (DEBUG) Log.i(TAG, "sign");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    byte[] dec_data = hexStringToBytes(r);
                    // Hex in, hex out: "0a" is decoded to {0x0A}, and a HAL result {0x1F} comes
                    // back as "1f".
                    byte[] ret = eid.sign_by_tui(dec_data);
                    if (ret != null) {
                        return BytesTohexString(ret);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public byte[] getRandomData() {
            if (DEBUG) Log.i(TAG, "getRandomData");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    byte[] ret = eid.getRandomData();
                    if (ret != null) {
                        return ret;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public String geteIDSecureIDData(String idcard) throws RemoteException {
            if (DEBUG) Log.i(TAG, "geteIDSecureIDData");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    // The id card string is hex-decoded for the HAL, and the result is returned as
                    // Base64, not hex.
                    byte[] data = eid.geteIDSecureIDData(hexStringToBytes(idcard));
                    if (data != null) {
                        return Base64.encodeToString(data, 0, data.length, Base64.NO_WRAP);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public String geteIDDesensitizedIDData(int type) throws RemoteException {
            if (DEBUG) Log.i(TAG, "geteIDDesensitizedIDData");
            try {
                IEidDevice eid = getHalInstance();
                if (eid != null) {
                    // type is forwarded unchanged, and the result is Base64-encoded.
                    byte[] data = eid.geteIDDesensitizedIDData(type);
                    if (data != null) {
                        return Base64.encodeToString(data, 0, data.length, Base64.NO_WRAP);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public int getVersion() throws RemoteException {
            // The version is a fixed constant with no HAL call, so it answers even when the HAL is
            // unavailable.
            return 3;
        }
    }

    private byte charToByte(char c) {
        // Gives the character's position in the uppercase digit table, for example 'A' gives 10.
        // Input must therefore be uppercase hex, which hexStringToBytes ensures by upper-casing
        // first.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    private byte[] hexStringToBytes(String hexString) {

        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Upper-casing first lets lowercase input such as "ff" match the table.
        hexString = hexString.toUpperCase();
        // Two characters make one byte, and integer division drops a trailing odd character, so
        // "1F3" yields one byte.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // The high nibble is shifted left 4 bits and ORed with the low one. For example "1F"
            // gives 1<<4 | 15 = 31, and "FF" gives 255, which the byte cast stores as -1.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private String BytesTohexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Both null and zero-length arrays give null, so an empty HAL result reaches the client as
        // null rather than "".
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking removes sign extension: byte -1 becomes 255, which prints as "ff" instead of
            // "ffffffff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads single-digit values to two characters, for example 5 gives "5" and then "05".
            // Output is lowercase because toHexString emits lowercase.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}

/*
 * Exercises EidService only through the raw binder that bindService hands back, building each
 * request parcel by hand with the interface token, the transaction code and its arguments, then
 * reading the reply after readException. Tests that need hardware first register an
 * EidDeviceStandIn holding a fresh AES face key and one ID card of type 1, and only then bind.
 * mService, mFaceKey and mHal are set by bind and bindWithHal, so those must run before any call.
 * Replies are checked against the same keys, either by verifying ECDSA signatures with the key
 * from applyeIDCertificate or by decrypting sealed face data with mFaceKey.
 */
package com.ixlano.eidapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import vendor.oplus.hardware.eid.EidDeviceStandIn;

/** Calls EidService as a client app does: bindService, then transact on the binder it receives. */
@RunWith(RobolectricTestRunner.class)
public class EidServiceTest {

    private static final byte[] FACE = "face seen by the secure camera".getBytes();
    /**
     * Eighteen characters, so the masked form at the end keeps its first and last character and
     * stars the 16 between.
     */
    private static final byte[] ID_CARD = "110101199003070012".getBytes();
    private static final byte[] DATA = "order 42: pay 10.00".getBytes();
    /**
     * Only its first five bytes are sent where a length of 5 is given, so the tests also prove
     * that the length is honoured.
     */
    private static final byte[] EXTRA = "nonce-and-padding".getBytes();

    /**
     * Stays null until the ServiceConnection fires inside bind.
     */
    private IBinder mService;
    private SecretKey mFaceKey;
    private EidDeviceStandIn mHal;

    private void bind() {
        Intent intent = new Intent().setComponent(
                new ComponentName("com.oplus.eid", "com.oplus.eid.EidService"));
        RuntimeEnvironment.getApplication().bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric posts onServiceConnected to the main looper, so without idling here mService
        // would still be null and the assertion below would fail.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mService);
    }

    private void bindWithHal() throws Exception {
        mFaceKey = KeyGenerator.getInstance("AES").generateKey();
        mHal = new EidDeviceStandIn(FACE, mFaceKey, Map.of(1, ID_CARD));
        // Registered before bind so the HAL is in place from the service's first call.
        mHal.register();
        bind();
    }

    private Parcel call(int code, Consumer<Parcel> args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The generated Stub checks this token before dispatching, so it must be written ahead of
        // the arguments.
        data.writeInterfaceToken(IEidService.DESCRIPTOR);
        args.accept(data);
        // transact gives false for a code the service does not handle, so a wrong transaction
        // constant fails here instead of yielding an empty reply.
        assertTrue(mService.transact(code, data, reply, 0));
        // Rethrows any exception the service wrote into the reply and leaves the parcel positioned
        // at the return value for the caller to read.
        reply.readException();
        return reply;
    }

    private Parcel call(int code) throws RemoteException {
        return call(code, data -> { });
    }

    private Parcel call(int code, String arg) throws RemoteException {
        return call(code, data -> data.writeString(arg));
    }

    private PublicKey applyeIDCertificate() throws Exception {
        // The reply is Base64 of an X.509 SubjectPublicKeyInfo; it decodes as an EC key because
        // the HAL answers its CSR request with the encoded EC public key.
        String csr = call(IEidService.Stub.TRANSACTION_applyeIDCertificate).readString();
        return KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(csr)));
    }

    private String installeIDCertificate(byte[] cert) throws RemoteException {
        return call(IEidService.Stub.TRANSACTION_installeIDCertificate,
                Base64.getEncoder().encodeToString(cert)).readString();
    }

    /**
     * Data travels as a hex string, and the reply is the session id as 8 big-endian bytes, which
     * ByteBuffer reads back as a long by default.
     */
    private long initSign(byte[] data) throws RemoteException {
        byte[] session = call(IEidService.Stub.TRANSACTION_initSign,
                HexFormat.of().formatHex(data)).createByteArray();
        return ByteBuffer.wrap(session).getLong();
    }

    /**
     * Feeds the parts in order, so the signature must cover their concatenation; verifies(key,
     * sig, DATA, first5) checks DATA followed by five bytes.
     */
    private static boolean verifies(PublicKey key, byte[] signature, byte[]... signed)
            throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        for (byte[] part : signed) {
            verifier.update(part);
        }
        return verifier.verify(signature);
    }

    private byte[] open(String sealed) throws Exception {
        // Uses the same "AES" transformation string as the HAL when it seals, so both sides get
        // the same provider defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, mFaceKey);
        return cipher.doFinal(Base64.getDecoder().decode(sealed));
    }

    @Test
    public void bindAnswersDescriptorAndVersion() throws RemoteException {
        bind();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION is answered by Binder itself with the descriptor, so it needs no
        // interface token and no call helper.
        assertTrue(mService.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        assertEquals("com.ixlano.eidapi.IEidService", reply.readString());
        assertEquals(3, call(IEidService.Stub.TRANSACTION_getVersion).readInt());
    }

    @Test
    public void withoutHalEachCallAnswersItsDefault() throws RemoteException {
        bind();
        assertEquals(0, call(IEidService.Stub.TRANSACTION_haseIDCertificate).readInt());
        // The value is pinned exactly as the service reports it when no HAL is registered.
        assertEquals(47, call(IEidService.Stub.TRANSACTION_geteIDState).readInt());
        assertNull(call(IEidService.Stub.TRANSACTION_applyeIDCertificate).readString());
    }

    @Test
    public void certificateStatusFollowsInstall() throws Exception {
        bindWithHal();
        assertEquals(0, call(IEidService.Stub.TRANSACTION_geteIDState).readInt());
        assertEquals(0, call(IEidService.Stub.TRANSACTION_haseIDCertificate).readInt());
        // The CSR must come first: the HAL rejects a certificate write until a CSR has been made.
        applyeIDCertificate();
        assertEquals(1, call(IEidService.Stub.TRANSACTION_geteIDState).readInt());
        installeIDCertificate("certificate".getBytes());
        assertEquals(2, call(IEidService.Stub.TRANSACTION_geteIDState).readInt());
        // The HAL reports the byte 0 once a certificate is written, yet the service must answer 1
        // here, so this pins the service's mapping of that byte.
        assertEquals(1, call(IEidService.Stub.TRANSACTION_haseIDCertificate).readInt());
    }

    @Test
    public void provisioningReturnsKeyAndCertificateDigest() throws Exception {
        bindWithHal();
        PublicKey key = applyeIDCertificate();
        assertEquals("EC", key.getAlgorithm());
        byte[] cert = "certificate issued for the key".getBytes();
        // The installed certificate is answered with the Base64 of its SHA-256 digest.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(cert),
                Base64.getDecoder().decode(installeIDCertificate(cert)));
    }

    @Test
    public void signingSessionsSignTheirData() throws Exception {
        bindWithHal();
        PublicKey key = applyeIDCertificate();
        long session = initSign(DATA);
        String signature = call(IEidService.Stub.TRANSACTION_finishSign,
                data -> { data.writeLong(session); data.writeInt(30); }).readString();
        assertTrue(verifies(key, HexFormat.of().parseHex(signature), DATA));

        long second = initSign(DATA);
        // Session ids come from one counter that grows by one for each session begun, e.g. 1 for
        // the first and 2 for the second.
        assertEquals(session + 1, second);
        byte[] signatureEx = call(IEidService.Stub.TRANSACTION_finishSign_ex, data -> {
            data.writeLong(second);
            data.writeInt(30);
            data.writeByteArray(EXTRA);
            // Length 5 appends only the first five bytes of EXTRA to the session's data before
            // signing, so the check below passes DATA and a five-byte copy.
            data.writeInt(5);
        }).createByteArray();
        // finishSign_ex returns raw signature bytes, while finishSign returns a hex string.
        assertTrue(verifies(key, signatureEx, DATA, Arrays.copyOf(EXTRA, 5)));

        long third = initSign(DATA);
        // Aborting a live session answers 1; the same call on an unknown id answers 0 further
        // down.
        assertEquals(1, call(IEidService.Stub.TRANSACTION_abortSign,
                data -> data.writeLong(third)).readInt());
    }

    @Test
    public void signInOneStep() throws Exception {
        bindWithHal();
        PublicKey key = applyeIDCertificate();
        String signature = call(IEidService.Stub.TRANSACTION_sign,
                HexFormat.of().formatHex(DATA)).readString();
        assertTrue(verifies(key, HexFormat.of().parseHex(signature), DATA));
    }

    @Test
    public void secureFaceDataOpensWithTheFaceKey() throws Exception {
        bindWithHal();
        // getSecureFaceData answers Base64 ciphertext that opens to exactly FACE.
        assertArrayEquals(FACE, open(call(IEidService.Stub.TRANSACTION_getSecureFaceData).readString()));
        String sealed = call(IEidService.Stub.TRANSACTION_getSecureFaceData_ex, data -> {
            data.writeByteArray(EXTRA);
            data.writeInt(5);
        }).readString();
        // The buffer's capacity equals the bytes put into it, so array() is the whole expected
        // plaintext: FACE followed by the first five bytes of EXTRA.
        ByteBuffer expected = ByteBuffer.allocate(FACE.length + 5).put(FACE).put(EXTRA, 0, 5);
        assertArrayEquals(expected.array(), open(sealed));
    }

    @Test
    public void idDataIsReadSignedMaskedAndCleared() throws Exception {
        bindWithHal();
        PublicKey key = applyeIDCertificate();
        byte[] cert = "certificate".getBytes();
        installeIDCertificate(cert);
        // geteIDInfo gives back the certificate bytes exactly as installed.
        assertArrayEquals(cert, call(IEidService.Stub.TRANSACTION_geteIDInfo).createByteArray());
        assertArrayEquals(ID_CARD, call(IEidService.Stub.TRANSACTION_geteIDIDCard,
                data -> data.writeInt(1)).createByteArray());
        // The HAL signs the input only when it equals a stored card, and this reply is Base64
        // rather than the hex that sign returns.
        String signature = call(IEidService.Stub.TRANSACTION_geteIDSecureIDData,
                HexFormat.of().formatHex(ID_CARD)).readString();
        assertTrue(verifies(key, Base64.getDecoder().decode(signature), ID_CARD));
        String masked = call(IEidService.Stub.TRANSACTION_geteIDDesensitizedIDData,
                data -> data.writeInt(1)).readString();
        // 18 characters in, first and last kept, the 16 between replaced with '*'.
        assertEquals("1****************2", new String(Base64.getDecoder().decode(masked)));
        assertEquals(1, call(IEidService.Stub.TRANSACTION_clear, data -> data.writeInt(1)).readInt());
        // After clear, the card of type 1 is gone, so reading it answers null instead of throwing.
        assertNull(call(IEidService.Stub.TRANSACTION_geteIDIDCard,
                data -> data.writeInt(1)).createByteArray());
    }

    @Test
    public void randomDataDiffersEachCall() throws Exception {
        bindWithHal();
        byte[] first = call(IEidService.Stub.TRANSACTION_getRandomData).createByteArray();
        assertEquals(32, first.length);
        // Two independent 32-byte draws; a match would be astronomically unlikely, so inequality
        // is a stable check.
        assertFalse(Arrays.equals(first,
                call(IEidService.Stub.TRANSACTION_getRandomData).createByteArray()));
    }

    @Test
    public void badInputAndUnknownSessionsAnswerNothing() throws Exception {
        bindWithHal();
        applyeIDCertificate();
        // Empty input must yield a null answer, and call's readException also proves that no
        // exception reached the client.
        assertNull(call(IEidService.Stub.TRANSACTION_initSign, "").createByteArray());
        assertNull(call(IEidService.Stub.TRANSACTION_sign, "").readString());
        assertNull(call(IEidService.Stub.TRANSACTION_installeIDCertificate, "not base64").readString());
        long session = initSign(DATA);
        // The abort result is ignored here; what matters is that finishing the aborted session
        // then answers null.
        call(IEidService.Stub.TRANSACTION_abortSign, data -> data.writeLong(session));
        assertNull(call(IEidService.Stub.TRANSACTION_finishSign,
                data -> { data.writeLong(session); data.writeInt(30); }).readString());
        assertEquals(0, call(IEidService.Stub.TRANSACTION_abortSign,
                data -> data.writeLong(99)).readInt());
    }

    @Test
    public void deadHalIsFoundAnew() throws Exception {
        bindWithHal();
        applyeIDCertificate();
        assertEquals(1, call(IEidService.Stub.TRANSACTION_geteIDState).readInt());
        // Fires the death recipient the service linked on this HAL, as the system would when the
        // HAL process dies.
        mHal.die();
        // Registered under the same name but with no CSR done, so state 0 below shows the service
        // now talks to this new HAL rather than the dead one.
        new EidDeviceStandIn(FACE, mFaceKey, Map.of()).register();
        assertEquals(0, call(IEidService.Stub.TRANSACTION_geteIDState).readInt());
    }

    /**
     * Matches only INFO entries under the service's tag whose message is exactly the method name.
     */
    private boolean traced(String name) {
        return ShadowLog.getLogsForTag("eID-Service").stream()
                .anyMatch(item -> item.type == Log.INFO && item.msg.equals(name));
    }

    @Test
    public void callsAreTracedWhenPanicPropertyIsSet() throws RemoteException {
        // Set before binding, so the service can see it from its first call.
        SystemProperties.set("persist.sys.assert.panic", "true");
        bind();
        call(IEidService.Stub.TRANSACTION_haseIDCertificate);
        call(IEidService.Stub.TRANSACTION_geteIDDesensitizedIDData, data -> data.writeInt(1));
        assertTrue(traced("haseIDCertificate"));
        assertTrue(traced("geteIDDesensitizedIDData"));
    }

    @Test
    public void callsAreNotTracedByDefault() throws RemoteException {
        bind();
        call(IEidService.Stub.TRANSACTION_haseIDCertificate);
        call(IEidService.Stub.TRANSACTION_geteIDDesensitizedIDData, data -> data.writeInt(1));
        assertFalse(traced("haseIDCertificate"));
        assertFalse(traced("geteIDDesensitizedIDData"));
    }
}

/*
 * A plain stand-in for the phone's eID HAL, vendor.oplus.hardware.eid.IEidDevice: a device that these
 * machines lack. It answers the transaction codes that IEidDevice.Stub.Proxy sends, reading and writing
 * each parcel as the Proxy does, and registers itself with Robolectric's ShadowServiceManager, so that
 * EidService finds it and calls it through the project's Proxy.
 */
package vendor.oplus.hardware.eid;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class EidDeviceStandIn extends Binder {

    private final byte[] mFace;
    private final SecretKey mFaceKey;
    private final Map<Integer, byte[]> mIdCards;
    private final KeyPair mKeys;
    private final Map<Long, byte[]> mSessions = new HashMap<>();
    private long mLastSession;
    private boolean mCsrDone;
    private byte[] mCert;
    private DeathRecipient mRecipient;

    public EidDeviceStandIn(byte[] face, SecretKey faceKey, Map<Integer, byte[]> idCards)
            throws GeneralSecurityException {
        mFace = face;
        mFaceKey = faceKey;
        mIdCards = new HashMap<>(idCards);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        mKeys = generator.generateKeyPair();
    }

    public void register() {
        String name = IEidDevice.DESCRIPTOR + "/default";
        ShadowServiceManager.setServiceDeclaredOrNot(name, true);
        ShadowServiceManager.addBinderService(name, IEidDevice.class, IEidDevice.Stub.asInterface(this));
    }

    /**
     * android.os.Binder's linkToDeath does nothing for a local object, which never dies; this stub
     * instead keeps the recipient, only the last one linked, so that die() can call it.
     */
    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        mRecipient = recipient;
    }

    /** Tells the linked recipient that this HAL died, as the system does when its process dies. */
    public void die() {
        mRecipient.binderDied();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 17) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(IEidDevice.DESCRIPTOR);
        Object result;
        try {
            result = answer(code, data);
        } catch (IllegalArgumentException | IllegalStateException e) {
            reply.writeException(e);
            return true;
        }
        reply.writeNoException();
        if (result instanceof Boolean) {
            reply.writeBoolean((Boolean) result);
        } else if (result instanceof Byte) {
            reply.writeByte((Byte) result);
        } else if (result instanceof Integer) {
            reply.writeInt((Integer) result);
        } else {
            reply.writeByteArray((byte[]) result);
        }
        return true;
    }

    private Object answer(int code, Parcel data) {
        switch (code) {
            case 1: // abort(session)
                return mSessions.remove(data.readLong()) != null;
            case 2: { // begin(data)
                byte[] input = required(data.createByteArray());
                mSessions.put(++mLastSession, input);
                return ByteBuffer.allocate(Long.BYTES).putLong(mLastSession).array();
            }
            case 3: // clear(type)
                return mIdCards.remove(data.readInt()) != null;
            case 4: // csr
                mCsrDone = true;
                return mKeys.getPublic().getEncoded();
            case 5: { // encrypt(plain, length)
                byte[] plain = data.createByteArray();
                return seal(append(mFace, plain, data.readInt()));
            }
            case 6: { // finish(session, timeout): no screen to wait on, so the timeout is not used
                long id = data.readLong();
                data.readInt();
                return sign(closeSession(id));
            }
            case 7: { // finish_ex(session, timeout, plain, length)
                long id = data.readLong();
                data.readInt();
                byte[] plain = data.createByteArray();
                int length = data.readInt();
                return sign(append(closeSession(id), plain, length));
            }
            case 8: { // getRandomData
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                return random;
            }
            case 9: { // geteIDDesensitizedIDData(type)
                byte[] card = mIdCards.get(data.readInt());
                if (card == null) {
                    return null;
                }
                byte[] masked = card.clone();
                for (int i = 1; i < masked.length - 1; i++) {
                    masked[i] = '*';
                }
                return masked;
            }
            case 10: // geteIDIDCard(type)
                return mIdCards.get(data.readInt());
            case 11: // geteIDInfo
                return mCert;
            case 12: { // geteIDSecureIDData(id)
                byte[] id = required(data.createByteArray());
                for (byte[] card : mIdCards.values()) {
                    if (Arrays.equals(card, id)) {
                        return sign(id);
                    }
                }
                return null;
            }
            case 13: // geteIDState
                return mCert != null ? 2 : mCsrDone ? 1 : 0;
            case 14: // haseIDCertificate
                return (byte) (mCert != null ? 0 : 1);
            case 15: // sign_by_tui(data)
                return sign(required(data.createByteArray()));
            case 16: // snap
                return seal(mFace);
            default: { // 17, write(cert)
                byte[] cert = required(data.createByteArray());
                if (!mCsrDone) {
                    throw new IllegalStateException("no csr yet");
                }
                mCert = cert;
                return crypto(() -> MessageDigest.getInstance("SHA-256").digest(cert));
            }
        }
    }

    private static byte[] required(byte[] input) {
        if (input == null) {
            throw new IllegalArgumentException("no input");
        }
        return input;
    }

    private byte[] closeSession(long id) {
        byte[] session = mSessions.remove(id);
        if (session == null) {
            throw new IllegalArgumentException("no session " + id);
        }
        return session;
    }

    private static byte[] append(byte[] head, byte[] plain, int length) {
        if (plain == null || length < 0 || length > plain.length) {
            throw new IllegalArgumentException("bad length " + length);
        }
        byte[] joined = Arrays.copyOf(head, head.length + length);
        System.arraycopy(plain, 0, joined, head.length, length);
        return joined;
    }

    private byte[] sign(byte[] input) {
        return crypto(() -> {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(mKeys.getPrivate());
            signature.update(input);
            return signature.sign();
        });
    }

    private byte[] seal(byte[] input) {
        return crypto(() -> {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, mFaceKey);
            return cipher.doFinal(input);
        });
    }

    private interface CryptoStep {
        byte[] run() throws GeneralSecurityException;
    }

    private static byte[] crypto(CryptoStep step) {
        try {
            return step.run();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

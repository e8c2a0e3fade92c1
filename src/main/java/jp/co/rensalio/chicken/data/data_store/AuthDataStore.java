/*
 * Keeps the device's 16-byte auth token in Realm as an AuthObject of the device type, and derives
 * hashed tokens from it. getAuthToken returns the stored token or, when none can be read, makes
 * and stores a random one through resetAuthToken and updateAuthToken. Writes open their own Realm
 * transaction, so callers must not already be inside one. calcHashedToken checks both input
 * lengths before hashing the app key, the seed and the token together.
 */
package jp.co.rensalio.chicken.data.data_store;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.primitives.Bytes;

import io.realm.Realm;
import io.realm.RealmResults;

import java.security.SecureRandom;
import java.util.UUID;

import jp.co.rensalio.chicken.data.realm_object.AuthObject;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.util.app.ByteUtils;
import jp.co.rensalio.chicken.util.app.Crypto;

public class AuthDataStore {

    public static final int AUTH_TOKEN_LENGTH = 16;
    public static final int AUTH_HASHED_TOKEN_LENGTH = 4;
    public static final int AUTH_SEED_LENGTH = 4;

    /**
     * Any exception from the lookup, including first() on empty results, leads to resetAuthToken,
     * so the caller gets 16 fresh bytes unless the write itself fails.
     */
    @NonNull
    public byte[] getAuthToken(@NonNull Realm realm) throws InternalException {
        try {
            return findDeviceAuth(realm).first().getToken();
        } catch (Exception ignore) {
            return resetAuthToken(realm);
        }
    }

    public byte[] resetAuthToken(@NonNull Realm realm) throws InternalException {
        byte[] newAuthToken = new byte[AUTH_TOKEN_LENGTH];
        new SecureRandom().nextBytes(newAuthToken);
        updateAuthToken(newAuthToken, realm);
        return newAuthToken;
    }

    /**
     * The length check runs before beginTransaction, so a bad token leaves no transaction open.
     * When no device AuthObject exists yet, one is created with a random UUID key and the device
     * type.
     */
    public void updateAuthToken(byte[] authToken, @NonNull Realm realm) throws InternalException {
        if (authToken.length != AUTH_TOKEN_LENGTH) {
            String tag = this.getClass().getSimpleName();
            String absMes = "Invalid auth token";
            Log.w(tag, absMes + " length: " + authToken.length);
            throw new ProgramException(absMes + " length: " + authToken.length);
        }

        AuthObject deviceAuth;
        realm.beginTransaction();
        try {
            deviceAuth = findDeviceAuth(realm).first();
        } catch (Exception ignore) {
            deviceAuth = realm.createObject(AuthObject.class, UUID.randomUUID().toString());
            deviceAuth.setAuthTypeRaw(AuthObject.AUTH_TYPE_DEVICE);
        }
        deviceAuth.setToken(authToken);
        realm.commitTransaction();
    }

    public byte[] calcHashedToken(byte[] authToken, byte[] seed) throws InternalException {
        if (authToken.length != AUTH_TOKEN_LENGTH) {
            String tag = this.getClass().getSimpleName();
            String absMes = "Invalid auth token";
            Log.w(tag, absMes + " length: " + authToken.length);
            throw new ProgramException(absMes + " length: " + authToken.length);
        }
        if (seed.length != AUTH_SEED_LENGTH) {
            String tag = this.getClass().getSimpleName();
            String absMes = "Invalid auth seed";
            Log.w(tag, absMes + ": " + ByteUtils.pretty(seed));
            throw new ProgramException(absMes + " length: " + seed.length);
        }

        // 自前のトークン + シード + アプリの秘密鍵をもとにハッシュ値を生成
        byte[] toEncrypt = Bytes.concat(Crypto.PRIVATE_BYTE_KEY, seed, authToken);
        return Crypto.hash32(toEncrypt);
    }

    /**
     * Returns every AuthObject of the device type; the callers use only the first.
     */
    @NonNull
    private RealmResults<AuthObject> findDeviceAuth(@NonNull Realm realm) {
        return realm.where(AuthObject.class)
                .equalTo("authTypeRaw", AuthObject.AUTH_TYPE_DEVICE)
                .findAll();
    }

}

/*
 * Wraps AuthDataStore token operations with uniform exception handling. Each method opens the
 * default Realm in try-with-resources, so the instance is closed whether the call returns or
 * throws. InternalException from the store passes through unchanged. Any other RuntimeException
 * has its stack trace printed and is rethrown as a ProgramException carrying its toString text.
 */
package jp.co.rensalio.chicken.data.repository;

import io.realm.Realm;

import jp.co.rensalio.chicken.data.data_store.AuthDataStore;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.domain.repository.AuthRepository;

public class AuthRepositoryImpl implements AuthRepository {
    private final AuthDataStore mAuthDataStore;

    public AuthRepositoryImpl(AuthDataStore authDataStore) {
        mAuthDataStore = authDataStore;
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "ThrowFromFinallyBlock"})
    @Override
    public byte[] getAuthToken() throws InternalException {
        try {
            // The Realm is closed when this block exits, so the returned value must not depend on
            // an open Realm.
            try(Realm realm = Realm.getDefaultInstance()) {
                return mAuthDataStore.getAuthToken(realm);
            }
        } catch(InternalException e) {
            throw e;
        } catch(RuntimeException e) {
            e.printStackTrace();
            throw new ProgramException(e.toString());
        }
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "ThrowFromFinallyBlock"})
    @Override
    public byte[] resetAuthToken() throws InternalException {
        try {
            try(Realm realm = Realm.getDefaultInstance()) {
                // Returns whatever new token the store produces.
                return mAuthDataStore.resetAuthToken(realm);
            }
        } catch(InternalException e) {
            throw e;
        } catch(RuntimeException e) {
            e.printStackTrace();
            throw new ProgramException(e.toString());
        }
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "ThrowFromFinallyBlock"})
    @Override
    public void updateAuthToken(byte[] token) throws InternalException {
        try {
            try(Realm realm = Realm.getDefaultInstance()) {
                // The token array is passed to the store unchanged.
                mAuthDataStore.updateAuthToken(token, realm);
            }
        }catch(InternalException e) {
            throw e;
        } catch(RuntimeException e) {
            e.printStackTrace();
            throw new ProgramException(e.toString());
        }
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "ThrowFromFinallyBlock"})
    @Override
    public byte[] calcHashedToken(byte[] authToken, byte[] seed) throws InternalException {
        try {
            try(Realm realm = Realm.getDefaultInstance()) {
                // The hash is computed by the store from the given token and seed.
                return mAuthDataStore.calcHashedToken(authToken, seed);
            }
        }catch(InternalException e) {
            throw e;
        } catch(RuntimeException e) {
            e.printStackTrace();
            throw new ProgramException(e.toString());
        }
    }
}

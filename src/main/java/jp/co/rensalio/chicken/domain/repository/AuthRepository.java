package jp.co.rensalio.chicken.domain.repository;

import jp.co.rensalio.chicken.domain.exception.standard.InternalException;

/**
 * Every operation works on raw byte arrays and reports failure as InternalException.
 * resetAuthToken returns the new token as well as resetting it, so its result should be used
 * instead of calling getAuthToken again.
 */
public interface AuthRepository {
    /**
     * 指定のデータをHash化し返す。
     *
     * @return Hash化済みデータ
     * @throws InternalException
     */
    byte[] calcHashedToken(byte[] authToken, byte[] seed) throws InternalException;

    /**
     * 認証トークンを取得し返す。
     *
     * @return トークン
     * @throws InternalException
     */
    byte[] getAuthToken() throws InternalException;

    /**
     * 認証トークンを再設定する。
     *
     * @throws InternalException
     */
    byte[] resetAuthToken() throws InternalException;

    /**
     * 認証トークンを更新する。
     *
     * @param newToken 新しいトークン
     */
    void updateAuthToken(byte[] newToken) throws InternalException;
}

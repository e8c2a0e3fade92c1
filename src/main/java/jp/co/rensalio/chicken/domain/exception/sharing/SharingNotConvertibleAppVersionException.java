/*
 * Unchecked marker exception with no message, cause or fields; only its class sets it apart from
 * the other InternalSharingException subtypes when it is caught.
 */
package jp.co.rensalio.chicken.domain.exception.sharing;

/**
 * コンバートできないバージョンのアプリ例外
 */
public final class SharingNotConvertibleAppVersionException extends InternalSharingException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public SharingNotConvertibleAppVersionException() {
        super();
    }
}

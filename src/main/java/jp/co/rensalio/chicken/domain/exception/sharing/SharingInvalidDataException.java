/*
 * Unchecked marker exception without message or cause; callers catch it by its type or through the
 * InternalSharingException base.
 */
package jp.co.rensalio.chicken.domain.exception.sharing;

/**
 * 無効なデータ例外
 */
public final class SharingInvalidDataException extends InternalSharingException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public SharingInvalidDataException() {
        super();
    }
}

/*
 * Unchecked marker exception without message or cause; only its type sets it apart from the other
 * InternalSharingException subtypes.
 */
package jp.co.rensalio.chicken.domain.exception.sharing;

/**
 * チキンが存在しない例外
 */
public final class SharingEmptyChickenException extends InternalSharingException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public SharingEmptyChickenException() {
        super();
    }
}

/*
 * Unchecked marker exception with no message or cause; handlers of InternalSharingException
 * recognise this case only by its concrete class.
 */
package jp.co.rensalio.chicken.domain.exception.sharing;

/**
 * 一度に共有できない数のチキン例外
 */
public final class SharingOverChickensException extends InternalSharingException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public SharingOverChickensException() {
        super();
    }
}

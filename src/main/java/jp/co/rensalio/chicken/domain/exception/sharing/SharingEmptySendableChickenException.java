/*
 * Unchecked marker exception with no message, cause or fields; handlers can pick it out among
 * InternalSharingException subtypes only with an instanceof check or its own catch.
 */
package jp.co.rensalio.chicken.domain.exception.sharing;

/**
 * 共有するチキンが一つもない例外
 */
public final class SharingEmptySendableChickenException extends InternalSharingException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public SharingEmptySendableChickenException() {
        super();
    }
}

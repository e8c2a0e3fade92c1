/*
 * Abstract unchecked base of the sharing exceptions, so a single catch of this type covers each
 * subtype, and it adds no message or state.
 */
package jp.co.rensalio.chicken.domain.exception.sharing;

public abstract class InternalSharingException extends RuntimeException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public InternalSharingException() {
        super();
    }
}

/*
 * Abstract unchecked root of the standard exceptions; catching it covers each subtype, and it adds
 * no state or message of its own.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

public abstract class InternalException extends RuntimeException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public InternalException() {
        super();
    }
}

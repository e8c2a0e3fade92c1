/*
 * Abstract unchecked base for the chicken_valid exceptions, so ValidNameEmptyLengthException and
 * ValidNameOverLengthException can be caught together; it adds no message or state.
 */
package jp.co.rensalio.chicken.domain.exception.chicken_valid;

public abstract class InternalChickenValidException extends RuntimeException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public InternalChickenValidException() {
        super();
    }
}

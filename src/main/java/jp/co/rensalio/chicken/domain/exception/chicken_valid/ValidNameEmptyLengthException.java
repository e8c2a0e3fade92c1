/*
 * Unchecked exception with no message, cause or fields; catch it by its own type, or together with
 * the over-length case through InternalChickenValidException.
 */
package jp.co.rensalio.chicken.domain.exception.chicken_valid;

/**
 * チキンの名前が未設定
 */
public final class ValidNameEmptyLengthException extends InternalChickenValidException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public ValidNameEmptyLengthException() {
        super();
    }
}

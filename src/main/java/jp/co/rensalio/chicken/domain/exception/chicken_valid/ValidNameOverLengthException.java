/*
 * Unchecked exception with no message, cause or fields; only its type tells the over-length name
 * case apart from the empty-name one.
 */
package jp.co.rensalio.chicken.domain.exception.chicken_valid;

/**
 * チキンの名前が文字数オーバー
 */
public final class ValidNameOverLengthException extends InternalChickenValidException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public ValidNameOverLengthException() {
        super();
    }
}

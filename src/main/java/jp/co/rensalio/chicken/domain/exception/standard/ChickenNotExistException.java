/*
 * Unchecked marker exception without message or cause; callers catch it by type or through the
 * InternalException base.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * チキンが見つからない例外
 */
public final class ChickenNotExistException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public ChickenNotExistException() {
        super();
    }
}

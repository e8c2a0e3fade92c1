/*
 * Unchecked marker exception without message or cause; catch it by type or through the
 * InternalException base.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * 復旧時期に該当するチキンが無いエラー
 */
final public class RecoveryChickenNotFoundException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public RecoveryChickenNotFoundException() {
        super();
    }
}

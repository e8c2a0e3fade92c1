/*
 * Unchecked marker exception without message or cause; callers catch it by type or through the
 * InternalException base.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * チキンを対象とするタイマーがない例外
 */
public final class EmptyChickenTargetException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public EmptyChickenTargetException() {
        super();
    }
}

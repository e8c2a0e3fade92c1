/*
 * Unchecked marker exception without message or cause; unlike its siblings it is not final, so it
 * can be subclassed.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * 位置情報のアクセスを許可していない
 */
public class LocationPermissionException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public LocationPermissionException() {
        super();
    }
}

/*
 * Unchecked marker exception without message or cause; handlers of InternalSharingException can
 * recognise this CK2 case only by checking its class.
 */
package jp.co.rensalio.chicken.domain.exception.sharing;

/**
 * CK2以下のものは共有できない例外
 */
public final class SharingCk2VersionException extends InternalSharingException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public SharingCk2VersionException() {
        super();
    }
}

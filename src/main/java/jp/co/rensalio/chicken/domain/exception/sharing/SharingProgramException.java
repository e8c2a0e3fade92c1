/*
 * Sharing exception that keeps a free-text message in a public field and shows it only through
 * toString, because the text is never handed to the RuntimeException constructor.
 */
package jp.co.rensalio.chicken.domain.exception.sharing;

import android.support.annotation.NonNull;

/**
 * プログラム例外
 */
public final class SharingProgramException extends InternalSharingException {
    //==============================================================================================
    // variables
    //----------------------------------------------------------------------------------------------
    public String mMessage = null;

    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public SharingProgramException(@NonNull String message) {
        // The implicit super() runs here, so getMessage() stays null and the text lives only in
        // mMessage.
        mMessage = message;
    }

    public SharingProgramException() {
        super();
    }

    //==============================================================================================
    // override method
    //----------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Throwable.toString gives just the class name because the message is null; new
        // SharingProgramException("x") therefore prints the class name plus " with x", and the
        // no-argument form prints " with null".
        return super.toString() + " with " + mMessage;
    }
}

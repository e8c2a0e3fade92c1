/*
 * Sharing exception that keeps an arbitrary Exception in a public field rather than as the
 * Throwable cause, so getCause() returns null and only toString shows it.
 */
package jp.co.rensalio.chicken.domain.exception.sharing;

import android.support.annotation.Nullable;

/**
 * 予期せぬ例外
 */
public final class SharingUnexpectedException extends InternalSharingException {
    //==============================================================================================
    // variables
    //----------------------------------------------------------------------------------------------
    public Exception mException = null;

    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public SharingUnexpectedException() {
        super();
    }
    public SharingUnexpectedException(@Nullable Exception exception) {
        // A null argument leaves this instance the same as one built with the no-argument
        // constructor.
        mException = exception;
    }

    //==============================================================================================
    // override method
    //----------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Appends the wrapped exception's toString, or the word null when none was given.
        return super.toString() + " with " + mException;
    }
}

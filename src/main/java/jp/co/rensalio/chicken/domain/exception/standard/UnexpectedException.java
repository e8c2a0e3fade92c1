/*
 * Unchecked exception with an optional wrapped Exception or message, kept in private fields that
 * are exposed only through toString; neither is passed to the superclass.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

import android.support.annotation.Nullable;

/**
 * 予期せぬ例外
 */
public final class UnexpectedException extends InternalException {
    //==============================================================================================
    // variables
    //----------------------------------------------------------------------------------------------
    private Exception mException = null;
    private String mMessage = null;

    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public UnexpectedException(@Nullable String message) {
        mMessage = message;
    }
    public UnexpectedException(@Nullable Exception exception) {
        mException = exception;
    }

    public UnexpectedException() {
        super();
    }

    //==============================================================================================
    // override method
    //----------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        String s = "";

        // The priority is the reverse of ProgramException: the wrapped exception wins over the
        // message, and a message is joined with a colon instead of " with ".
        if(mException != null) {
            s = super.toString() + " with " + mException;
        }else if(mMessage != null) {
            // Example: new UnexpectedException("busy") prints the class name plus ": busy"; a null
            // message falls through to the bare class name.
            s = super.toString() + ": " + mMessage;
        }else{
            s = super.toString();
        }

        return s;
    }
}

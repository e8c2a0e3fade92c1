/*
 * Unchecked exception that holds either a message or a wrapped Exception in public fields, neither
 * of which is passed to the superclass, and describes whichever one is set in toString.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * プログラム例外
 */
public final class ProgramException extends InternalException {
    //==============================================================================================
    // variables
    //----------------------------------------------------------------------------------------------
    @Nullable
    public String mMessage = null;

    @Nullable
    public Exception mException = null;

    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public ProgramException(@NonNull String message) {
        mMessage = message;
    }
    public ProgramException(@NonNull Exception e) {
        mException = e;
    }

    public ProgramException() {
        super();
    }

    //==============================================================================================
    // override method
    //----------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        String msg = null;

        // The message takes priority: if both public fields were assigned by hand, the wrapped
        // exception is left out of the result.
        if (mMessage != null) {
            msg = super.toString() + " with " + mMessage;
        } else if (mException != null) {
            // Side effect: each toString call on a wrapping instance prints the wrapped
            // exception's stack trace to standard error, so logging this object also dumps that
            // trace.
            mException.printStackTrace();
            msg = super.toString() + " with " + mException.toString();
        } else {
            // No-argument form: only the class name, because getMessage() is null.
            msg = super.toString();
        }

        return msg;
    }
}

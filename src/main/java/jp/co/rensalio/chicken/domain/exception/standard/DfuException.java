/*
 * Unchecked exception that records a code, a type and a message from a failed firmware update;
 * only the code has a getter, and all three appear in toString.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * ファームウェアアップデートエラー
 */
public final class DfuException extends InternalException {
    //==============================================================================================
    // variables
    //----------------------------------------------------------------------------------------------
    private int mCode = -1;
    private int mType = -1;
    private String mMessage = null;

    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public DfuException(int code,int type,String message) {
        super();

        mCode = code;
        mType = type;
        mMessage = message;
    }

    //==============================================================================================
    // getter method
    //----------------------------------------------------------------------------------------------
    public int getCode() {
        return mCode;
    }

    //==============================================================================================
    // override method
    //----------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Example: code 4, type 2 and message "m" give the class name followed by " with Code: 4,
        // Type: 2, Msg: m".
        return super.toString() + " with Code: " + mCode + ", Type: " + mType + ", Msg: " + mMessage;
    }
}

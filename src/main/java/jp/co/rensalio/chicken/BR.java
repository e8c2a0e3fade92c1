package jp.co.rensalio.chicken;

/**
 * DataBinding時に使う定数
 * Constants used when DataBinding
 */
public class BR {
    /**
     * 0 is the data binding id that stands for every bindable property at once.
     */
    public static final int _all = 0;
}

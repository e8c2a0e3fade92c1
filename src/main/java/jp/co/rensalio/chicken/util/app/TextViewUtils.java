package jp.co.rensalio.chicken.util.app;

import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.widget.TextView;

public class TextViewUtils {
    /**
     * Underlines the whole text, so a plain TextView reads as a link. The other paint flags are
     * kept.
     */
    public static void underline(@NonNull TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}

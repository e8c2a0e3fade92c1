// Stand-in for the app-rating kit's AppiraterDialogBuilder: a dialog of a title, a message and a
// column of buttons, built from the kit's layouts rmp_appiraterkit_dialog and
// rmp_appiraterkit_dialog_button.
package jp.co.brilator.android.rmp_appiraterkit;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AppiraterDialogBuilder {

    public interface OnClickListener {
        void onClick(Dialog dialog);
    }

    private final Activity activity;
    private String title;
    private String message;
    private final List<String> buttonTexts = new ArrayList<>();
    private final List<OnClickListener> listeners = new ArrayList<>();

    public AppiraterDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public AppiraterDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public AppiraterDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /** Buttons appear in the order they are added, below the message. */
    public AppiraterDialogBuilder addButton(String text, OnClickListener listener) {
        buttonTexts.add(text);
        listeners.add(listener);
        return this;
    }

    public Dialog create() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.rmp_appiraterkit_dialog, null);
        ((TextView) content.findViewById(R.id.title)).setText(title);
        ((TextView) content.findViewById(R.id.message)).setText(message);
        for (int i = 0; i < buttonTexts.size(); i++) {
            OnClickListener listener = listeners.get(i);
            View row = inflater.inflate(R.layout.rmp_appiraterkit_dialog_button, content, false);
            TextView button = row.findViewById(R.id.button);
            button.setText(buttonTexts.get(i));
            button.setOnClickListener(view -> listener.onClick(dialog));
            content.addView(row);
        }
        dialog.setContentView(content);
        return dialog;
    }
}

/*
 * Shows a dialog whose text field starts with the given text. OK hands the edited text to the
 * subclass through Callback, while Cancel only closes the dialog.
 */
package net.ralrevo.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Asks for a text, starting with the given one. OK calls Callback with the text, Cancel closes.
 */
public abstract class DialogInputText {

    public DialogInputText(Context context, String title, String message, String text) {
        // Final so that the OK listener can still read the field when it is clicked, long after
        // the constructor has returned.
        final EditText input = new EditText(context);
        input.setText(text);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is read at click time, so Callback gets what the user typed
                        // rather than the starting text. The dialog closes by itself after this
                        // listener runs.
                        Callback(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Called on the UI thread from the button click. An empty field gives an empty string, not
     * null.
     */
    public abstract void Callback(String result);
}

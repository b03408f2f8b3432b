package net.ralrevo.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A single-choice list that shows itself when created. Choosing an entry closes it and calls
 * Callback with the entry's position. checked marks the current entry, -1 marks none.
 */
public abstract class DialogChoose {

    public DialogChoose(Context context, String[] choices, int checked) {
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(choices, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Callback(which);
                    }
                })
                .show();
    }

    public abstract void Callback(int position);
}

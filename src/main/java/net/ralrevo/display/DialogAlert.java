package net.ralrevo.display;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

/**
 * Shows a title and a message written in HTML, with an OK button.
 */
public class DialogAlert {

    public DialogAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

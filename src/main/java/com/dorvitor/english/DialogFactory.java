package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.widget.TextView;

/**
 * The screens' managed dialog: the license agreement to read, closed with OK.
 */
final class DialogFactory {

    private DialogFactory() {
    }

    static Dialog create(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.eula_title)
                .setMessage(Html.fromHtml(context.getString(R.string.eula_text)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Makes the links in the text open when tapped, as in the agreement shown at the start.
     */
    static void prepare(Dialog dialog) {
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null) {
            LinkMovementHelper.prepare();
            message.setMovementMethod(LinkMovementHelper.create(
                    dialog.getContext().getString(R.string.failed_to_open_url)));
        }
    }
}

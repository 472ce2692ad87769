/*
 * On any click reported to this listener, clears showingTrackInfo; the which argument is ignored,
 * so every choice acts alike.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class OnOkClickListener implements DialogInterface.OnClickListener {

    final Audio63662 audio;

    OnOkClickListener(final Audio63662 a)
    {
        audio = a;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        audio.showingTrackInfo = false;
    }

}

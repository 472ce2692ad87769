package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Any button press on the dialog, whatever which is, clears showingTrackInfo so the activity no
 * longer treats track info as shown.
 */
final class Audio63487ClickListener implements DialogInterface.OnClickListener {

    final Audio63487 activity;
    Audio63487ClickListener(Audio63487 theActivity) { activity = theActivity; }
    
    @Override
    public void onClick(DialogInterface dialog, int which) { activity.showingTrackInfo = false; }
}

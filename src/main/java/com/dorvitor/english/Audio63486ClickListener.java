package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Any button press on the dialog clears showingTrackInfo, whatever the value of which.
 */
final class Audio63486ClickListener implements DialogInterface.OnClickListener {
  final Audio63486 activity;
  Audio63486ClickListener(Audio63486 theActivity) { activity = theActivity; }
  
  @Override
  public void onClick(DialogInterface dialog, int which) { activity.showingTrackInfo = false; }
}

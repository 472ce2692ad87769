/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be loaded.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class ShowUnableToGetInfoRunnable
   implements Runnable
{
final Audio63622 activity;

ShowUnableToGetInfoRunnable( final Audio63622 activity )
{
   this.activity  = activity;
}

public final void run()
{
   activity.removeDialog(3);

   Toast.makeText(
      activity,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG
   ).show();
}
}

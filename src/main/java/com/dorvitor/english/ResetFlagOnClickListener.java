/*
 * Any button click on the track info dialog clears showingTrackInfo, whichever button it was.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetFlagOnClickListener
   implements DialogInterface.OnClickListener
{
final Audio63622 activity;

ResetFlagOnClickListener( final Audio63622 activity )
{
   this.activity  = activity;
}

public final void onClick( final DialogInterface dlgInterface, final int which )
{
   activity.showingTrackInfo = false;
}
}

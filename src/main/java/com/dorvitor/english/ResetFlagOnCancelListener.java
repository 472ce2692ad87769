/*
 * Clears showingTrackInfo when the track info dialog is cancelled, so the activity no longer
 * treats it as open.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener
   implements DialogInterface.OnCancelListener
{
final Audio63622 activity;

ResetFlagOnCancelListener( final Audio63622 activity )
{
   this.activity  = activity;
}

public final void onCancel( final DialogInterface dlgInterface )
{
   // mark as not displaying
   activity.showingTrackInfo = false;
}
}
